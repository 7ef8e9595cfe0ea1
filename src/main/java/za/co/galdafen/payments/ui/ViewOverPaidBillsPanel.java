package za.co.galdafen.payments.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.WaitDialog;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * A Panel which displays a table of all over paid bills.
 * 
 */
final class ViewOverPaidBillsPanel extends JPanel {

	/**
	 * Column indexes are model indexes; they must match the order of colNames and the cases in
	 * getValueAt and getColumnClass.
	 */
	private static final int COLUMN_DATE = 0;

	private static final int COLUMN_ACCNO = 1;

	private static final int COLUMN_PATNAME = 2;
	
	private static final int COLUMN_INVNO = 3;
	
	private static final int COLUMN_CHARGED = 4;

	private static final int COLUMN_OVERPAID = 5;

	/**
	 * The names of all the columns as displayed
	 */
	private static final String[] colNames = new String[] { "D.O.S.", "Acc", "Patient Name", "Invoice No", "Charged", "Over Paid" };

	private static final String CHOOSE_ROW_ACTION = "chooseRow";

	private JScrollPane scrollPane;
	private JTable table;
	private OverpaidBillsTableModel tableModel;

	/**
	 * Holds the overpaid bills in model order; the view may re-sort them through the auto row
	 * sorter, so callers must convert view rows before indexing bills.
	 */
	static final class OverpaidBillsTableModel extends AbstractTableModel {

		private Bill[] bills;

		private boolean loaded;

		/**
		 * The default constructor
		 */
		public OverpaidBillsTableModel() {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			// Before the first load, or when loading failed, bills is null and the table shows no
			// rows.
			return bills == null ? 0 : bills.length;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		@Override
		public Object getValueAt(int row, int column) {
			// Assumes row is a model index below getRowCount; a view index from a sorted table
			// must be converted first.
			Bill bill = bills[row];
			switch (column) {
				case COLUMN_DATE:
					return bill.getDateOfService();
				case COLUMN_ACCNO:
					return bill.getAccount().getNumber();
				case COLUMN_PATNAME:
					return bill.getPatient() == null ? null : bill.getPatient().getDisplayName();
				case COLUMN_INVNO:
					return bill.getBillNumber();
				case COLUMN_CHARGED:
					return bill.getTotalPrice();
				case COLUMN_OVERPAID:
					// The overpaid amount is total on claim less total outstanding, rounded; for
					// example 500.00 claimed with -120.00 outstanding shows 620.00.
					return Utils.roundDecimalValue(bill.getTotalOnClaim() - bill.getTotalOutstanding());
			}
			// Any column outside the six known indexes has no value.
			return null;
		}

		/**
		 * Loads only on the first call, so re-activating the panel keeps the list already fetched;
		 * use reload to fetch again.
		 */
		public void refresh() {
			if (!loaded) {
				reload();
				// Set even when the worker returned null, so a failed first load is not retried by
				// refresh.
				loaded = true;
			}
		}

		/**
		 * Fetches the bills under a wait dialog, sorts them and tells the table all rows changed;
		 * bills stays null if the fetch failed.
		 */
		public void reload() {
			Worker worker = new Worker();
			new WaitDialog(worker).doWork();
			bills = worker.getBills();
			if (bills != null) {
				// Sort the bills by date of service, then by account number.
				Arrays.sort(bills, new Comparator<Bill>() {

					@Override
					public int compare(Bill a, Bill b) {
						// Ties on date of service fall through to account number; equal date and
						// account compare as 0, keeping their fetched order because the array sort
						// is stable.
						int result = a.getDateOfService().compareTo(b.getDateOfService());
						if (result == 0) {
							if (a.getAccount().getNumber() < b.getAccount().getNumber()) {
								result = -1;
							} else if (a.getAccount().getNumber() > b.getAccount().getNumber()) {
								result = 1;
							}
						}
						return result;
					}
				});
			}
			// Fired also when bills is null, so a reload that fails clears any rows shown before.
			fireTableDataChanged();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
		 */
		@Override
		public Class<?> getColumnClass(int column) {
			switch (column) {
				case COLUMN_DATE:
					return Date.class;
				case COLUMN_ACCNO:
					return Long.class;
				case COLUMN_PATNAME:
					return String.class;
				case COLUMN_INVNO:
					return Long.class;
				case COLUMN_CHARGED:
					return Double.class;
				case COLUMN_OVERPAID:
					return Double.class;
			}
			// Unknown columns fall back to the superclass type.
			return super.getColumnClass(column);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.TableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int column) {
			return colNames[column];
		}
	}

	/**
	 * Creates a new panel.
	 * 
	 */
	public ViewOverPaidBillsPanel() {
		this.setLayout(new VerticalLayout());
		this.add(getScrollPane());
	}

	/**
	 * Lazily creates the scroll pane which holds the table of {@link Bill}s.
	 * 
	 * @return JScrollPane the JScrollPane
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setFocusable(false);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setViewportView(getTable());
		}
		return scrollPane;
	}

	/*
	 * Gets the bill table
	 */
	JTable getTable() {
		if (table == null) {
			table = new JTable();
			table.setPreferredScrollableViewportSize(new Dimension(100, 100));
			// The model is kept in a field so getBill and tableItemChosen can read its bills array
			// directly.
			table.setModel(tableModel = new OverpaidBillsTableModel());
			table.setDefaultRenderer(Date.class, new DateCellRenderer(Utils.getDefaultDateFormatPattern()));
			table.setDefaultRenderer(Double.class, new DecimalCellRenderer());
			// Sorting by clicking headers changes view order only; selection indexes must go
			// through convertRowIndexToModel.
			table.setAutoCreateRowSorter(true);
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setColumnSelectionAllowed(false);
			table.getColumnModel().getColumn(COLUMN_PATNAME).setPreferredWidth(240);
			// Get rid of the enter key as a switch to the next column.
			table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					tableItemChosen();
				}
			});
			table.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() > 1) {
						tableItemChosen();
					}
				}
			});
			InputMap inputMap = table.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);
		}
		return table;
	}

	/**
	 * Returns the selected bill in model terms, or shows an error and returns null when nothing is
	 * selected.
	 */
	public Bill getBill() {
		int index = table.getSelectedRow();
		if (index < 0) {
			GaldaFen.showError("Please select an item in the list to De-Allocate");
			return null;
		}
		// Converts from view to model index because the row sorter may have reordered the rows.
		index = table.convertRowIndexToModel(index);
		return tableModel.bills[index];
	}

	/**
	 * Called when the user attempts to select a bill from the list.
	 */
	protected void tableItemChosen() {
		// With no selection, a double click or key press does nothing.
		int index = table.getSelectedRow();
		if (index > -1) {
			index = table.convertRowIndexToModel(index);
			fireObjectSelected(tableModel.bills[index]);
		}
	}

	/**
	 * Adds the specified listener to receive object selection events from this panel.
	 * 
	 * @param l the listener
	 */
	public void addObjectSelectionListener(ObjectSelectionListener l) {
		listenerList.add(ObjectSelectionListener.class, l);
	}

	/**
	 * Removes the specified listener from the list of {@link ObjectSelectionListener}s for this panel.
	 * 
	 * @param l the listener
	 */
	public void removeObjectSelectionListener(ObjectSelectionListener l) {
		listenerList.remove(ObjectSelectionListener.class, l);
	}

	/**
	 * Causes objectSelected to be fired on any listeners who are registered.
	 * 
	 * @param toSelect the object to select
	 */
	private void fireObjectSelected(Object toSelect) {
		Object[] listeners = listenerList.getListenerList();
		ObjectSelectionEvent e = null;
		// The listener list stores class and listener in pairs, so the loop steps by two from the
		// end and notifies the last added listener first; one event is shared by all.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ObjectSelectionListener.class) {
				if (e == null) {
					e = new ObjectSelectionEvent(this, toSelect);
				}
				((ObjectSelectionListener) listeners[i + 1]).objectSelected(e);
			}
		}
	}

	/**
	 * Runs the fetch for the wait dialog; a CacheException is logged and leaves bills null.
	 */
	private static final class Worker extends WaitDialog.Worker {

		private JPanel component;

		private Bill[] bills;

		/*
		 * (non-Javadoc)
		 * 
		 * @see za.co.galdafen.ui.WaitDialog.Worker#getDescription()
		 */
		@Override
		public String getDescription() {
			return "Over Payments";
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see za.co.galdafen.ui.WaitDialog.Worker#getComponent()
		 */
		@Override
		public JComponent getComponent() {
			if (component == null) {
				component = new JPanel();
				component.setLayout(new FlowLayout(FlowLayout.CENTER));
			}
			return component;
		}

		@Override
		public void run() {
			try {
				bills = Bill.getOverPaidBills();
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}

		public Bill[] getBills() {
			return bills;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see za.co.galdafen.ui.WaitDialog.Worker#isInteruptable()
		 */
		@Override
		public boolean isInteruptable() {
			// The fetch cannot be cancelled from the wait dialog.
			return false;
		}

	}

	/**
	 * Makes the panel active, loading the bills the first time it is called.
	 */
	public void activate() {
		// Must be called after getTable has created the model.
		tableModel.refresh();
	}

}
