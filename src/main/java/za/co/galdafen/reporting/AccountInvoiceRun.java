/*
 * Prints invoices for every account an AccountStatementQuery selects, inside a progress dialog.
 * print hands a Worker to ProgressDialog. Worker.run executes the query SQL and collects each
 * printable account's outstanding bills or full bill history into one queue without duplicates. It
 * then builds an Invoice or WCAInvoice for each bill and sends it either to PDF files or to a
 * printer. The volatile ok flag is shared with interupt and checked between steps, so a cancel
 * stops the run at the next account or bill, and every printed or filed bill adds a client event
 * history row.
 */
package za.co.galdafen.reporting;

import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.print.PrintService;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.Invoice;
import za.co.galdafen.billing.ui.WCAInvoice;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

public class AccountInvoiceRun {
    private static final class Worker extends ProgressWorker {

        private AccountStatementQuery query;
        /**
         * Cleared by interupt, by a missing print service, or by a failure; run stops at its next
         * check.
         */
        private volatile boolean ok = true;
        private JPanel component;
        private File directory;
        private static final String FILE_NAME = "Inv";
        private static final String PDF_FILE_TYPE = ".pdf";
        private boolean outstanding;
        private Bill[] bills;
        private boolean printToPDF = false;

        public Worker(AccountStatementQuery query, boolean outstanding, boolean printToPDF) {
            this.query = query;
            this.outstanding = outstanding;
            this.printToPDF = printToPDF;
        }

        public String getDescription() {
            return "Invoice Run";
        }

        @Override
        public void run() {
            fireProgressUpdated(0, "Building Query");
            String sql = query.getSQL();
            if (!ok)
                return;

            try {
                fireProgressUpdated(1, "Loading Schemes & Accounts");
                // The first column of each row is read as the account id.
                Object[][] accounts = CacheManager.executeQuery(sql);
                if (!ok)
                    return;
                fireProgressUpdated(5, "Printing Statements");

                // The accounts share the first half of the 95 percent left after setup. For
                // example, 10 accounts give 4.75 each, so account 4 reports 24. With no accounts,
                // the double division gives Infinity rather than an error, and the bill loop below
                // does nothing.
                double stepSize = 95d / (accounts.length * 2);

                PrintService service = null;
                // Reset so that the directory is asked for once per run, at the first bill that is
                // filed.
                this.directory = null;
                ArrayList<Bill> queue = new ArrayList<Bill>();
                for (int i = 0; i < accounts.length; i++) {
                    if (!ok)
                        return;
                    Account acc = Account.getAccount(SQLUtils.fieldToLong(accounts[i][0]));
                    fireProgressUpdated(5 + (int) (stepSize * i), "Getting Bills ");

                    // Accounts that fail the query's checks add no bills.
                    if (query.shouldPrint(acc)) {
                        if (outstanding) {
                            for (Bill b : acc.getOutstandingBills()) {
                                if (query.shouldPrint(acc)) {
                                    // List.contains compares by equals, so a bill reached twice is
                                    // queued once.
                                    if (!queue.contains(b))
                                        queue.add(b);
                                }
                            }
                        } else {
                            Bill[] history = acc.getBillHistory(true);
                            for (int j = 0; j < history.length; j++) {
                                if (query.shouldPrint(acc)) {
                                    if (!queue.contains(history[j]))
                                        queue.add(history[j]);
                                }
                            }
                        }
                    }
                }

                bills = new Bill[queue.size()];
                queue.toArray(bills);
                // The bill phase starts where the account phase stopped and takes the rest up to
                // 100. Continuing the example, base is 52 and 8 bills give 6 each, so bill 2
                // reports 64.
                final int base = 5 + (int) (accounts.length * stepSize);
                stepSize = ((100d - base) / bills.length);

                for (int i = 0; i < bills.length && ok; i++) {
                    Option mao = bills[i].getMedicalAidOption();
                    // Bills without a medical aid option get no progress message and use the plain
                    // Invoice.
                    if (mao != null)
                        fireProgressUpdated(base + (int) (stepSize * i), "Printing " + mao.getPlan().getScheme().getName());
                    JasperDocument document = null;
                    if (mao != null && mao.isWorkmansComp()) {
                        document = new WCAInvoice(bills[i], null);
                    } else
                        document = new Invoice(bills[i], null);
                    document.buildReport();
                    // Files are written instead of printing when printToPDF is set or the
                    // Practice.TestStatements parameter begins with "true".
                    if (printToPDF || (Parameters.getString("Practice.TestStatements") != null && Parameters.getString("Practice.TestStatements").startsWith("true"))) {
                        if (directory == null) {
                            directory = getDefaultDir();
                            // The chooser starts at the saved directory. If it is cancelled, the
                            // saved or default directory is used and written back.
                            selectDirectory();
                            setDefaultDir(directory);
                        }
                        // Each file is named Inv plus the bill number plus .pdf, in the chosen
                        // directory.
                        JasperDocumentPrinter.printToFile(document, new File(directory, FILE_NAME + (bills[i].getBillNumber()) + PDF_FILE_TYPE).getPath());
                        insertHistory("file", bills[i].getAccount());
                    } else {
                        if (service == null) {
                            // The print service is fetched once, for the first printed bill, and
                            // reused. If none is returned, the run ends with ok false and nothing
                            // further is printed.
                            service = JasperDocumentPrinter.getPrintService(document, null);
                            if (service == null) {
                                ok = false;
                                return;
                            }
                        }
                        JasperDocumentPrinter.printDocument(document, service, false);
                        insertHistory("print", bills[i].getAccount());
                    }
                }
            } catch (Exception e) {
                // Any exception ends the whole run after the message; bills already printed or
                // filed keep their history rows.
                Application.showException("Invoice Run Failed", e);
                ok = false;
            }
        }

        public void interupt() {
            ok = false;
        }

        public boolean isInteruptable() {
            return true;
        }

        public JComponent getComponent() {
            if (component == null) {
                component = new JPanel();
                component.setLayout(new FlowLayout(FlowLayout.CENTER));
                component.add(new LogoLabel("pc.gif"));
                component.add(new LogoLabel("uploadarrow.gif"));
                component.add(new LogoLabel("printer.gif"));
            }
            return component;
        }

        @Override
        public int getPriority() {
            return super.getPriority();
        }

        private void selectDirectory() {

            JFileChooser chooser = new JFileChooser();
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setCurrentDirectory(directory);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int result = chooser.showDialog(GaldaFen.getMainFrame(), "Select Directory");
            if (result != JFileChooser.CANCEL_OPTION && chooser.getSelectedFile() != null) {
                String dirPath = chooser.getSelectedFile().getAbsolutePath();
                directory = new File(dirPath);
            }
        }

        private void setDefaultDir(File dir) {

            Preferences prefs = Preferences.userNodeForPackage(getClass());
            // Stored per practice, under the practice id parameter plus "/TestAccountStmt", in the
            // user preferences node for this package.
            prefs.put(SQLUtils.valueToParam(Practice.getInstance().getId()) + "/TestAccountStmt", dir.getAbsolutePath());
        }

        private File getDefaultDir() {

            Preferences prefs = Preferences.userNodeForPackage(getClass());
            // Defaults to the user's home directory; a relative saved path is resolved against the
            // application folder.
            String dirPath = prefs.get(SQLUtils.valueToParam(Practice.getInstance().getId()) + "/TestAccountStmt", System.getProperty("user.home"));
            this.directory = new File(dirPath);
            if (!directory.isAbsolute()) {
                this.directory = new File(Utils.getApplicationFolder(), dirPath);
            }
            return directory;
        }

        private static void insertHistory(String method, Account acc) {
            // Records one event per bill: the method (file or print), the account number, its
            // liable balance, and the practice and current user ids. An account with several bills
            // therefore gets several rows.
            new ClientEventHistory().addEventHistory(CacheManager.getConnection(), method, "account.invoice", "account",
                    acc.getNumber(), null, acc.getBalanceLiable(false), null,
                    Practice.getInstance().getId(), User.getCurrentUser().getUserId(), null);
        }
    }

    public static void print(AccountStatementQuery query, boolean outstanding, boolean printToPDF) {
        ProgressDialog pd = new ProgressDialog(new Worker(query, outstanding, printToPDF));
        pd.doWork();
    }   
}
