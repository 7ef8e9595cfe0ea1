/*
 * Shows an array of Transaction objects as a read-only, five-column Swing table with date,
 * account, description, reference and amount columns. setLinkedTransactions stores the array and
 * fires a data change, after which the JTable pulls each cell through getValueAt. getValueAt
 * formats every value as a String. Rows past the end of the array, and null entries, render as
 * empty cells.
 */
package za.co.galdafen.billing.ui;

import java.beans.Beans;
import java.math.BigDecimal;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.utils.Utils;

public class LinkedTransactionTableModel extends AbstractTableModel {
	/**
	 * Column indexes shared by getColumnClass and getValueAt; their order must match the entries
	 * of colNames.
	 */
	private static final int COLUMN_DATE = 0;
	private static final int COLUMN_ACCOUNT = 1;
	private static final int COLUMN_DESCRIPTION = 2;
	private static final int COLUMN_REF = 3;
	private static final int COLUMN_AMOUNT = 4;

	/**
	 * Held by reference, not copied; null means the table has no rows.
	 */
	private Transaction[] transactions;

	public static final String[] colNames = { "Date", "Account", 
												"Description",
												"Ref", "Amount" };

	public void setLinkedTransactions(Transaction[] linkedTransactions) {
		// Inside a GUI builder at design time the call is ignored, so the table holds no data
		// there.
		if (Beans.isDesignTime())
			return;

		this.transactions = linkedTransactions;
		this.fireTableDataChanged();
	}
	
	@Override
	public Class<?> getColumnClass(int col) {
		switch (col) {
		case COLUMN_DATE:
			return String.class;
		case COLUMN_ACCOUNT:
			return String.class;
		case COLUMN_DESCRIPTION:
			return String.class;
		case COLUMN_REF:
			return String.class;
		case COLUMN_AMOUNT:
			return String.class;
		default:
			break;
		}
		return String.class;
	}
	
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public String getColumnName(int col) {
		return colNames[col];
	}

	public int getRowCount() {
		return transactions == null ? 0 : transactions.length;
	}

	public Object getValueAt(int rowIndex, int colIndex) {
		Transaction trans = null;
		if ((transactions == null) || (rowIndex >= transactions.length)) 
			return null;
		trans = transactions[rowIndex];
		if (trans == null) 
			return null;
		
		switch (colIndex) {
		case COLUMN_DATE:
			return Utils.getDefaultDateFormat().format(trans.getDate());
		case COLUMN_ACCOUNT:
			return getAccno(trans);
		case COLUMN_DESCRIPTION:
			return trans.getDescription();
		case COLUMN_REF:
			return trans.getReferenceNumber();
		case COLUMN_AMOUNT:
			// toPlainString keeps the amount out of exponent notation before the "R " prefix is
			// added.
			return "R " + BigDecimal.valueOf(trans.getAmount()).toPlainString();
		default:
			break;
		}
		
		return null;
	}

	private String getAccno(Transaction trans) {
		Account acc = trans.getAccount();
		// System accounts are shown by their filing reference; every other account by its number.
		if (acc.isSystemAccount())
			return acc.getFilingReference();
		
		return String.valueOf(acc.getNumber());
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int colIndex) {
		return false;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int colIndex) {
	}
}
