/*
 * Keeps only the rows whose column text equals accountType, and keeps every row when accountType
 * is null.
 */
package za.co.galdafen.account.ui;

import javax.swing.RowFilter;

/**
 * Class use to filter out account in types in tables
 * 
 */
public class AccountTypeFilter extends RowFilter<Object, Object> {

	private int column;
	private String accountType;

	public AccountTypeFilter(String accountType, int column) {
		this.column = column;
		this.accountType = accountType;
	}

	@Override
	public boolean include(RowFilter.Entry<? extends Object, ? extends Object> entry) {
		if (accountType == null) {
			return true;
		}

		Object value = entry.getValue(column);
		// A null cell is dropped unless accountType is null.
		if (value != null && value.toString().equals(accountType)) {
			return true;
		} else {
			return false;
		}
	}

}
