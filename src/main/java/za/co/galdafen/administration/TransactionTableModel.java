package za.co.galdafen.administration;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.utils.SQLUtils;

/**
 * Read-only model of an account's audit trail rows, as "AccountTransPanel.GetQueryString" returns
 * them: transaction id, date, user, description, amount, VAT, reference, audit action (0 insert,
 * 1 update, 2 delete), table, transaction type, sub type, allocated amount and outstanding amount.
 * No rows (null) gives an empty table.
 */
public class TransactionTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMNS = { "Id", "Date", "User", "Description", "Amount", "VAT", "Ref No",
	    "Action", "Table", "Type", "Sub Type", "Allocated", "Outstanding" };

	/**
	 * Must match the index of "Action" in COLUMNS.
	 */
	private static final int COLUMN_ACTION = 7;

	private final Object[][] rows;

	public TransactionTableModel(Object[][] rows) {
		this.rows = rows == null ? new Object[0][] : rows;
	}

	public int getRowCount() {
		return rows.length;
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	public Object getValueAt(int row, int column) {
		Object[] r = rows[row];
		// A row shorter than the column list gives null for the missing cells instead of throwing.
		Object value = column < r.length ? r[column] : null;
		if (column == COLUMN_ACTION && value != null) {
			// Codes outside 0 to 2 are shown with their number, e.g. 5 shows "Unknown Action 5". A
			// null action stays null.
			switch (SQLUtils.fieldToInt(value)) {
			case 0:
				return "Insert";
			case 1:
				return "Update";
			case 2:
				return "Delete";
			default:
				return "Unknown Action " + SQLUtils.fieldToInt(value);
			}
		}
		return value;
	}
}
