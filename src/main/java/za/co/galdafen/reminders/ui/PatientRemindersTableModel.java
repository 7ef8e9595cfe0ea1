/*
 * Presents an array of reminders for one patient as a five-column Swing table. The columns are the
 * send date, the SMS and email flags as Y or N, the message text and a formatted closed date.
 * setReminders swaps the array wholesale and fires a full data change. getReminderAt and
 * getIndexOf map table rows back to reminders. Every column reports itself as non-editable.
 */
package za.co.galdafen.reminders.ui;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.reminders.Reminder;

final class PatientRemindersTableModel extends AbstractTableModel {
    public static final int COLUMN_DATE = 0;

    public static final int COLUMN_SMS = 1;

    public static final int COLUMN_EMAIL = 2;

    public static final int COLUMN_MESSAGE = 3;

    public static final int COLUMN_CLOSED = 4;

    private static final int COLUMN_COUNT = 5;

    /**
     * SimpleDateFormat keeps mutable state and this instance is shared by every model, so each use
     * locks on it. The pattern gives a two-digit day, an abbreviated month name in the default
     * locale, a four-digit year and 24-hour time.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

    /**
     * Held as passed rather than copied. Row counting needs a non-null array.
     */
    private Reminder[] reminders;

    public PatientRemindersTableModel(final Reminder[] reminders) {

        super();
        this.reminders = reminders;
    }

    public void setReminders(final Reminder[] reminders) {
        this.reminders = reminders;
        refresh();
    }

    public int getRowCount() {
        return this.reminders.length;
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    /**
     * Header texts are looked up directly by column number, so their order must match the COLUMN_
     * constants.
     */
    private static String[] colNames = { "Date", "SMS", "Email", "Message", "Closed" };

    @Override
    public String getColumnName(int column) {
        return colNames[column];
    }

    public Object getValueAt(final int row, final int column) {
        // Only rows past the end are screened; negative rows are not.
        if (row >= this.reminders.length) {
            return null;
        }
        Reminder reminder = this.reminders[row];
        switch (column) {
        case COLUMN_DATE:
            return reminder.getSendDate();
        case COLUMN_SMS:
            return reminder.isSMS() ? "Y" : "N";
        case COLUMN_EMAIL:
            return reminder.isEmail() ? "Y" : "N";
        case COLUMN_MESSAGE:
            return reminder.getMessage();
        case COLUMN_CLOSED:
            synchronized (sdf) {
                // A reminder with no closed date shows an empty cell rather than the text null.
                return reminder.getClosedDate() == null ? "" : sdf.format(reminder.getClosedDate());
            }
        }
        return null;
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
        switch (column) {
        case COLUMN_DATE:
            return false;
        case COLUMN_SMS:
            return false;
        case COLUMN_EMAIL:
            return false;
        case COLUMN_MESSAGE:
            return false;
        case COLUMN_CLOSED:
            return false;
        }

        return false;
    }

    @Override
    public Class <?> getColumnClass(final int column) {
        switch (column) {
        case COLUMN_DATE:
            return Date.class;
        case COLUMN_SMS:
            return String.class;
        case COLUMN_EMAIL:
            return String.class;
        case COLUMN_MESSAGE:
            return String.class;
        case COLUMN_CLOSED:
            // The value given is a formatted string, not a Date.
            return String.class;
        }

        return String.class;
    }

    /**
     * Only the closed column is handled, and its value must be a Boolean. It is stored inverted,
     * as the reminder's active flag. Other columns are ignored.
     */
    @Override
    public void setValueAt(final Object aValue, final int row, final int column) {
        Reminder reminder = (row >= this.reminders.length) ? null : this.reminders[row];
        switch (column) {
        case COLUMN_CLOSED:
            setActive(reminder, ((Boolean)aValue).booleanValue(), row, column);
            break;
        }
    }

    private void setActive(final Reminder reminder, final boolean b, final int i, final int j) {
        reminder.setActive(!b);
    }

    /**
     * A linear search returning the first reminder whose message equals the text, or -1 when the
     * text is null or not found. Every stored reminder must be non-null.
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

    public void refresh() {
        fireTableDataChanged();
    }
}
