/*
 * Shows a table of allocated payment transactions and de-allocates the ticked ones in one database
 * transaction. Each row has a tick box that starts ticked. The constructor copies the given
 * transactions into records, which holds a tick flag and a transaction per row, and the inner
 * table model reads and writes that array directly. commitChanges gets the ticked rows through
 * getSelectedTransactions, replaces trans with them, and calls deallocate on each over one shared
 * connection. It then commits once at the end or rolls back everything. hasDeallocatedCredits
 * exposes the flag that commitChanges sets and clears.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

final class DeAllocatePaymentsPanel extends JPanel {
	/**
	 * Starts as every transaction shown; commitChanges overwrites it with the ticked subset, while
	 * records keeps every row.
	 */
	Transaction[] trans;

	private boolean deallocatedCredits = false;

	public void activate() {
	}

	public DeAllocatePaymentsPanel(final Transaction[] ltrans) {
		trans = ltrans;
		setLayout(new VerticalLayout(3));
		final TitledPanel transPanel = new TitledPanel("Allocated Payments");
		transPanel.setLayout(new BorderLayout());
		transPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
		// Must run before the model is attached, because the model's row count and cell values
		// come from records.
		setRecords();
		transTable = new MesTable();
		tranTable = new TableModel();
		transTable.setModel(tranTable);
		Object rend = null;
		// Only the first four columns get a preferred width from colWidths; Amount, the fifth
		// column in the model, keeps the table's default width.
		for (int col = 0; col < colWidths.length; col++)
			transTable.getColumnModel().getColumn(col).setPreferredWidth(colWidths[col]);
		transTable.setPreferredScrollableViewportSize(new Dimension(450, 120));
		transTable.getTableHeader().setReorderingAllowed(false);
		// Row and column selection are both off, so the only interaction is ticking column 0, the
		// one cell isCellEditable allows.
		transTable.setColumnSelectionAllowed(false);
		transTable.setRowSelectionAllowed(false);
		final JScrollPane sp = new JScrollPane(transTable);
		sp.setFocusable(false);
		transPanel.add(sp, BorderLayout.CENTER);
		add(transPanel);
	}

	public Transaction[] getSelectedTransactions() {
		List<Transaction> local = new ArrayList<Transaction>(tranTable.getRowCount());
		for (int row = 0; row < tranTable.getRowCount(); row++) {
			// Column 0 holds a Boolean, so toString gives "true" or "false" and parseBoolean turns
			// it back into the tick state.
			if (Boolean.parseBoolean(tranTable.getValueAt(row, 0).toString())) {
				// Taken from the row itself, so a retry after a failed commit, when trans holds
				// only the earlier selection, still gets the ticked rows' transactions.
				local.add((Transaction) records[row][1]);
			}
		}
		return local.toArray(new Transaction[local.size()]);
	}

	public boolean commitChanges() throws ValidationException, IOException {
		Connection cn = null;
		try {
			cn = CacheManager.createConnection();

			// With auto-commit off, every deallocate call joins one transaction, so a failure
			// part-way undoes the ones already done.
			cn.setAutoCommit(false);
			trans = getSelectedTransactions();
			for (int i = 0; i < trans.length; i++) {
				trans[i].deallocate(cn, User.getCurrentUser().getId());
				// Set after the first successful de-allocation; cleared again if a later one
				// fails and the batch is rolled back.
				deallocatedCredits = true;
			}
			cn.commit();
			return true;
		} catch (final Exception e) {
			// cn is still null when createConnection itself threw, and then there is nothing to
			// roll back.
			if (cn != null) {
				try {
					cn.rollback();
				} catch (final SQLException e1) {
					LogUtils.logException(e1);
				}
			}
			// Nothing stays de-allocated after the rollback.
			deallocatedCredits = false;
			Application.showException(e);
			// Returns false on failure, after the rollback and the error dialog.
			return false;
		} finally {
			// Runs on success and on failure, so the connection is closed either way.
			if (cn != null) {
				try {
					cn.close();
				} catch (final SQLException e) {
					LogUtils.logException(e);
				}
				cn = null;
			}
		}
	}

	public boolean hasDeallocatedCredits() {

		return deallocatedCredits;
	}

	protected Object[][] records;

	private TableModel tranTable;

	private final static int[] colWidths = { 70, 240, 70, 70 };

	private void setRecords() {
		// Each row is a pair: index 0 is the tick flag, set true so every transaction starts
		// selected, and index 1 is the transaction. An empty trans gives an empty table.
		records = new Object[trans.length][2];
		for (int i = 0; i < trans.length; i++) {
			records[i][1] = trans[i];
			records[i][0] = true;
		}
	}

	private final class TableModel extends AbstractTableModel {
		private final String[] colNames = { "Select", "Transaction Type", "Date", "Allocated Amount", "Amount" };

		public TableModel() {
			super();
		}

		/**
		 * Only column 0 is editable, so the table writes only tick flags here; the other columns
		 * are computed from the transaction in getValueAt.
		 */
		@Override
		public void setValueAt(final Object value, final int row, final int col) {
			records[row][col] = value;
			fireTableCellUpdated(row, col);
		}

		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public String getColumnName(final int col) {
			return colNames[col];
		}

		@Override
		public Class<?> getColumnClass(final int col) {
			// Boolean makes JTable draw column 0 as a check box, while Date and Double pick the
			// date and number renderers.
			switch (col) {
			case 0:
				return Boolean.class;
			case 1:
				return String.class;
			case 2:
				return Date.class;
			case 4:
			case 3:
				return Double.class;
			default:
				return super.getColumnClass(col);
			}
		}

		public int getRowCount() {
			return records.length;
		}

		public Object getValueAt(final int row, final int col) {
			final Transaction tran = (Transaction) records[row][1];
			switch (col) {
			case 0:
				return records[row][0];
			case 1:
				return tran.getDescription();
			case 2:
				return tran.getDate();
			case 3:
				// Amounts are shown as magnitudes, so an allocated amount of -150.0 displays as
				// 150.0.
				return Math.abs(tran.getAllocatedAmount());
            case 4:
                return Math.abs(tran.getAmount());
			default:
				return null;
			}
		}

		@Override
		public boolean isCellEditable(final int row, final int col) {
			if (col == 0)
				return true;
			return false;
		}

	}

    private MesTable transTable;
}
