/*
 * Lists reminders across patients and accounts as a seven-column Swing table. The columns are
 * owner name, account number, send date, SMS and email flags, message and a completed check box.
 * Lookups through a reminder's account or patient may throw CacheException, which getValueAt logs
 * and shows as an empty cell. Completed is the only editable column. Its shown value is the
 * inverse of the reminder's active flag, and a tick stores the inverse back, so the two stay in
 * step.
 */
package za.co.galdafen.reminders.ui;

import java.util.Date;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.reminders.Reminder;
import za.co.galdafen.utils.logging.LogUtils;

final class RemindersTableModel extends AbstractTableModel {
	public static final int COLUMN_NAME = 0;
	
	public static final int COLUMN_ACCOUNT = 1;
	
	public static final int COLUMN_DATE = 2;

	public static final int COLUMN_SMS = 3;

	public static final int COLUMN_EMAIL = 4;

	public static final int COLUMN_MESSAGE = 5;

	public static final int COLUMN_COMPLETED = 6;

	private static final int COLUMN_COUNT = 7;

	private Reminder[] reminders;

	public RemindersTableModel(final Reminder[] reminders) {
		super();
		this.reminders = reminders;
	}

	public void setReminders(final Reminder[] reminders) {
		this.reminders = reminders;
		Refresh();
	}

	public int getRowCount() {
		return this.reminders.length;
	}

	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	private static String[] colNames = { "Name", "Account", "Date", "SMS", "Email", "Message", "Complete" };

	@Override
	public String getColumnName(int column) {
		return colNames[column];
	}

	public Object getValueAt(final int row, final int column) {
		if (row >= this.reminders.length) {
			return null;
		}
		// Null entries in the array are allowed here and show as an empty row.
		Reminder reminder = this.reminders[row];
		try {
			if (reminder == null)
				return null;
			switch (column) {

			case COLUMN_NAME:
				return getName(reminder);
			case COLUMN_ACCOUNT:
			    return getAccountNumberForReminder(reminder);
			case COLUMN_DATE:
				return reminder.getSendDate();
			case COLUMN_SMS:
				return reminder.isSMS() ? "Y" : "N";
			case COLUMN_EMAIL:
				return reminder.isEmail() ? "Y" : "N";
			case COLUMN_MESSAGE:
				return reminder.getMessage();
			case COLUMN_COMPLETED:
				// Autoboxed to Boolean to match getColumnClass, so JTable draws and edits this
				// cell as a check box.
				return !reminder.getActive();
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
			return null;
		}
		return null;
	}

	/**
	 * Uses the reminder's own account and, failing that, its patient's account; with neither, the
	 * cell is null. Example: a patient reminder with no direct account, whose patient's account
	 * number is 1234, shows 1234.
	 */
	private Long getAccountNumberForReminder(Reminder reminder) throws CacheException {
        Account account = reminder.getAccount();
        
        if (account == null)
            account = reminder.getPatient() == null ? null : reminder.getPatient().getAccount();
        
        return account == null ? null : account.getNumber();
    }

    /**
     * Account reminders show the account name and all others the patient's display name. The text
     * Unknown stands in when that owner is missing.
     */
    private String getName(Reminder reminder) throws CacheException {
	    if (reminder.isAccount())
	        return reminder.getAccount() == null ? "Unknown" : reminder.getAccount().getName();
	    else
	        return reminder.getPatient() == null ? "Unknown" : reminder.getPatient().getDisplayName();
    }

    @Override
	public boolean isCellEditable(final int row, final int column) {
		switch (column) {
		case COLUMN_NAME:
			return false;
		case COLUMN_ACCOUNT:
		    return false;
		case COLUMN_DATE:
			return false;
		case COLUMN_SMS:
			return false;
		case COLUMN_EMAIL:
			return false;
		case COLUMN_MESSAGE:
			return false;
		case COLUMN_COMPLETED:
			return true;
		}

		return false;
	}

	@Override
	public Class<?> getColumnClass(final int column) {
		switch (column) {
		case COLUMN_NAME:
			return String.class;
		case COLUMN_ACCOUNT:
		    return Long.class;
		case COLUMN_DATE:
			return Date.class;
		case COLUMN_SMS:
			return String.class;
		case COLUMN_EMAIL:
			return String.class;
		case COLUMN_MESSAGE:
			return String.class;
		case COLUMN_COMPLETED:
			return Boolean.class;
		}

		return String.class;
	}

	/**
	 * JTable passes a Boolean here because the column class is Boolean. A tick stores active false
	 * and clearing it stores active true. Other columns are ignored.
	 */
	@Override
	public void setValueAt(final Object aValue, final int row, final int column) {
		Reminder reminder = (row >= this.reminders.length) ? null : this.reminders[row];
		switch (column) {
		case COLUMN_COMPLETED:
			setActive(reminder, ((Boolean) aValue).booleanValue(), row, column);
			break;
		}
	}

	private void setActive(final Reminder reminder, final boolean b, final int i, final int j) {
		reminder.setActive(!b);
	}

	/**
	 * A linear search for the first reminder with an equal message, or -1 when not found. Unlike
	 * getValueAt, it needs every entry to be non-null.
	 */
	public int getIndexOf(final String message) {
		int index = -1;
		if (message != null) {
			for (int i = 0; i < this.reminders.length && index < 0; i++) {
				if (message.equals(this.reminders[i].getMessage())) {
					index = i;
				}
			}
		}
		return index;
	}

	public Reminder getReminderAt(final int index) {
		return (index >= 0) && (index < this.reminders.length) ? this.reminders[index] : null;
	}

	/**
	 * Fires a full data change so any table using this model redraws every row. setReminders calls
	 * it after swapping the array.
	 */
	public void Refresh() {
		fireTableDataChanged();
	}
}
