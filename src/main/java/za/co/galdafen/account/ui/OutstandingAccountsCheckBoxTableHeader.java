/*
 * Header renderer that draws a check box beside a column title; clicking the box sets that column
 * in every row of an OutstandingAccountsTableModel to the box's new state. The renderer is also
 * the header's mouse listener: a press sets a flag, and the next click is hit-tested against the
 * box and toggles it on a hit. The box's item listener then starts a Worker that writes each row
 * on the event thread while a ProgressMonitor shows progress and offers cancel. The monitor field
 * is shared between the listener that creates it and the worker that finishes and closes it.
 */
package za.co.galdafen.account.ui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.plaf.MesTableHeaderUI;
import za.co.galdafen.utils.Copyright;

/**
 * Table header renderer that shows a check box next to the column title. Clicking the check box selects or
 * de-selects the value of that column in every row, showing the progress in a {@link ProgressMonitor}.
 * 
 * @see javax.swing.JTable
 * @see javax.swing.table.JTableHeader
 * @see javax.swing.plaf.UIResource
 */
@Copyright("2008 Example Corp. All rights reserved")
public class OutstandingAccountsCheckBoxTableHeader extends JComponent implements TableCellRenderer, MouseListener,
		UIResource {
	private JTable table;
	private TableColumn column;

	private final class Worker extends SwingWorker<Object[][], Object[]> {
		private boolean checked;
		private int columnIndex;

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.SwingWorker#doInBackground()
		 */
		@Override
		protected Object[][] doInBackground() throws Exception {
			final OutstandingAccountsTableModel tableModel = (OutstandingAccountsTableModel) table.getModel();
			try {
				// Validation errors are held back while every row is set, so the bulk change does
				// not raise one message per row. They are turned back on even if it is cancelled.
				tableModel.setShowValidationError(false);
				// For 4 rows the increment is 25, so progress reports 0, 25, 50 and 75 and the
				// finally block sets 100; with no rows the loop never runs.
				double increment = 100d / table.getRowCount();
				for (int i = 0; i < table.getRowCount(); i++) {
					setProgress((int)(increment * i));
					final int row = i;
					// invokeAndWait runs each setValueAt on the event thread and waits for it, so
					// rows are written in order and the background thread never writes to the
					// table itself.
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							table.setValueAt(checked, row, columnIndex);
						}
					});
				}
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						tableModel.fireTableDataChanged();
					}
				});
			} finally {
				tableModel.setShowValidationError(true);
				monitor.setProgress(100);
			}
			return null;
		}
		/**
		 * Create a new Worker
		 * @param checked If all items are to be checked or not
		 * @param columnIndex view index of the column to set
		 */
		private Worker(boolean checked, int columnIndex) {
			this.checked = checked;
			this.columnIndex = columnIndex;
		}
		/* (non-Javadoc)
		 * @see javax.swing.SwingWorker#done()
		 */
		@Override
		protected void done() {
			// Runs on the event thread once doInBackground ends, whether normally, by exception or
			// by cancellation, and closes whichever monitor the field holds at that moment.
			monitor.close();
		}
		/* (non-Javadoc)
		 * @see javax.swing.SwingWorker#process(java.util.List)
		 */
		@Override
		protected void process(List<Object[]> chunks) {
			Runnable setComponentValue = new Runnable() {
				public void run() {
				}
			};
			EventQueue.invokeLater(setComponentValue);
			super.process(chunks);
		}
		
	}

	private class ItemSelectionListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent ie) {
			if (table != null) {

				if ((!(ie.getSource() instanceof AbstractButton))) {
					return;
				}

				final boolean checked = ie.getStateChange() == ItemEvent.SELECTED;
				// Without a column the first view column is used; otherwise the model index is
				// turned into the current view index, so a moved column is still the one written.
				int columnIndex = column == null ? 0 : table.convertColumnIndexToView(column.getModelIndex());
				String action = checked ? " Selecting " : " De-Selecting";
				if (label.getText() != null) {
					action += " " + label.getText();
				}
				final Worker worker = new Worker(checked,columnIndex);
				// Each toggle replaces the monitor field with a new monitor, which decides after
				// 100 ms whether to pop up.
				monitor = new ProgressMonitor(getParent(), action, null,0,100);
				monitor.setMillisToDecideToPopup(100);
				monitor.setProgress(0);
				worker.addPropertyChangeListener(new PropertyChangeListener(){

					public void propertyChange(PropertyChangeEvent evt) {
						// Cancel is noticed only when a progress event arrives. cancel(true)
						// interrupts the worker, and its finally block still runs.
						if ("progress" == evt.getPropertyName() ) {
			                int progress = (Integer) evt.getNewValue();
			                monitor.setProgress(progress);
			                String message = String.format("Completed %d%%.\n", progress);
			                monitor.setNote(message);
			                if (monitor.isCanceled() || worker.isDone()) {
			                    Toolkit.getDefaultToolkit().beep();
			                    if (monitor.isCanceled()) {
			                        worker.cancel(true);
			                    } 
			                }
			            }
					}});
				worker.execute();
			}
		}
	}

	/**
	 * Set by a press and cleared by the next handled click, so a click toggles the box only after
	 * a press this listener saw.
	 */
	private boolean mousePressed = false;
	/**
	 * A one-pixel margin on every side.
	 */
	private static final Insets ONE_PIXEL_INSETS = new Insets(1, 1, 1, 1);

	public OutstandingAccountsCheckBoxTableHeader() {
		this(null);
	}

	public OutstandingAccountsCheckBoxTableHeader(TableColumn column) {
		itemListener = new ItemSelectionListener();
		setOpaque(false);
		setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

		checkBox = new JCheckBox();
		checkBox.addItemListener(itemListener);
		checkBox.setContentAreaFilled(false);
		checkBox.setMargin(ONE_PIXEL_INSETS);
		checkBox.setBorderPainted(false);
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		add(checkBox);

		label = new JLabel();
		label.setOpaque(false);
		add(label);

		this.column = column;
		setText(column == null || column.getHeaderValue() == null ? "" : column.getHeaderValue().toString());
	}

	public void setText(String title) {
		label.setText(title);

	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {

		// Set-up runs on the first call for each table. It adds this as a mouse listener on the
		// header, copies the header's font and colour, chooses the focus or plain header border
		// and finds the column from the view index. Later calls for the same table only return
		// this component.
		if (table != null && table != this.table) {
			JTableHeader header = table.getTableHeader();
			if (header != null) {
				setForeground(header.getForeground());
				setFont(header.getFont());
				header.addMouseListener(this);

				Border border = null;
				if (hasFocus) {
					border = UIManager.getBorder("TableHeader.focusCellBorder");
				}
				if (border == null) {
					border = UIManager.getBorder("TableHeader.cellBorder");
				}
				setBorder(border);

				this.column = table.getColumnModel().getColumn(column);

				// With this header UI, clicks that land on the box are also consumed through its
				// mouse intercept.
				if (header.getUI() instanceof MesTableHeaderUI) {
					((MesTableHeaderUI) header.getUI()).addMouseIntercept(new MouseAdapter() {

						@Override
						public void mouseClicked(MouseEvent e) {
							if (isCheckClicked(e)) {
								e.consume();
							}
						}
					});
				}
			}
		}
		this.table = table;

		return this;
	}

	/**
	 * Only a click that follows a press is handled. A hit on the box toggles it with doClick,
	 * which fires the item listener and starts the bulk update, and the event is then consumed.
	 */
	protected void handleClickEvent(MouseEvent e) {
		if (mousePressed) {
			mousePressed = false;

			if (isCheckClicked(e)) {
				checkBox.doClick();
				e.consume();
			}
		}
	}

	/**
	 * The click's x gives a view column, which must map to this renderer's model column. The point
	 * is then shifted into that column's space and tested against the box bounds. With view widths
	 * 80 and 120 and a click at x=95, index is 1, columnStart is 80 and the box is tested at x=15.
	 */
	private boolean isCheckClicked(MouseEvent e) {
		JTable tableView = ((JTableHeader) e.getSource()).getTable();
		TableColumnModel columnModel = tableView.getColumnModel();
		boolean hitCheckBox = false;
		int index = columnModel.getColumnIndexAtX(e.getX());

		if (index >= 0) {
			int modelColumn = tableView.convertColumnIndexToModel(index);

			if (column != null && modelColumn == column.getModelIndex() && modelColumn != -1) {
				int columnStart = getColumnStart(columnModel, index);

				Point p = new Point(e.getPoint());
				p.x -= columnStart;

				if (checkBox.getBounds().contains(p)) {
					hitCheckBox = true;
				}
			}
		}
		return hitCheckBox;
	}

	private int getColumnStart(TableColumnModel columnModel, int index) {
		int start = 0;
		for (int i = 0; i < index; i++) {
			start += columnModel.getColumn(i).getWidth();
		}
		return start;
	}

	public void mouseClicked(MouseEvent e) {
		handleClickEvent(e);
		((JTableHeader) e.getSource()).repaint();
	}

	public void mousePressed(MouseEvent e) {
		mousePressed = true;
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Changing the state here fires the item listener just as a click does, starting the same bulk
	 * update; setting the state it already has fires nothing.
	 */
	public void setSelected(boolean b) {
		checkBox.setSelected(b);
	}

	public JCheckBox getCheckBox() {
		return checkBox;
	}

	private JCheckBox checkBox;
	private JLabel label;
	private ItemSelectionListener itemListener;

	private ProgressMonitor monitor;
}
