/*
 * Renders a table column header as a centred check box beside the header text, and uses that box
 * to set one boolean column for every row shown. The first time a table asks it to render, it
 * registers itself as a mouse listener on that table's header and takes the header's colours,
 * font, border and column. A press followed by a click inside the box's area calls doClick. The
 * box's item event then writes the checked state into each editable model cell of the column.
 */
package za.co.galdafen.oaf.components.table;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.plaf.MesTableHeaderUI;
import za.co.galdafen.utils.Copyright;

@Copyright("2008 Medical EDI Services. All rights reserved")
public class CheckBoxTableHeader extends JComponent implements TableCellRenderer, MouseListener, UIResource {

	/**
	 * A one-pixel margin on every side.
	 */
	private static final Insets ONE_PIXEL_INSETS = new Insets(1,1,1,1);
	
	/**
	 * These hold the table this header last rendered for and the column tied to the header. Both
	 * are replaced when a different table renders this header, and the item listener does nothing
	 * until a table is known.
	 */
	private JTable table;
	private TableColumn column;
	
	private class ItemSelectionListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {

			if (table == null)
				return;
			
			if (!(e.getSource() instanceof AbstractButton)) 
				return;
			
			boolean checked = e.getStateChange() == ItemEvent.SELECTED;

			
			// Falls back to model column 0 when no column has been bound.
			int modelIndex = column == null ? 0 : column.getModelIndex();
			
			// Each view row is mapped to its model row first, so only rows the table currently
			// shows are changed, and rows hidden by a filter keep their values.
			int []modelIndices = new int [table.getRowCount()];
			for (int i = 0;i < table.getRowCount();i++) {
				modelIndices[i] = table.convertRowIndexToModel(i);
				
			}
			
			for (int i = 0;i < modelIndices.length;i++) {
				if (table.getModel().isCellEditable(modelIndices[i], modelIndex))
					table.getModel().setValueAt(checked,modelIndices[i],modelIndex);
			}

		}
	}
	
	
	/**
	 * Set by mousePressed and cleared by the next click, so a click counts only when this listener
	 * also saw the press.
	 */
	private boolean mousePressed = false;
	private ItemSelectionListener itemListener = new ItemSelectionListener();
	
	private JCheckBox checkBox;
	
	private JLabel label;
	

	
	public CheckBoxTableHeader() {
		this(null);
	}

	public CheckBoxTableHeader(TableColumn column) {
		
		setOpaque(false);
		setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
		
	
		checkBox = new JCheckBox();
		checkBox.addItemListener(itemListener);
		checkBox.setContentAreaFilled(false);
		checkBox.setMargin(ONE_PIXEL_INSETS);
		checkBox.setBorderPainted(false);
		checkBox.setHorizontalAlignment(JCheckBox.CENTER);

		add(checkBox);
		
		label = new JLabel();
		label.setOpaque(false);
		add(label);
		
		this.column = column;
		setText(column == null || column.getHeaderValue() == null ? "" : column.getHeaderValue().toString());
	}
	
	public void setText(String text) {
		label.setText(text);
	}
	
	public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {
			
		// Setup runs only when the table differs from the last one, so the header gets this
		// listener once per table rather than on every repaint.
		if (table != null && table != this.table) {
			JTableHeader header = table.getTableHeader();
			if (header != null) {
				setForeground(header.getForeground());
				setFont(header.getFont());
				header.addMouseListener(this);
				
				Border border = null;
				if (hasFocus) {
					border= UIManager.getBorder("TableHeader.focusCellBorder");
				}
				if (border == null) {
					border = UIManager.getBorder("TableHeader.cellBorder");
				}
				setBorder(border);
				
				this.column = table.getColumnModel().getColumn(column);
				
				// With this header UI, clicks that land on the check box are consumed, so the
				// header's own click handling does not also act on them.
				if (header.getUI() instanceof MesTableHeaderUI) {
					((MesTableHeaderUI)header.getUI()).addMouseIntercept(new MouseAdapter() {
						public void mouseClicked(MouseEvent event) {
							if (isCheckClicked(event)) {
								event.consume();
							}
						}
					});
				}
			}
		}
		
		this.table = table;
		return this;
	}
	
	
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
	 * Finds the view column under the pointer and requires it to map to the bound model column. It
	 * then shifts x by that column's left edge before testing the check box bounds. For widths 100
	 * and 80, a click at x 190 in view column 2 becomes x 10.
	 */
	private boolean isCheckClicked(MouseEvent e) {
			
		JTableHeader header= (JTableHeader)e.getSource();

		JTable tableView = header.getTable();
		TableColumnModel columnModel = tableView.getColumnModel();
		
		boolean checkClicked = false;

		int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				
		if (viewColumn >= 0) {
			int column = tableView.convertColumnIndexToModel(viewColumn);
			
			if (this.column != null && column == this.column.getModelIndex() && column != -1) {
		
				int columnX= getColumnStart(columnModel, viewColumn);

				Point p = new Point(e.getPoint());
				p.x-= columnX;
				if (checkBox.getBounds().contains(p))
					checkClicked = true;
			}
		}

		return checkClicked;
	}
	

	/**
	 * Sums the widths of all columns left of viewColumn, so column 0 starts at 0.
	 */
	private static int getColumnStart(TableColumnModel model, int viewColumn) {
		int start = 0;
		TableColumn column;
		
		for (int i = 0;i < viewColumn;i++) {
			column = model.getColumn(i);
			start+= column.getWidth();
		}
		
		return start;
	}
	
	public void mouseClicked(MouseEvent e) {
		handleClickEvent(e);
		
		((JTableHeader)e.getSource()).repaint();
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
	 * Changing the box's state fires the item listener, so this also writes the new state into the
	 * column's cells once a table is bound.
	 */
	public void setSelected(boolean b) {
		checkBox.setSelected(b);
	}

}
