/*
 * Backs a Swing screen listing outbox mailbox entries that have not been sent, with five text
 * filters, a delete action, and a send action that reports each outcome back into the rows. Each
 * filter setter fires a property change, and a listener added in the constructor answers every
 * change by rebuilding all five row filters on the shared sorter. refresh reloads the rows from
 * the mailbox entry repository, and refreshFilters fills the type and folder choice lists. The
 * delete, send and count actions only consider rows that the sorter currently shows, mapped back
 * to model rows. The view must assign sorter before any of these run.
 */
package za.co.galdafen.messaging.ui;

import com.jgoodies.validation.view.ValidationResultViewFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

import javax.swing.JLabel;
import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableCollections.ObservableListHelper;

import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.messaging.StringDateFilter;
import za.co.galdafen.messaging.StringFilter;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.MailboxEntry;
import za.co.galdafen.services.messaging.MailboxEntryRepository;
import za.co.galdafen.services.messaging.MailboxFolder;
import za.co.galdafen.services.messaging.MailboxFolderRepository;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class UnsentMessagesViewModel
{
    private static final String PROPERTYNAME_DATE_FILTER = "dateFilter";
    public static final String PROPERTYNAME_TYPE_FILTER = "typeFilter";
    private static final String PROPERTYNAME_SUBJECT_FILTER = "subjectFilter";
    private static final String PROPERTYNAME_RECIPIENTS_FILTER = "recipientsFilter";
    private static final String PROPERTYNAME_FOLDER_FILTER = "folderFilter";

    private static final String PROPERTYNAME_CLEAR = "clear";
    private static final String PROPERTYNAME_TYPES = "types";
    private static final String PROPERTYNAME_FOLDERS = "folders";
    private static final String PROPERTYNAME_SUCCESS_COUNT = "successCount";
    private static final String PROPERTYNAME_FAILED_COUNT = "failedCount";

    /**
     * Owns every listener for this model, including the internal one that re-filters, so any bound
     * property change, even a count update or the clear label, also rebuilds the filters.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private String dateFilterStr;
    private String typeFilterStr;
    private String subjectFilterStr;
    private String recipientsFilterStr;
    private String folderFilterStr;
    /**
     * Text mirrors of the int counters below; the setters publish these strings, so both must be
     * updated together, as sendMessages and refresh do.
     */
    private String successCountStr;
    private String failedCountStr;
    private ObservableListHelper<String> types;
    private ObservableListHelper<String> folders;
    private boolean selectAll;
    private final ObservableListHelper<MailBoxItemViewModel> mailBoxItemViewModelList = ObservableCollections.observableListHelper(new ArrayList<MailBoxItemViewModel>());
    private boolean collapaseFilter;
    private String clear = "Clear";
    private String recipients;
    /**
     * Package-private and never assigned in this class; the owning view must set it before any
     * setter fires a change, or filterList and the row actions will dereference null.
     */
    TableRowSorter<UnsentMessagesTableModel> sorter;
    /**
     * Holds the current filter objects, which are combined with a logical AND on the sorter; each
     * apply method swaps out only its own entry.
     */
    List<RowFilter<Object,Object>>  filterList = new ArrayList<RowFilter<Object, Object>>();
    /**
     * The second argument is the table column each filter tests: date 1, type 2, subject 3,
     * recipients 4, folder 5. These starting instances are never added to filterList, so the first
     * removal of each finds nothing.
     */
    private StringDateFilter dateFilter = new StringDateFilter(null,1);
    private StringFilter typeFilter = new StringFilter(null,2);
    private StringFilter subjectFilter = new StringFilter(null,3);
    private StringFilter recipientsFilter = new StringFilter(null,4);
    private StringFilter folderFilter = new StringFilter(null,5);
    private int successCount;
    private int failedCount;
    /**
     * Resolved once, at construction, from the running Application; the repositories and messaging
     * helpers below are looked up through it on each call.
     */
    final IObjectContainer container = Application.getInstance().getManager(IObjectContainer.class);

    public UnsentMessagesViewModel()
    {
        // Registered first, so it sees every change fired by the setters; it ignores which
        // property changed and reapplies all five filters.
        changeSupport.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                filterList();
            }
        });
    }

    public String getDateFilter() {
        return dateFilterStr;
    }

    public void setDateFilter(String dateFilter) {
        if (!Utils.equals(getDateFilter(), dateFilter)) {
            String old = getDateFilter();
            this.dateFilterStr = dateFilter;
            changeSupport.firePropertyChange(PROPERTYNAME_DATE_FILTER, old, dateFilter);
        }
    }

    public String getTypeFilter() {
        return typeFilterStr;
    }

    public void setTypeFilter(String typeFilter) {
        if (!Utils.equals(getTypeFilter(), typeFilter)) {
            String old = getTypeFilter();
            this.typeFilterStr = typeFilter;
            changeSupport.firePropertyChange(PROPERTYNAME_TYPE_FILTER, old, typeFilter);
        }
    }

    /**
     * Created lazily on first call; refreshFilters reads the field directly, so this getter must
     * have been called before refreshFilters runs.
     */
    public ObservableListHelper<String> getTypesList() {
        if (types == null)
            types = ObservableCollections.observableListHelper(new ArrayList<String>());

        return types;
    }

    /**
     * Created lazily like the types list, and needed before refreshFilters for the same reason.
     */
    public ObservableListHelper<String> getFoldersList() {
        if (folders == null)
            folders = ObservableCollections.observableListHelper(new ArrayList<String>());

        return folders;
    }

    public String getSubjectFilter() {
        return subjectFilterStr;
    }

    public void setSubjectFilter(String subjectFilter) {
        if (!Utils.equals(getSubjectFilter(), subjectFilter)) {
            String old = getSubjectFilter();
            this.subjectFilterStr = subjectFilter;
            changeSupport.firePropertyChange(PROPERTYNAME_SUBJECT_FILTER, old, subjectFilter);
        }
    }

    public String getRecipientsFilter() {
        return recipientsFilterStr;
    }

    public void setRecipientsFilter(String recipientsFilter) {
        if (!Utils.equals(getRecipientsFilter(), recipientsFilter)) {
            String old = getRecipientsFilter();
            this.recipientsFilterStr = recipientsFilter;
            changeSupport.firePropertyChange(PROPERTYNAME_RECIPIENTS_FILTER, old, recipientsFilter);
        }
    }

    public String getClear() {
        return clear;
    }

    public void setClear(String clear) {
        if (!Utils.equals(getClear(), clear)) {
            String old = getClear();
            this.clear = clear;
            changeSupport.firePropertyChange(PROPERTYNAME_CLEAR, old, clear);
        }
    }

    public String getSuccessCount() {
        return successCountStr;
    }

    /**
     * Fires the change using the field after assignment, which holds the same value as the
     * argument.
     */
    public void setSuccessCount(String successCount) {
        if (!Utils.equals(getSuccessCount(), successCount)) {
            String old = getSuccessCount();
            this.successCountStr = successCount;
            changeSupport.firePropertyChange(PROPERTYNAME_SUCCESS_COUNT, old, successCountStr);
        }
    }

    public String getFailedCount() {
        return failedCountStr;
    }

    public void setFailedCount(String failedCount) {
        if (!Utils.equals(getFailedCount(), failedCount)) {
            String old = getFailedCount();
            this.failedCountStr = failedCount;
            changeSupport.firePropertyChange(PROPERTYNAME_FAILED_COUNT, old, failedCountStr);
        }
    }

    public String getFolderFilter() {
        return folderFilterStr;
    }

    public void setFolderFilter(String folderFilter) {
        if (!Utils.equals(getFolderFilter(), folderFilter)) {
            String old = getFolderFilter();
            this.folderFilterStr = folderFilter;
            changeSupport.firePropertyChange(PROPERTYNAME_FOLDER_FILTER, old, folderFilter);
        }
    }

    public ObservableListHelper<MailBoxItemViewModel> getItems() {
        return mailBoxItemViewModelList;
    }

    /**
     * Rebuilds every filter from its current string rather than just the one that changed; the
     * sorter ends up with the AND of all five.
     */
    private void filterList() {
        applyDateFilter();
        applyTypeFilter();
        applySubjectFilter();
        applyRecipientsFilter();
        applyFolderFilter();
    }

    /**
     * Drops the filter object installed last time, builds a new one from the current text for
     * column 1, and reinstalls the combined filter on the sorter.
     */
    private void applyDateFilter() {
        filterList.remove(dateFilter);
        dateFilter = new StringDateFilter(dateFilterStr,1);
        if(dateFilter != null) {
            filterList.add(dateFilter);
            sorter.setRowFilter(RowFilter.andFilter(filterList));
        }
    }

    private void applyTypeFilter() {
        filterList.remove(typeFilter);
        typeFilter = new StringFilter(typeFilterStr, 2);
        if(typeFilter != null) {
            filterList.add(typeFilter);
            sorter.setRowFilter(RowFilter.andFilter(filterList));
        }
    }

    private void applySubjectFilter() {
        filterList.remove(subjectFilter);
        subjectFilter = new StringFilter(subjectFilterStr, 3);
        if(subjectFilter != null) {
            filterList.add(subjectFilter);
            sorter.setRowFilter(RowFilter.andFilter(filterList));
        }
    }

    private void applyRecipientsFilter() {
        filterList.remove(recipientsFilter);
        recipientsFilter = new StringFilter(recipientsFilterStr,4);
        if(recipientsFilter != null) {
            filterList.add(recipientsFilter);
            sorter.setRowFilter(RowFilter.andFilter(filterList));
        }
    }

    private void applyFolderFilter() {
        filterList.remove(folderFilter);
        folderFilter = new StringFilter(folderFilterStr,5);
        if(folderFilter != null) {
            filterList.add(folderFilter);
            sorter.setRowFilter(RowFilter.andFilter(filterList));
        }
    }

    /**
     * Counts selected rows that have a mailbox entry, among visible rows only. For example, with
     * three selected rows of which one is hidden by a filter, the result is 2.
     */
    public int getSelectedCount() {
        int selectedCount = 0;
        UnsentMessagesTableModel unsentMailBoxTableModel = sorter.getModel();
        // Loops over view rows, so rows hidden by the filters are skipped; convertRowIndexToModel
        // maps each view index back to the model row.
        for(int i = 0; i < sorter.getViewRowCount(); i++) {
            MailBoxItemViewModel mailBoxItemViewModel = unsentMailBoxTableModel.getMailBoxItemViewModel(sorter.convertRowIndexToModel(i));
            if(mailBoxItemViewModel.isSelected() && mailBoxItemViewModel.getMailboxEntry() != null) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    /**
     * Deletes the entries of visible selected rows one by one and then reloads the list, so
     * deleted rows disappear and the counters return to zero.
     */
    public void deleteSelection() {
        UnsentMessagesTableModel unsentMailBoxTableModel = sorter.getModel();
        for(int i = 0; i < sorter.getViewRowCount(); i++) {
            MailBoxItemViewModel mailBoxItemViewModel = unsentMailBoxTableModel.getMailBoxItemViewModel(sorter.convertRowIndexToModel(i));
            if(mailBoxItemViewModel.isSelected() && mailBoxItemViewModel.getMailboxEntry() != null) {
                // Each delete has its own try block, so a failure is logged and the remaining
                // selected rows are still deleted.
                try {
                    final MailboxEntryRepository mailboxEntryRepository = container.resolve(MailboxEntryRepository.class, null);
                    mailboxEntryRepository.delete(mailBoxItemViewModel.getMailboxEntry());
                } catch (Exception ex) {
                    LogUtils.logException(ex);
                }
            }
        }
        this.refresh();
    }

    /**
     * Clears the rows and rebuilds them from the outbox folder, also resetting both counters to
     * zero.
     */
    public void refresh() {
        failedCount = 0;
        successCount = 0;
        setFailedCount("0");
        setSuccessCount("0");

        // The list is emptied before loading, so if the repository lookup fails the table shows no
        // rows.
        mailBoxItemViewModelList.getObservableList().clear();
        try
        {
            final MailboxEntryRepository mailboxEntryRepository = container.resolve(MailboxEntryRepository.class);

            try {
                // Only entries stored in the outbox folder are loaded.
                final MailboxEntry[] entries = mailboxEntryRepository.findByFolder(MailboxFolder.FOLDER.OUTBOX);

                for (MailboxEntry entry : entries) {

                    Message message = entry.getMessage();
                    // Skips entries without a message and entries already marked as sending, so
                    // messages currently being sent are not offered again.
                    if(message != null && !entry.isSending()) {
                        MailBoxItemViewModel mailBoxItemViewModel = new MailBoxItemViewModel();
                        mailBoxItemViewModel.setMailboxEntry(entry);
                        // Starts each row with an empty result label; sendMessages later replaces
                        // it with the outcome.
                        mailBoxItemViewModel.setResult(new JLabel(""));
                        List<Contact> contacts = message.getContacts();

                        // The helper is resolved with the entry's service id, so each contact's
                        // address is formatted by the helper for that entry's service.
                        ClientMessagingServiceHelper messagingServiceHelper = container.resolve(ClientMessagingServiceHelper.class, entry.getServiceId());
                        String reciepents = "";
                        if(contacts != null) {
                            for(Contact contact: contacts) {
                                // Each contact is shown by the value Utils.coallesce picks from
                                // its name and its display address. The recipients string is empty
                                // when there are no contacts; for two contacts A and B it is "A;
                                // B; ", with a trailing separator.
                                String name = Utils.coallesce(new String[] {contact.getName(), messagingServiceHelper.getDisplayAddress(contact)});
                                reciepents += name + "; ";
                            }
                        }
                        mailBoxItemViewModel.setRecipients(reciepents);
                        mailBoxItemViewModelList.getObservableList().add(mailBoxItemViewModel);
                    }
                }
            } catch (Exception ex) {
                // A failure while reading or converting entries is logged, and the rows added
                // before it stay in the list.
                LogUtils.logException(ex);
            }

            // Runs even when loading stopped part way, so the table redraws with whatever rows
            // were added; it is skipped only if resolving the repository itself failed.
            sorter.getModel().fireTableDataChanged();

        } catch (Exception ex){
            LogUtils.logException(ex);
        }
    }

    /**
     * Rebuilds both choice lists, each starting with an empty string as the first choice.
     */
    public void refreshFilters() {
        types.getObservableList().clear();
        types.getObservableList().add("");
        String[] availableMediumTypes = new String[] {"email","sms"};
        if (availableMediumTypes != null && availableMediumTypes.length > 0) {
            for (String mediumType : availableMediumTypes) {
                types.getObservableList().add(mediumType);
            }
        }

        folders.getObservableList().clear();
        folders.getObservableList().add("");
        try {
            // Folder choices come from every folder in the repository, shown by name, except the
            // one whose id is "sent"; any failure is logged and leaves just the entries added so
            // far.
            final MailboxFolder[] mailboxFolders = container.resolve(MailboxFolderRepository.class, null).getAll();
            if(mailboxFolders != null) {
                for (MailboxFolder folder : mailboxFolders) {
                    // the sent folder is not offered as a filter choice
                    if(!folder.getFolderId().equals("sent")) {
                        folders.getObservableList().add(folder.getFolderName());
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    /**
     * Installs an AND of an empty list, which lets every row through, then blanks each filter
     * string; each setter that actually changes a value triggers a full rebuild from the new
     * strings.
     */
    public void clearFilter() {
        // This local list hides the field of the same name, so the field's filter objects are not
        // touched here; they are replaced as the setters below fire.
        List<RowFilter<Object,Object>>  filterList = new ArrayList<RowFilter<Object, Object>>();
        sorter.setRowFilter(RowFilter.andFilter(filterList));
        setDateFilter("");
        setTypeFilter("");
        setSubjectFilter("");
        setRecipientsFilter("");
        setFolderFilter("");
    }

    /**
     * Resets the counters, collects the entries of selected visible rows, and hands them to a
     * worker, returning it as a Future the caller can wait on or cancel.
     */
    public Future<?> sendMessages() {
        failedCount = 0;
        successCount = 0;
        setFailedCount("0");
        setSuccessCount("0");
        // Maps each message id to its row so the callback can find the row to update; if two
        // selected entries share a message id, only the row added last receives the result.
        final HashMap<UUID, MailBoxItemViewModel> mailBoxItemViewModelLinkMap = new HashMap<UUID, MailBoxItemViewModel>();

        MessagingService.Callback callback = new MessagingService.Callback() {
            @Override
            public void call(Message message, Contact contact, Outcome<UUID> outcome, Throwable error) {
                // Results without a message or an outcome are ignored, as are results for messages
                // not in the map.
                if (message != null && outcome != null) {
                    MailBoxItemViewModel mailBoxItemViewModel = mailBoxItemViewModelLinkMap.get(message.getId());
                    if(mailBoxItemViewModel != null) {
                        javax.swing.JLabel label = new javax.swing.JLabel();

                        // A failure shows the error icon and a success shows the check icon; any
                        // other outcome type shows no icon. Each row still gets the outcome text
                        // and is deselected, so a second send would not resend it.
                        if (outcome.getType() == Outcome.Type.FAILURE) {
                            label.setIcon(ValidationResultViewFactory.getSmallErrorIcon());
                            failedCount++;
                            // The int counter is incremented and then published as text; for
                            // example, the third failure sets the failed count to "3".
                            setFailedCount(failedCount+"");
                        }
                        else if (outcome.getType() == Outcome.Type.SUCCESS) {
                            label.setIcon(ValidationResultViewFactory.getCheckIcon());
                            successCount++;
                            setSuccessCount(successCount+"");
                        }
                        else {
                            label.setIcon(null);
                        }
                        label.setText(outcome.getText());
                        mailBoxItemViewModel.setResult(label);
                        mailBoxItemViewModel.setSelected(false);
                    }
                }
            }
        };

        List<MailboxEntry> mailboxEntryList = new ArrayList<MailboxEntry>();
        UnsentMessagesTableModel unsentMailBoxTableModel = sorter.getModel();

        // Same visible-and-selected rule as getSelectedCount, so the rows sent match the count
        // shown to the user.
        for(int i = 0; i < sorter.getViewRowCount(); i++) {
            MailBoxItemViewModel mailBoxItemViewModel = unsentMailBoxTableModel.getMailBoxItemViewModel(sorter.convertRowIndexToModel(i));
            if(mailBoxItemViewModel.isSelected() && mailBoxItemViewModel.getMailboxEntry() != null) {
                MailboxEntry entry = mailBoxItemViewModel.getMailboxEntry();
                mailboxEntryList.add(entry);
                // The map key is the entry's message id, which the callback looks up with the id
                // of the message passed back to it.
                mailBoxItemViewModelLinkMap.put(entry.getMessageId(),mailBoxItemViewModel);
            }
        }

        MailboxEntry[] entrys = new MailboxEntry[mailboxEntryList.size()];
        mailboxEntryList.toArray(entrys);

        // The worker is given the current node, the callback that updates rows and counters, and
        // the collected entries.
        return new UnsentMessageWorker<>(
                Application.getInstance().getCurrentNode(),
                callback,
                entrys
        );
    }

    /**
     * Listeners added here receive every property change; the named overload below limits delivery
     * to one property name.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(propertyName, l);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(propertyName, l);
    }
}
