/*
 * Runs account statement jobs in the background behind a progress dialog, either for accounts
 * picked by an AccountStatementQuery or for an explicit array of accounts. The query path (Worker)
 * loads the accounts and can sort them by name. It builds their statements in batches of 100
 * through the static build method. It then either emails each batch and falls back to printing for
 * failed sends, or prints each document at once when bulk email is off or the template lookup is
 * cancelled. The array path (AccountWorker) builds one detailed statement per account and prints
 * it or, in test mode, writes it as a PDF file. Both log each print or file write in event
 * history, and file output goes to a directory cached in a static field and kept per practice in
 * user preferences.
 */
package za.co.galdafen.reporting;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.mail.internet.MimeBodyPart;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.DetailedAccountStatement;
import za.co.galdafen.account.ui.PrintAccountAttachmentCallback;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.AccountContactProvider;
import za.co.galdafen.messaging.BalanceLiableHistoryProvider;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.printing.PrintPreviewStep;
import za.co.galdafen.oaf.progress.WorkerPane;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.accounts.AccountStatementRunSummary;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.reports.printing.PrintCallback;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.services.messaging.AttachmentHelper;
import za.co.galdafen.services.messaging.CancellationException;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.EmailSettings;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessagingException;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Has no instance state; the static directory field is shared by both workers and by every run in
 * the JVM.
 */
public class StatementRun {
    private static final Logger LOG = Logger.getLogger(StatementRun.class.getName());
    
    /**
     * Query-driven run. The printed, emailed and error lists fill up during doInBackground and are
     * read by done() for the summary, so they belong to one run. A SwingWorker can only be
     * executed once.
     */
    private static final class Worker extends SwingWorker<Void, Void> {

        private AccountStatementQuery query;
        private boolean outstandingBills;
        private boolean numberOrder;
        private boolean hideDetailsOnCompanyAccounts;
        private boolean showFullPatientDetails;
        private boolean showFullBillDetails;
        private boolean showDiagCodes;
        private boolean printToPDF;
        /**
         * Gets one entry per document printed or written to file, so an account with several
         * documents appears several times.
         */
        private ArrayList<Account> printedAccounts = new ArrayList<Account>();
        private ArrayList<Account> emailedAccounts = new ArrayList<Account>();
        /**
         * Collects failures reported through the attachment callback; a non-empty list alone is
         * enough to produce the summary report.
         */
        private ArrayList<Throwable> exceptionList = new ArrayList<Throwable>();
        /**
         * Read from the practice's bulk email setting at construction, so a change to that setting
         * during the run has no effect on it.
         */
        private boolean email;
        private EmailSettings emailSettings = null;
        /**
         * Node named "statement-run" under the node that is current at construction; sendEmails
         * stores the practice id in it and done() removes it again.
         */
        private InteractionNode node;
        private long accountNo;
        /**
         * Resolved from the first document sent to a printer and reused once it is non-null.
         */
        private PrintService service = null;
        private PrintCallback<Account> callback;
        private String progressText;
        /**
         * Set when bulk email is off or the template lookup is cancelled. It makes the attachment
         * callback print each document straight away and makes every batch skip sendEmails.
         */
        private boolean emailsCancelled = false;

        public Worker(AccountStatementQuery query, boolean outstandingBills, boolean numberOrder, boolean hideDetailsOnCompanyAccounts, boolean showFullPatientDetails, boolean showFullBillDetails, boolean printToPDF, boolean showDiagCodes, PrintCallback<Account> callback) {
            this.email = Practice.getInstance().getEmailSettings().isBulkEmail();
            this.node = Application.getInstance().getCurrentNode().getNode("statement-run");
            this.service = null;
            this.query = query;
            this.outstandingBills = outstandingBills;
            this.numberOrder = numberOrder;
            this.hideDetailsOnCompanyAccounts = hideDetailsOnCompanyAccounts;
            this.showFullPatientDetails = showFullPatientDetails;
            this.showFullBillDetails = showFullBillDetails;
            this.printToPDF = printToPDF;
            this.showDiagCodes = showDiagCodes;
            this.callback = callback;
        }

        /**
         * Runs off the event dispatch thread. Progress runs from 1 to 20 for loading and sorting,
         * from 20 to 80 while building or emailing, and ends at 100.
         */
        @Override
        public Void doInBackground() throws Exception {
            //Setup email without blocking the EDT.
            ClientMessagingServiceHelper helper = Application.getInstance().getManager(IObjectContainer.class).resolve(ClientMessagingServiceHelper.class, "email");

            Message message = null;
            try {
                // No email can be sent without a template, so a disabled bulk-email setting is
                // handled the same way as a cancelled lookup.
                if (email) {
                    message = helper.getTemplateProvider().getTemplate(Practice.getInstance().getId(), "za.co.galdafen.view_account", "account.statement");
                } else {
                    emailsCancelled = true;
                }
            } catch (CancellationException cancellationException) {
                emailsCancelled = true;
            }

            //Process 100 accounts at a time
            Account[] accounts = loadAccounts();
            // With numberOrder the order returned by the query is kept; otherwise accounts are
            // ordered by name.
            if (!numberOrder) {
                sortAccounts(accounts);
            }
            int max = accounts.length;
            int end;
            // end is set inside the loop and becomes the next start. For 250 accounts the batches
            // are [0,100), [100,200) and [200,250); the last end of 300 exceeds max and ends the
            // loop.
            for (int start = 0; start < max; start = end) {
                end = start + 100;
                Account[] batch = Arrays.copyOfRange(accounts, start, end > max ? max : end);

                // This local shadows the Worker.callback field; the new callback forwards each
                // document to that field itself. A new one per batch means sendEmails reads only
                // this batch's attachments.
                PrintAccountAttachmentCallback callback = buildPrintAttachmentCallback(batch, start, max);
                // allBills is always false here. When emails are cancelled, each document is
                // printed from inside the callback as build produces it, so the batch is finished
                // when this returns.
                Account[] builtAccounts = build(query, batch, outstandingBills, false, hideDetailsOnCompanyAccounts, showFullPatientDetails, showFullBillDetails, showDiagCodes, callback);

                // Printing already happened in the callback, so nothing is left to do for this
                // batch.
                if (emailsCancelled)
                    continue;

                // Blocks until this batch's messages are handled, before the next batch is built.
                sendEmails(helper, message, callback, builtAccounts, start, max);
            }

            fireProgressUpdated(100, "Done");
            return null;
        }

        /**
         * Connects the batch's built accounts to the messaging helper. Contacts come from
         * AccountContactProvider, and attachments and the printing fallback come from the batch's
         * print callback. A send failure leaves get() as an ExecutionException, which ends
         * doInBackground and is shown by done().
         */
        protected void sendEmails(ClientMessagingServiceHelper helper, Message message, final PrintAccountAttachmentCallback callback, final Account[] accounts, final int start, final int max) throws InterruptedException, ExecutionException, MessagingException {
            node.put("practiceId", Practice.getInstance().getId());

            ClientMessagingServiceHelper.ClientAttachmentProvider<Account> attachmentsProvider = buildAttachmentProvider(callback);
            AccountContactProvider contactProvider = new AccountContactProvider();
            BalanceLiableHistoryProvider historyProvider = new BalanceLiableHistoryProvider();
            MessagingService.Callback messageCallback = buildMessageCallback(callback, accounts, start, max);

            helper.sendMessages(node, contactProvider, attachmentsProvider, historyProvider, "account.statement", message, messageCallback, accounts).get();
        }

        /**
         * Runs the query's SQL through CacheManager and takes column 0 of each row as the account
         * number. Progress moves from 10 towards 20: with 50 rows, row 25 gives 10 +
         * (int)(25/50*10) = 15. An empty result skips the loop and returns an empty array.
         */
        protected Account[] loadAccounts() {
            String sql = query.getSQL();
            fireProgressUpdated(1, "Loading Accounts");
            Object[][] os = CacheManager.executeQuery(sql);
            Account[] accounts = new Account[os.length];
            fireProgressUpdated(10, null);
            for (int i = 0; i < os.length; i++) {
                accounts[i] = Account.getAccount(SQLUtils.fieldToLong(os[i][0]));
                fireProgressUpdated(10 + (int) ((float) i / accounts.length * 10), null);
            }
            return accounts;
        }

        /**
         * Sorts in place with String.compareTo on getName(), which is case-sensitive.
         */
        protected void sortAccounts(Account[] accounts) {
            fireProgressUpdated(20, "Sorting Statements");
            Arrays.sort(accounts, new Comparator<Account>() {

                @Override
                public int compare(Account a1, Account a2) {
                    return a1.getName().compareTo(a2.getName());
                }
            });
        }

        /**
         * count starts at the batch offset so progress carries on across batches, and each call
         * adds one. With start 100 and max 250 the first call gives count 101 and progress 20 +
         * (int)(101/250*60) = 44.
         */
        protected PrintAccountAttachmentCallback buildPrintAttachmentCallback(final Account[] accounts, final int start, final int max) {
            return new PrintAccountAttachmentCallback() {

                int count = start;

                @Override
                public void call(Account account, String name, JasperDocument document, Throwable th) {
                    count++;
                    // super.call runs first. getAttachments() on this same object is what the
                    // email attachment provider and the failure fallback read later.
                    super.call(account, name, document, th);
                    if (Worker.this.callback != null) {
                        Worker.this.callback.call(account, name, document, th);
                    }
                    // A failure is only recorded for the summary; the rest of the batch is still
                    // built.
                    if (th != null) {
                        exceptionList.add(th);
                    }
                    // Documents are printed here only when email is off; otherwise they wait in
                    // the attachments for sendEmails. A null document means the build failed for
                    // that account.
                    if (document != null && emailsCancelled) {
                        fireProgressUpdated(20 + (int) ((float) count / max * 60), String.format("Building %s for %s (%d)", document.getDocumentName(), account.getName(), account.getNumber()));
                        List<JasperDocument> list = new ArrayList<JasperDocument>(1);
                        list.add(document);
                        sendToPrinter(list, account);
                    }
                }
            };
        }

        /**
         * Called by the messaging helper once per contact; progress is computed from count, which
         * starts at the batch offset.
         */
        protected MessagingService.Callback buildMessageCallback(final PrintAccountAttachmentCallback callback, final Account[] accounts, final int start, final int max) {
            return new MessagingService.Callback() {

                int count = start;

                @Override
                public void call(Message message, Contact contact, Outcome<UUID> id, Throwable th) {
                    // Contacts of any other type are ignored, so they are neither printed nor
                    // counted as emailed.
                    if ("account".equals(contact.getType())) {
                        Account account = Account.getAccount(contact.getKey());
                        fireProgressUpdated(20 + (int) ((float) count / max * 60), "Emailing Statement for account: " + account.getName());

                        // check outcome, on failure or error send to the printer
                        if (id.getType() != Outcome.Type.SUCCESS) {
                            // An outcome other than SUCCESS prints every built document stored for
                            // the account; an account with no stored documents prints nothing.
                            Map<String, JasperDocument> map = callback.getAttachments().get(account);
                            List<JasperDocument> list = new ArrayList<JasperDocument>();
                            if (map != null) {
                                list = new ArrayList<JasperDocument>(map.values());
                            }
                            sendToPrinter(list, account);
                        } else {
                            // email sent succesfully
                            emailedAccounts.add(account);
                        }
                    }
                }
            };
        }

        /**
         * Turns each stored document for the account into a PDF attachment named AccountStatement
         * plus the account number plus .pdf, so account 1234 gives AccountStatement1234.pdf for
         * each of its documents. An account with no entry gets an empty array.
         */
        protected static ClientMessagingServiceHelper.ClientAttachmentProvider<Account> buildAttachmentProvider(final PrintAccountAttachmentCallback callback) {
            return new ClientMessagingServiceHelper.ClientAttachmentProvider<Account>() {

                @Override
                public MimeBodyPart[] getAttachments(InteractionNode node, Account element) throws MessagingException {
                    Map<String, JasperDocument> map = callback.getAttachments().get(element);
                    List<JasperDocument> list = new ArrayList<JasperDocument>();
                    if (map != null) {
                        list = new ArrayList<JasperDocument>(map.values());
                    }
                    MimeBodyPart[] attachments = new MimeBodyPart[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        attachments[i] = new AttachmentHelper().createPdfAttachment(FILE_NAME_PFREFIX + element.getNumber() + FILE_NAME_EXT, list.get(i));
                    }
                    return attachments;
                }
            };
        }

        /**
         * Writes each document to a PDF file in test mode or when printToPDF is set, and otherwise
         * sends it to the run's print service. A PrintException is logged and the loop moves on,
         * so one failed print does not stop the run.
         */
        protected void sendToPrinter(List<JasperDocument> list, Account account) {
            for (JasperDocument document : list) {
                if (Utils.isTestMode("Statements") || printToPDF) {
                    printToFile(document, account);
                } else {
                    if (service == null) {
                        // A service is looked up only while the field is still null, so later
                        // documents reuse the first one found.
                        service = JasperDocumentPrinter.getPrintService(document, null);
                    }
                    try {
                        printStatement(service, account, document);
                    } catch (PrintException ex) {
                        LogUtils.logException(LOG, ex);
                    }
                }
            }
        }

        /**
         * Runs on the event dispatch thread after doInBackground ends. get() rethrows any failure
         * from the background work so it can be shown. The finally block builds the summary and
         * removes the node even after a failure or cancellation.
         */
        @Override
        protected void done() {
            try {
                get();
            } catch (InterruptedException ex) {
                LogUtils.logException(LOG, Level.WARNING, ex);
            } catch (ExecutionException ex) {
                Application.showThrowable(null, "Statement Run Failed", ex.getCause());
            } catch (java.util.concurrent.CancellationException ex) {
                LogUtils.logException(LOG, Level.WARNING, ex);
            } finally {
                createSummaryReport();
                Application.getInstance().getCurrentNode().remove(node);
            }
        }

        /**
         * Skipped when nothing was printed, emailed or failed. Report failures are shown to the
         * user and not thrown out of done().
         */
        protected void createSummaryReport() {
            if (printedAccounts.size() > 0 || emailedAccounts.size() > 0 || exceptionList.size() > 0) {
                try {
                    AccountStatementRunSummary report = new AccountStatementRunSummary(printedAccounts, emailedAccounts, query.getConditions(), exceptionList);
                    report.buildReport();
                    Application.getInstance().setUiStep(PrintPreviewStep.createJasperPreview(report, new SimpleTask("Statement Run Summary"), Application.getInstance().getCurrentStep()));
                } catch (Exception ex) {
                    Application.showException(null, "Statement Run failed", ex, false);
                }
            }
        }

        /**
         * SwingWorker.setProgress accepts only 0 to 100; each value passed in this class stays
         * between 1 and 100.
         */
        private void fireProgressUpdated(int value, String text) {
            setProgress(value);
            setProgressText(text);
        }

        /**
         * The field write and the event are posted as a Runnable through
         * Application.safeInvokeLater instead of running on the background thread. Listeners get
         * the old and new text under "progressText"; a null text, as loadAccounts passes, replaces
         * the previous text with null.
         */
        private void setProgressText(final String text) {
            Application.safeInvokeLater(new Runnable() {

                @Override
                public void run() {
                    String old = progressText;
                    progressText = text;
                    firePropertyChange("progressText", old, text);
                }
            });
        }

        /**
         * True only for a non-null address with at least one character left after trim().
         */
        private static boolean isValidEmailAddress(Account account) {
            return account.getEmailAddress() != null && account.getEmailAddress().trim().length() > 0;
        }

        /**
         * History and printedAccounts are updated only when printDocuments returns true, so a
         * false result leaves the account out of the summary.
         */
        private void printStatement(PrintService service, Account account, JasperDocument document) throws PrintException {
            boolean result = JasperDocumentPrinter.printDocuments(new JasperDocument[]{
                        document
                    }, service, false);

            if (result) {
                insertHistory("print", account);
                printedAccounts.add(account);
            }
        }

        /**
         * Writes the default directory's Statement<number>.pdf, such as Statement1234.pdf. It then
         * logs a "file" event and adds the account without checking any result.
         */
        private void printToFile(JasperDocument document, Account account) {
            JasperDocumentPrinter.printToFile(document, new File(getDefaultDir(), FILE_NAME + account.getNumber() + ".pdf").getAbsolutePath());

            insertHistory("file", account);
            printedAccounts.add(account);
        }

        /**
         * Logs an "account.statement" event for the account number with the given medium ("print"
         * or "file"), the balance from getBalanceLiable(false), the practice id and the current
         * user id.
         */
        private static void insertHistory(String medium, Account account) {
            EventHistory history = new ClientEventHistory();
            history.addEventHistory(CacheManager.getConnection(), medium, "account.statement", "account", account.getNumber(), null, account.getBalanceLiable(false),
                    null, Practice.getInstance().getId(), User.getCurrentUser().getUserId(), null);
        }
    }
    /**
     * Prefix for email attachment names; files written to disk use FILE_NAME instead.
     */
    private static final String FILE_NAME_PFREFIX = "AccountStatement";
    private static final String FILE_NAME_EXT = ".pdf";

    /**
     * Shows a chooser limited to directories on the main frame, starting at the cached directory.
     * It returns null when cancelled or when nothing is selected; otherwise the choice replaces
     * the cached directory that getDefaultDir returns.
     */
    private static File selectDirectory() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setCurrentDirectory(directory);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = fileChooser.showDialog(GaldaFen.getMainFrame(), "Select Directory");
        if (returnVal == JFileChooser.CANCEL_OPTION || fileChooser.getSelectedFile() == null) {
            return null;
        }
        String selectedPath = fileChooser.getSelectedFile().getAbsolutePath();
        directory = new File(selectedPath);
        return directory;
    }
    private static final String FILE_NAME = "Statement";
    /**
     * Once set, getDefaultDir returns this and stops reading the preference.
     */
    private static File directory = null;

    /**
     * Stores the path under the practice id passed through SQLUtils.valueToParam plus
     * "/TestStatements", so each practice keeps its own folder. Only the preference is written;
     * the cached directory field stays as it is.
     */
    private static void setDefaultDir(File file) {
        Preferences prefs = Preferences.userNodeForPackage(StatementRun.class);
        prefs.put(SQLUtils.valueToParam(Practice.getInstance().getId()) + "/TestStatements", file.getAbsolutePath());
    }

    /**
     * Reads the preference only while nothing is cached, falling back to the user.home system
     * property; later calls return the cached File.
     */
    private static File getDefaultDir() {
        if (directory == null) {
            Preferences prefs = Preferences.userNodeForPackage(StatementRun.class);
            String path = prefs.get(SQLUtils.valueToParam(Practice.getInstance().getId()) + "/TestStatements", System.getProperty("user.home"));
            directory = new File(path);
        }
        return directory;
    }

    /**
     * Builds and outputs one DetailedAccountStatement per account in array order, with no batching
     * and no email.
     */
    private static final class AccountWorker extends SwingWorker<Void, Void> {

        private static final String FILE_NAME = "Statement";
        private static final String PDF_FILE_TYPE = ".pdf";
        private JPanel component;
        private Account[] accounts;
        private boolean outstandingBillsOnly;
        private boolean allBills;
        private boolean hideDetailsOnCompanyAccounts;
        private boolean showFullPatientDetails;
        private boolean showFullBillDetails;
        private boolean showDiagCodes;
        private PrintCallback<Account> callback;
        private String progressText;
        /**
         * When null, statements are built and passed to the callback but nothing is printed or
         * written.
         */
        private PrintService printService = null;

        public AccountWorker(Account[] accounts, boolean outstandingBillsOnly, boolean allBills, boolean hideDetailsOnCompanyAccounts, boolean showFullPatientDetails, boolean showFullBillDetails, boolean showDiagCodes, PrintCallback<Account> callback, PrintService printService) {
            this.accounts = accounts;
            this.outstandingBillsOnly = outstandingBillsOnly;
            this.allBills = allBills;
            this.hideDetailsOnCompanyAccounts = hideDetailsOnCompanyAccounts;
            this.showFullPatientDetails = showFullPatientDetails;
            this.showFullBillDetails = showFullBillDetails;
            this.showDiagCodes = showDiagCodes;
            this.callback = callback;
            this.printService = printService;
        }

        /**
         * Unlike Worker, this writes the field on the background thread; SwingWorker itself
         * delivers property change events to listeners on the event dispatch thread.
         */
        private void setProgressText(final String text) {
            String old = progressText;
            progressText = text;
            firePropertyChange("progressText", old, text);
        }

        @Override
        public Void doInBackground() {
            fireProgressUpdated(5, "Printing Statements");
            // With 20 accounts j is 4.75, and account 10 reports 5 + (int)(47.5) = 52. An empty
            // array makes j Infinity without an error, and the loop then never runs.
            double j = 95.0 / accounts.length;
            for (int i = 0; i < accounts.length; i++) {
                // Checked before each account, so cancelling stops between statements and keeps
                // those already output.
                if (isCancelled() || Thread.currentThread().isInterrupted()) {
                    return null;
                }
                fireProgressUpdated(5 + (int) (j * i), accounts[i].getName());
                try {
                    DetailedAccountStatement document = new DetailedAccountStatement(accounts[i], outstandingBillsOnly, allBills, hideDetailsOnCompanyAccounts, showFullPatientDetails, showFullBillDetails, showDiagCodes);
                    document.buildReport();

                    // Statements with no rows are neither output nor passed to the callback.
                    if (document.getRowCount() > 0) {
                        if (printService != null) {
                            if (Utils.isTestMode("Statements")) {
                                // Test mode writes into the default directory instead of printing.
                                JasperDocumentPrinter.printToFile(document, new File(getDefaultDir(), FILE_NAME + accounts[i].getNumber() + PDF_FILE_TYPE).getPath());
                                insertHistory("file", accounts[i]);
                            } else {
                                // The print result is not checked; a "print" event is logged
                                // whenever this call returns normally.
                                JasperDocumentPrinter.printDocument(document, printService, false);
                                insertHistory("print", accounts[i]);
                            }
                        }

                        // The callback gets every non-empty statement, whether or not a print
                        // service was given.
                        if (callback != null) {
                            callback.call(accounts[i], document.getDocumentName(), document, null);
                        }
                    }
                } catch (CacheException ex) {
                    LogUtils.logException(ex);
                } catch (FileNotFoundException ex) {
                    LogUtils.logException(ex);
                } catch (JRException ex) {
                    LogUtils.logThrowable(Level.WARNING, ex);
                }
            }
            return null;
        }

        private void fireProgressUpdated(int value, String text) {
            setProgress(value);
            setProgressText(text);
        }

        static void insertHistory(String medium, Account account) {
            EventHistory history = new ClientEventHistory();
            history.addEventHistory(CacheManager.getConnection(), medium, "account.statement", "account", account.getNumber(), null, account.getBalanceLiable(false),
                    null, Practice.getInstance().getId(), User.getCurrentUser().getUserId(), null);
        }
    }

    /**
     * Query run with no callback.
     */
    public static void print(AccountStatementQuery query, boolean outstandingBills, boolean numberOrder, boolean hideDetailsOnCompanyAccounts, boolean showFullPatientDetails, boolean showFullBillDetails, boolean printToPDF, boolean showDiagCodes) {
        print(query, outstandingBills, numberOrder, hideDetailsOnCompanyAccounts, showFullPatientDetails, showFullBillDetails, printToPDF, showDiagCodes, null);
    }

    /**
     * Folder setup happens on the calling thread before the worker is created, because it may open
     * a file chooser. The worker is then passed to WorkerPane.showDialog with the current step's
     * UI.
     */
    public static void print(AccountStatementQuery query, boolean outstandingBills, boolean numberOrder, boolean hideDetailsOnCompanyAccounts, boolean showFullPatientDetails, boolean showFullBillDetails, boolean printToPDF, boolean showDiagCodes, PrintCallback<Account> callback) {
        if (printToPDF || Utils.isTestMode("Statements")) {
            setupPrintToFile();
        }

        JComponent ui = Application.getInstance().getCurrentStep().getUI();
        WorkerPane.showDialog(ui, "Printing Statements", new Worker(query, outstandingBills, numberOrder, hideDetailsOnCompanyAccounts, showFullPatientDetails, showFullBillDetails, printToPDF, showDiagCodes, callback));
    }

    /**
     * In test mode it uses <user folder>/reports/statements/<practice id>, creates it if missing
     * and saves it as the practice's preference; otherwise it asks the user for a folder.
     * Cancelling the chooser only returns from here; callers still start the run, and files then
     * go to getDefaultDir().
     */
    private static void setupPrintToFile() {
        if (Utils.isTestMode("Statements")) {
            File dir = new File(Utils.getUserFolder(Application.getInstance().getAppId()), "reports/statements/" + Long.toString(Practice.getInstance().getId()));
            dir.mkdirs();
            setDefaultDir(dir);
        } else {
            File file = selectDirectory();
            if (file == null) {
                return;
            }
            if (directory == null) {
                setDefaultDir(file);
            }
        }
    }

    /**
     * Array run with no callback.
     */
    public static void print(Account[] account, boolean outstandingBillsOnly, boolean allBills, boolean hideDetailsOnCompanyAccounts, boolean showFullPatientDetails, boolean showFullBillDetails, boolean showDiagCodes) {
        print(account, outstandingBillsOnly, allBills, hideDetailsOnCompanyAccounts, showFullPatientDetails, showFullBillDetails, showDiagCodes, null);
    }

    /**
     * Nothing runs when the array is blank or no print service is returned; test mode still needs
     * a service even though AccountWorker then writes files.
     */
    public static void print(Account[] account, boolean outstandingBillsOnly, boolean allBills, boolean hideDetailsOnCompanyAccounts, boolean showFullPatientDetails, boolean showFullBillDetails, boolean showDiagCodes, PrintCallback<Account> callback) {
        if (Utils.isTestMode("Statements")) {
            setupPrintToFile();
        }
        
        if (ValidationUtils.isNotBlank(account)) {    
            PrintService printService = getPrintService();
            if (printService != null) {
                build(account, outstandingBillsOnly, allBills, hideDetailsOnCompanyAccounts, showFullPatientDetails, showFullBillDetails, showDiagCodes, callback, printService);
            }
        }
    }

    public static PrintService getPrintService() {
        // The service is chosen for a JasperDocument titled "Detailed Account Statement" with null
        // as its second argument, so the choice can be made before any statement is built.
        return JasperDocumentPrinter.getPrintService(new JasperDocument("Detailed Account Statement", null), null);
    }

    public static void build(Account[] accounts, boolean outstandingBillsOnly, boolean allBills,
            boolean hideDetailsOnCompanyAccounts, boolean showFullPatientDetails, boolean showFullBillDetails, boolean showDiagCodes,
            PrintCallback<Account> callback, PrintService printService) {
        // The dialog title is "Printing Documents" when a service is given and "Building
        // Documents" when it is not.
        String doingWhat = (printService == null) ? "Building" : "Printing";
        JComponent ui = Application.getInstance().getCurrentStep().getUI();
        SwingWorker<Void, Void> worker = createBuildWorker(accounts, outstandingBillsOnly, allBills, hideDetailsOnCompanyAccounts, showFullPatientDetails, showFullBillDetails, showDiagCodes, callback, printService);
        WorkerPane.showDialog(ui, doingWhat + " Documents", worker);
    }

    /**
     * Returns the AccountWorker unstarted; whoever receives it must execute it.
     */
    public static SwingWorker<Void, Void> createBuildWorker(Account[] accounts, boolean outstandingBillsOnly, boolean allBills,
            boolean hideDetailsOnCompanyAccounts, boolean showFullPatientDetails, boolean showFullBillDetails, boolean showDiagCodes,
            PrintCallback<Account> callback, PrintService printService) {
        return new AccountWorker(accounts, outstandingBillsOnly, allBills, hideDetailsOnCompanyAccounts, showFullPatientDetails, showFullBillDetails, showDiagCodes, callback, printService);
    }

    /**
     * Build-only variant: documents reach the callback and nothing is printed.
     */
    public static void build(Account[] accounts, boolean outstandingBillsOnly, boolean allBills,
            boolean hideDetailsOnCompanyAccounts, boolean showFullPatientDetails, boolean showFullBillDetails, boolean showDiagCodes,
            PrintCallback<Account> callback) {
        build(accounts, outstandingBillsOnly, allBills, hideDetailsOnCompanyAccounts, showFullPatientDetails, showFullBillDetails, showDiagCodes, callback, null);
    }

    /**
     * Called by Worker for each batch on its background thread. Without a callback it does nothing
     * and returns an empty array. The result holds the built accounts in input order.
     */
    public static Account[] build(AccountStatementQuery query, Account[] accounts, boolean outstandingBillsOnly, boolean allBills,
            boolean hideDetailsOnCompanyAccounts, boolean showFullPatientDetails, boolean showFullBillDetails, boolean showDiagCodes,
            PrintCallback<Account> callback) {
        List<Account> printedAccounts = new ArrayList<Account>(accounts.length);
        if (callback != null) {
            for (Account account : accounts) {
                try {
                    DetailedAccountStatement report = new DetailedAccountStatement(account, outstandingBillsOnly, allBills, hideDetailsOnCompanyAccounts, showFullPatientDetails, showFullBillDetails, showDiagCodes);
                    // The report object is created for every account, but it is built and passed
                    // on only when there is no query or shouldPrint accepts the account.
                    if (query == null || query.shouldPrint(account)) {
                        report.buildReport();
                        callback.call(account, report.getDocumentName(), report, null);
                        printedAccounts.add(account);
                    }
                } catch (Exception ex) {
                    Application.showThrowable(null, ex.getMessage(), ex);
                    callback.call(account, "Detailed Account Statement", null, new ValidationException("Failed to build statement for account " + account.getNumber(), ex));
                }
            }
        }

        return printedAccounts.toArray(new Account[printedAccounts.size()]);
    }
}
