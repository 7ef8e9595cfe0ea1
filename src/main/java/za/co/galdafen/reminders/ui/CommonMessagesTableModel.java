/*
 * Keeps an ordered list of message strings as a one-column, read-only Swing table. setMessages
 * rebuilds the list from an array, addMessage grows it and removeMessage shrinks it. Callers read
 * it back by row or as an array through getCommonMessages. Each change notifies listening tables,
 * either with a full data change or with just the deleted row.
 */
package za.co.galdafen.reminders.ui;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

final class CommonMessagesTableModel extends AbstractTableModel {
    public static final int COLUMN_MESSAGE = 0;

    private static final int COLUMN_COUNT = 1;

    private ArrayList <String> messages;

    public CommonMessagesTableModel(final String[] messageArray) {
        super();
        setMessages(messageArray);
    }

    /**
     * Copies the array into a fresh list, so later changes to the caller's array are not seen.
     * Unlike addMessage, duplicates in the array are kept. A null array is not accepted, because
     * reading its length throws.
     */
    public void setMessages(final String[] messageArray) {
        this.messages = new ArrayList <String>();

        for (int i = 0; i < messageArray.length; i++) {
            this.messages.add(messageArray[i]);
        }

        refresh();
    }

    /**
     * Appends only when no equal string is present, but always fires a full refresh, even when
     * nothing was added.
     */
    public void addMessage(final String message) {
        if (!this.messages.contains(message)) {
            this.messages.add(message);
        }

        refresh();
    }

    public void removeMessage(final String message) {
        // The index is taken before removal so the deleted-row event names the removed row.
        // remove(Object) drops the first equal entry, which is the same one indexOf found.
        int indexOf = this.messages.indexOf(message);
        if (indexOf >= 0) {
            this.messages.remove(message);
            fireTableRowsDeleted(indexOf, indexOf);
        }
    }

    public int getRowCount() {
        return this.messages.size();
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public Object getValueAt(final int row, final int column) {

        // Rows past the end yield null rather than an exception; negative rows are not screened
        // here.
        if (row >= this.messages.size()) {
            return null;
        }

        String message = this.messages.get(row);

        switch (column) {
            case COLUMN_MESSAGE:
                return message;
        }

        return null;
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
        return false;
    }

    @Override
    public Class <?> getColumnClass(final int column) {
        switch (column) {
        case COLUMN_MESSAGE:
            return String.class;
        }

        return String.class;
    }

    /**
     * Returns the first row holding an equal string, or -1 when the message is null or absent.
     */
    public int getIndexOf(final String message) {
        int index = -1;
        if (message != null) {
            for (int i = 0; i < this.messages.size() && index < 0; i++) {
                if (message.equals(this.messages.get(i))) {
                    index = i;
                }
            }
        }
        return index;
    }

    public String getMessageAt(final int index) {
        return (index >= 0) && (index < this.messages.size()) ? this.messages.get(index) : null;
    }

    public String[] getCommonMessages() {
        String[] messageArray = new String[this.messages.size()];
        this.messages.toArray(messageArray);
        return messageArray;
    }

    public void refresh() {
        fireTableDataChanged();
    }
}
