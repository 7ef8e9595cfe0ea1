package za.co.galdafen.account.ui;

import javax.swing.RowFilter;

/**
 * Class use to filter out account in specified status in tables
 * 
 */
public class AccountStatusFilter extends RowFilter<Object, Object> {

	private int column;
	private String accountStatus;

	public AccountStatusFilter(String accountStatus, int column) {
		this.column = column;
		this.accountStatus = accountStatus;
	}

	@Override
	public boolean include(RowFilter.Entry<? extends Object, ? extends Object> entry) {
		// Hides rows whose column text equals the status; a null cell is kept.
		if (entry.getValue(column) != null && entry.getValue(column).toString().equals(accountStatus)) {
			return false;
		} else {
			return true;
		}
	}
}
