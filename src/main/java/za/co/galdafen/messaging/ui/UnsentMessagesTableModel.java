/*
 * Swing table model over the unsent-messages view model's observable list of MailBoxItemViewModel
 * rows, with seven fixed columns: checkbox, date, service type, subject, recipients, folder name
 * and result. setViewModel must be called before any rows appear; it swaps in the view model's
 * list and refreshes the table. Only the checkbox column is editable, and edits go straight to the
 * row's selected flag. Folder names are looked up per cell through a repository that is resolved
 * lazily from the application container and kept after the first success.
 */
package za.co.galdafen.messaging.ui;

import java.util.Date;

import javax.swing.JLabel;

import org.jdesktop.observablecollections.ObservableList;

import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.services.messaging.MailboxEntry;
import za.co.galdafen.services.messaging.MailboxFolder;
import za.co.galdafen.services.messaging.MailboxFolderRepository;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class UnsentMessagesTableModel extends ValidatingTableModel {

    /**
     * Headers are indexed by the COLUMN_ constants, each one more than the previous, so indexes 0
     * to 6 follow this array's order; the blank first header leaves the checkbox column untitled.
     */
    public static final String[] colNames = new String[]{" ", "Date", "Type", "Subject", "Recipients",
        "Folder", "Result"};
    public static final int COLUMN_SELECTED = 0;
    public static final int COLUMN_DATE = COLUMN_SELECTED + 1;
    public static final int COLUMN_TYPE = COLUMN_DATE + 1;
    public static final int COLUMN_SUBJECT = COLUMN_TYPE + 1;
    public static final int COLUMN_RECIPIENTS = COLUMN_SUBJECT + 1;
    public static final int COLUMN_FOLDER = COLUMN_RECIPIENTS + 1;
    public static final int COLUMN_RESULT = COLUMN_FOLDER + 1;

    /**
     * Set only by setViewModel and null until then, which gives zero rows.
     */
    protected ObservableList<MailBoxItemViewModel> entries;
    protected UnsentMessagesViewModel viewModel;

    /**
     * Cached after the first successful resolve; if resolving fails it stays null and is retried
     * on the next folder lookup.
     */
    private MailboxFolderRepository<Void> mailboxFolderRepo;

    public int getColumnCount() {
        return colNames.length;
    }

    public int getRowCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return colNames[columnIndex];
    }

    /**
     * Rows without a MailboxEntry still render, showing the current date and empty strings for
     * type, subject and folder.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if ((rowIndex < 0) || (rowIndex >= entries.size())) {
            return null;
        }

        MailBoxItemViewModel viewModel = entries.get(rowIndex);

        if (viewModel == null) {
            return null;
        }

        MailboxEntry mailboxEntry = viewModel.getMailboxEntry();

        switch (columnIndex) {
            case COLUMN_SELECTED:
                return viewModel.isSelected();
            case COLUMN_DATE:
                return mailboxEntry == null ? new Date() : mailboxEntry.getCreatedDate();
            case COLUMN_TYPE:
                return mailboxEntry == null ? "" : mailboxEntry.getServiceId();
            case COLUMN_SUBJECT:
                return mailboxEntry == null ? "" : mailboxEntry.getSubject();
            case COLUMN_RECIPIENTS:
                return viewModel.getRecipients();
            case COLUMN_FOLDER:
                // getMailboxFolder returns null when the lookup fails, which shows a blank cell.
                if (mailboxEntry == null) {
                    return "";
                }
                // The repository lookup runs on every render of a folder cell, because no folder
                // names are cached.
                MailboxFolder folder = getMailboxFolder(mailboxEntry);
                return folder == null ? "" : folder.getFolderName();
            case COLUMN_RESULT:
                return viewModel.getResult();
        }

        return null;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        if (col == COLUMN_SELECTED) {
            return true;
        }
        return false;
    }

    /**
     * Date and Boolean let the table pick its date and checkbox renderers; the result column
     * reports JLabel and every other column reports String.
     */
    public Class<?> getColumnClass(int col) {
        Class cls = String.class;

        switch (col) {
            case COLUMN_DATE:
                cls = Date.class;
                break;
            case COLUMN_SELECTED:
                cls = Boolean.class;
                break;
            case COLUMN_RESULT:
                cls = JLabel.class;
        }

        return cls;
    }

    /**
     * Maps lower-case keys to column indexes by exact, case-sensitive match, and unknown names
     * give -1; name must not be null, since equals is called on it.
     */
    public int getColumnIndex(String name) {
        if (name.equals("selected")) {
            return COLUMN_SELECTED;
        }

        if (name.equals("date")) {
            return COLUMN_DATE;
        }

        if (name.equals("type")) {
            return COLUMN_TYPE;
        }

        if (name.equals("subject")) {
            return COLUMN_SUBJECT;
        }

        if (name.equals("recipients")) {
            return COLUMN_RECIPIENTS;
        }

        if (name.equals("folder")) {
            return COLUMN_FOLDER;
        }

        if (name.equals("result")) {
            return COLUMN_RESULT;
        }

        return -1;
    }

    /**
     * Returns the first row whose MailboxEntry equals the argument by Utils.equals; a null
     * argument or one that is not a MailboxEntry gives -1.
     */
    public int getIndexOf(Object eventObject) {
        int index = -1;

        if (eventObject == null) {
            return index;
        }

        if (eventObject instanceof MailboxEntry) {
            // The list holds MailBoxItemViewModel items, so each item's MailboxEntry is compared
            // with the argument.
            for (int i = 0; i < entries.size(); i++) {
                MailBoxItemViewModel item = entries.get(i);
                if (item != null && Utils.equals(item.getMailboxEntry(), eventObject)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * A view model equal to the current one is ignored and causes no refresh; otherwise the row
     * list is replaced and a full data change is fired.
     */
    public void setViewModel(UnsentMessagesViewModel vm) {
        if (!Utils.equals(viewModel, vm)) {
            viewModel = vm;
            entries = vm.getItems().getObservableList();
            fireTableDataChanged();
        }
    }

    /**
     * Reports false for every cell and changes nothing; checkbox edits arrive through setValueAt.
     */
    @Override
    public boolean setCellValue(Object value, int row, int col){
        return false;
    }
        
    /**
     * Only the checkbox column is applied, and value must be a Boolean; a full data change is
     * fired so that every row repaints.
     */
    @Override
    public void setValueAt(Object value, int row, int col) {
        if (row < 0) {
            return;
        }

        MailBoxItemViewModel viewModel = entries.get(row);

        if (viewModel == null) {
            return;
        }

        switch (col) {
            case COLUMN_SELECTED:
                viewModel.setSelected(((Boolean) value));
                fireTableDataChanged();
                break;
        }

    }

    /**
     * rowIndex must be a valid model row, because the list is indexed directly.
     */
    public MailBoxItemViewModel getMailBoxItemViewModel(int rowIndex) {
        return entries.get(rowIndex);
    }
    
    /**
     * Finds the folder by the entry's folder id; any exception, including one from a repository
     * that failed to resolve, is logged.
     */
    private MailboxFolder getMailboxFolder(MailboxEntry entry) {
        try {
            return getMailboxFolderRepository().findByMailboxfolderbyId(entry.getFolderId());
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }

        return null;
    }

    private MailboxFolderRepository<Void> getMailboxFolderRepository() {
        if (mailboxFolderRepo == null) {
            IObjectContainer container = Application.getInstance().getManager(IObjectContainer.class);
            try {
                mailboxFolderRepo = container.resolve(MailboxFolderRepository.class, null);
            } catch (Exception ex) {
                LogUtils.logException(ex);
            }
        }
        return mailboxFolderRepo;
    }
    
}
