/*
 * Prints a payment receipt slip behind a wait dialog, and for a credit card payment also two card
 * authorisation slips. printLabels wraps the payment data in a Worker and hands it to
 * WaitDialog.doWork. The Worker's run prepares each line document the same way: it sets the data
 * source and label definition, calls createLines, and then sends the document to
 * LineDocumentPrinter. Each print has its own exception handling, so a cancelled or failed print
 * is reported to the user and the prints after it still go ahead.
 */
package za.co.galdafen.payments.ui;

import java.awt.FlowLayout;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.print.PrintException;
import javax.swing.JComponent;
import javax.swing.JPanel;

import za.co.galdafen.account.Account;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.printing.PrintCancelledException;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.printing.LineDocumentPrinter;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.WaitDialog;

public class SlipPrinter {

    /**
     * tendered and change are passed unchanged into the receipt data source. transactions feed
     * both the receipt document and its data source.
     */
    public static void printLabels(Account theAccount, Receipt theReceipt, List<? extends Transaction> transactions,
                                   PaymentContent theCCClaim, double tendered, double change) {
        WaitDialog.Worker worker = new Worker(theAccount, theReceipt, transactions, theCCClaim, tendered, change);
        WaitDialog dialog = new WaitDialog(worker);
        dialog.doWork();
    }

    /**
     * Holds the payment data for one printing run, which WaitDialog drives through getDescription,
     * getComponent and run.
     */
    private static final class Worker extends WaitDialog.Worker {
        private Account       account;
        private Receipt       receipt;
        private JPanel        component;
        private PaymentContent ccClaim;
        private List<? extends Transaction> transactions;
        private double tendered;
        private double change;

        private Worker(Account theAccount, Receipt theReceipt, List<? extends Transaction> transactions,
                       PaymentContent theCCClaim, double tendered, double change) {
            account = theAccount;
            receipt = theReceipt;
            this.transactions = transactions;
            ccClaim = theCCClaim;
            this.tendered = tendered;
            this.change = change;
        }

        public String getDescription() {
            return "Printing Receipt";
        }

        /**
         * The panel is built on the first call and reused afterwards, so repeated calls return the
         * same component.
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
            SlipReceiptLineDocument lDoc = new SlipReceiptLineDocument(transactions);
            // The copy count is read from the user preferences node LinePrinters, under the key
            // formed from the document name plus .copies. When no value is stored, 2 copies are
            // printed.
            lDoc.setCopies(Preferences.userNodeForPackage(GaldaFen.class).node("LinePrinters")
                                   .getInt(lDoc.getDocumentName() + ".copies", 2));
            lDoc.setLabelDataSource(new SlipReceiptDataSource(account, receipt, transactions, ccClaim, tendered, change));
            lDoc.setLabelDefinition(new LineDocumentDefinition("SlipReceiptLabel", 60, 20, 3, 1));
            // createLines runs only after the data source and definition are set, the same order
            // used for the two card documents below.
            lDoc.createLines();
            try {
                LineDocumentPrinter.printDocument(lDoc, true);
            } catch (PrintCancelledException e) {
                GaldaFen.showInformation(e.getMessage(), "Print Cancelled");
            } catch (PrintException e) {
                GaldaFen.showException(e);
            } catch (IOException e) {
                GaldaFen.showException(e);
            }

            // Card slips print only for a claim with a positive amount; a null claim or a zero
            // amount ends the run after the receipt.
            if (ccClaim != null && ccClaim.getAmount() > 0.0) {
                // print carbon
                SlipReceiptCCPaymentLineDocument ccDoc = new SlipReceiptCCPaymentLineDocument();
                ccDoc.setLabelDataSource(new SlipReceiptCCPaymentDataSource(account, receipt, ccClaim));
                ccDoc.setLabelDefinition(new LineDocumentDefinition("SlipReceiptCCPaymentLabel", 60, 20, 1, 1));
                ccDoc.createLines();
                try {
                    LineDocumentPrinter.printDocument(ccDoc);
                } catch (PrintCancelledException e) {
                    GaldaFen.showInformation(e.getMessage(), "Print Cancelled");
                } catch (PrintException e) {
                    GaldaFen.showException(e);
                } catch (IOException e) {
                    GaldaFen.showException(e);
                }

                // print carbon copy
                SlipReceiptCCPaymentCopyLineDocument ccCopyDoc = new SlipReceiptCCPaymentCopyLineDocument();
                ccCopyDoc.setLabelDataSource(new SlipReceiptCCPaymentCopyDataSource(account, receipt, ccClaim));
                // createLines for this document builds and installs its own definition, so the
                // printed layout comes from that method rather than from the definition set here.
                ccCopyDoc.setLabelDefinition(new LineDocumentDefinition("SlipReceiptCCPaymentCopyLabel", 60, 20, 1, 1));
                ccCopyDoc.createLines();
                try {
                    LineDocumentPrinter.printDocument(ccCopyDoc);
                } catch (PrintCancelledException e) {
                    GaldaFen.showInformation(e.getMessage(), "Print Cancelled");
                } catch (PrintException e) {
                    GaldaFen.showException(e);
                } catch (IOException e) {
                    GaldaFen.showException(e);
                }


            }
        }

        /**
         * Reports this work as not interruptible to WaitDialog.
         */
        public boolean isInteruptable() {
            return false;
        }
    }
}
