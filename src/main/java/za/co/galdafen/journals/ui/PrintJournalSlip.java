/*
 * Prints a journal slip for one transaction, either on a background SwingWorker or inside a modal
 * wait dialog, depending on a practice setting read in printLabels. Both paths build the same
 * JournalSlipLineDocument in the same order: copy count from user preferences, a data source built
 * from the account, transaction and bill, a fixed "JournalSlip" layout definition, then
 * createLines before printing. The dialog path reports each failure through GaldaFen dialogs as it
 * happens. The background path stores a message on the worker thread and shows it from done() only
 * when printing did not complete.
 */
package za.co.galdafen.journals.ui;

import java.awt.FlowLayout;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.print.PrintException;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.printing.PrintCancelledException;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.LineDocumentPrinter;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.WaitDialog;

public class PrintJournalSlip {
    /**
     * Foreground job run by WaitDialog; it is static so the static printLabels can create it
     * without an enclosing instance.
     */
    private static final class Worker extends WaitDialog.Worker {
        private Account account;
        private Transaction transaction;
        private Bill bill;

        private JPanel component;

        private Worker(Account account, Transaction transaction, Bill bill) {
            this.account = account;
            this.transaction = transaction;
            this.bill = bill;
        }

        public String getDescription() {
            return "Printing Journal Slip";
        }

        /**
         * Builds the three-logo panel on the first call and returns that same panel on every later
         * call.
         */
        public JComponent getComponent() {
            if (component == null) {
                component = new JPanel();
                component.setLayout(new FlowLayout(FlowLayout.CENTER));
                component.add(new LogoLabel("pc.gif"));
                component.add(new LogoLabel("uploadarrow.gif"));
                component.add(new LogoLabel("buildreport.gif"));
            }
            return component;
        }

        public void run() {
            JournalSlipLineDocument document = new JournalSlipLineDocument(
                    transaction);
            // The copy count is read per document name from the "LinePrinters" node under the user
            // preferences node for GaldaFen's package, using the key name plus ".copies" and
            // defaulting to 1 when no key is stored.
            document.setCopies(Preferences.userNodeForPackage(GaldaFen.class)
                    .node("LinePrinters").getInt(
                            document.getDocumentName() + ".copies", 1));
            document.setLabelDataSource(new JournalSlipDataSource(account,
                    transaction, bill));
            document.setLabelDefinition(new LineDocumentDefinition(
                    "JournalSlip", 60, 20, 3, 1));
            // createLines runs only after the data source and label definition are set, and
            // PrintingTask keeps the same order.
            document.createLines();
            try {
                LineDocumentPrinter.printDocument(document, true);
            } catch (PrintCancelledException e) {
                // Cancellation is shown as an information message, while print and I/O failures go
                // to the exception dialog.
                GaldaFen.showInformation(e.getMessage(), "Print Cancelled");
            } catch (PrintException e) {
                GaldaFen.showException(e);
            } catch (IOException e) {
                GaldaFen.showException(e);
            }
        }

        public boolean isInteruptable() {
            return false;
        }
    }

    /**
     * A non-static inner class, so printLabels creates a throwaway PrintJournalSlip to construct
     * it. complete and message are volatile because doInBackground writes them on a worker thread
     * and done() reads them on the event thread.
     */
    private class PrintingTask extends SwingWorker<Object, Object> {
        private volatile boolean complete = false;

        private volatile String message;

        private Account account;
        private Transaction transaction;
        private Bill bill;

        public PrintingTask(Account account, Transaction transaction, Bill bill) {
            this.account = account;
            this.transaction = transaction;
            this.bill = bill;
        }

        @Override
        protected Object doInBackground() {
            try {
                JournalSlipLineDocument document = new JournalSlipLineDocument(
                        transaction);
                document.setCopies(Preferences.userNodeForPackage(GaldaFen.class)
                        .node("LinePrinters").getInt(
                                document.getDocumentName() + ".copies", 1));
                document.setLabelDataSource(new JournalSlipDataSource(account,
                        transaction, bill));
                document.setLabelDefinition(new LineDocumentDefinition(
                        "JournalSlip", 60, 20, 3, 1));
                document.createLines();
                // Only a true result from printDocument sets complete; a false result stores
                // "Printing canceled", and every caught exception leaves complete false with its
                // own message.
                complete = LineDocumentPrinter.printDocument(document, false);
                message = "Printing "
                        + (complete ? "complete" : "canceled");
            } catch (SecurityException e) {
                // we don't have enough privileges to set up the printers
                message = "Sorry, cannot access the printer due to security reasons";
            } catch (PrintCancelledException e) {
                message = "Printing canceled";
            } catch (PrintException e) {
                message = e.getMessage();
            } catch (IOException e) {
                message = e.getMessage();
            }
            return null;
        }

        @Override
        protected void done() {
            // Nothing is shown after a successful print. message is still null only when
            // doInBackground ended before any assignment, for example through an exception it does
            // not catch, so a generic text is used instead.
            if (!complete) {
                if (message == null) {
                    message = "failed to print";
                }
                Application.showMessage(message, "Background Print", 0);
            }
        }
    }

    /**
     * Chooses the path on each call from the practice's background label printing flag;
     * SwingWorker.execute returns immediately, so on that path the caller continues before the
     * slip is printed.
     */
    public static void printLabels(Account account, Transaction transaction, Bill bill) {
        if (Practice.getInstance().isBackgroundLabelPrinting()) {
            new PrintJournalSlip().new PrintingTask(account, transaction, bill).execute();
        } else {
            new WaitDialog(new Worker(account, transaction, bill)).doWork();
        }
    }
}
