/*
 * Shows client event history entries as a two-column, read-only table of event date and
 * recipients. setReminderHistory replaces the entries array and fires a full data change. Until
 * then the table has no rows.
 */
package za.co.galdafen.reminders.ui;

import java.util.Date;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.ui.Strings;

final class ReminderHistoryTableModel extends AbstractTableModel {

	public static final int COLUMN_DATE_TIME = 0;
	public static final int COLUMN_DESCRIPTION = 1;

	private static final int COLUMN_COUNT = 2;

	private ClientEventHistory[] entries;

	/**
	 * The second header is localised through Strings, while the first is fixed text. Their order
	 * must match the COLUMN_ constants.
	 */
	private static String[] colNames = { "Date", Strings.getString("Description") };

	public ReminderHistoryTableModel() {
		super();
	}

	public int getRowCount() {
		return this.entries == null ? 0 : this.entries.length;
	}

	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	@Override
	public String getColumnName(int column) {
		return colNames[column];
	}

	public Object getValueAt(final int row, final int column) {
		if (row >= this.entries.length) {
			return null;
		}

		EventHistory entry = this.entries[row];
		switch (column) {
		case COLUMN_DATE_TIME:
			return entry.getEventDate();
		case COLUMN_DESCRIPTION:
			// The description column shows the entry's recipients.
			return entry.getRecipients();
		default:
			return null;
		}
	}

	@Override
	public boolean isCellEditable(final int row, final int column) {
		return false;
	}

	@Override
	public Class<?> getColumnClass(final int column) {
		switch (column) {
		case COLUMN_DATE_TIME:
			return Date.class;
		case COLUMN_DESCRIPTION:
			return String.class;
		}

		return String.class;
	}

	public void setReminderHistory(final ClientEventHistory[] entries) {
		this.entries = entries;
		fireTableDataChanged();
	}

	/**
	 * Negative indexes give null, such as the -1 a JTable reports when no row is selected.
	 */
	public EventHistory getEntryAt(final int index) {
		return (index < 0) ? null : this.entries[index];
	}
}
