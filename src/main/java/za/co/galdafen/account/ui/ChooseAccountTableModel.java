/*
 * Table model for a lookup table that lists the accounts whose name matches the text entered, with
 * a name column and a number column. setSurname stores the name and calls refresh only when the
 * name changes. refresh fetches the matching accounts, sorts them by name ignoring case and fires
 * a data change. find and indexOf binary-search that sorted array by name: find returns the
 * nearest row, and indexOf returns a row only on an exact match.
 */
package za.co.galdafen.account.ui;

import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.account.Account;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

final class ChooseAccountTableModel extends AbstractLookupTableModel {

	private String name;
	/**
	 * Null until the first refresh; while it is null, row count is 0 and the lookups return -1.
	 */
	Account[] accounts = null;

	private static final AttributeComparator<Account, String> initalsComparator = new AttributeComparator<Account, String>() {

		@Override
		public int compare(Account account, String initials) {
			return account.getName().compareToIgnoreCase(initials);
		}
	};

	private static final String[] colNames = { "Account Name","Account No" };

	public ChooseAccountTableModel() {
	}

	@Override
	public int getRowCount() {
		if (accounts == null) {
			return 0;
		}
		return accounts.length;
	}

	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (accounts == null) {
			return null;
		}

		Account account = accounts[row];

		switch (column) {
		case 0:
			return account.getName();
		case 1:
			return account.getNumber();
		}
		return null;
	}

	@Override
	public int find(String name) {
		if (accounts == null) {
			return -1;
		}

		// Like the sort, this comparison ignores case, so the binary search lines up with the
		// array order.
		AttributeComparator<Account, String> c = new AttributeComparator<Account, String>() {

			@Override
			public int compare(Account account, String name) {
				return account.getName().compareToIgnoreCase(name);
			}
		};

		// A negative result is turned into a row index: -3 becomes 2. If that index is past the
		// end, for example 2 when there are two rows, the method returns -1.
		int index = Utils.binarySearch(accounts, name, c);
		if (index < 0) {
			index = Math.abs(index) - 1;
		}

		if (index >= accounts.length) {
			index = -1;
		}

		return index;
	}

	@Override
	public Object getKey(int row) {
		// A negative row gives a null key; a row at or past the array length throws
		// ArrayIndexOutOfBoundsException.
		if (row < 0)
			return null;
		return accounts[row].getNumber();
	}

	public Account getAccount(int row) {
		return accounts[row];
	}

	@Override
	public int indexOf(String key) {
		if (accounts == null) {
			return -1;
		}

		// Unlike find, this returns -1 unless a name matches exactly, ignoring case.
		int index = Utils.binarySearch(accounts, key, initalsComparator);
		return (index >= 0) ? index : -1;
	}

	public String getName() {
		return name;
	}

	public void setSurname(String name) {
		// Null or empty names, and a name equal to the current one (compared case-sensitively),
		// are ignored, so no reload happens.
		if (name == null || name.length() < 1 || this.name != null && this.name.equals(name)) {
			return;
		}

		this.name = name;

		refresh();
	}

	public void refresh() {
		if (name == null) {
			accounts = new Account[0];
		} else {
			accounts = Account.getAccountByName(name);

			Arrays.sort(accounts, new Comparator<Account>() {
				@Override
				public int compare(Account left, Account right) {
					// An account whose name is null sorts before the account it is compared with.
					return left.getName() == null ? -1 : left.getName().compareToIgnoreCase(right.getName());
				}
			});
		}
		// Fired on both branches, so the table redraws even when the list has just been emptied.
		fireTableDataChanged();
	}

	@Override
	public String getColumnName(int col) {
		return colNames[col];
	}

}
