/*
 * Prints and emails the documents that follow a finished bill: an invoice (a WCAInvoice for
 * workman's compensation options), a detailed account statement, and acute and chronic scripts.
 * printDocuments either runs unattended from practice settings or follows the choices made in the
 * WhichDocumentsDialog. That dialog is created only by showPrintDocumentDialog, so that method
 * must run first whenever prompting is on. Each printed document is built with
 * JasperDocumentBuilder and then sent through JasperDocumentPrinter. The patient allergies
 * provider comes from a plugin and is kept in a field once loaded.
 */
package za.co.galdafen.billing.ui;

import java.util.Date;

import javax.print.PrintException;
import javax.print.PrintService;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.DetailedAccountStatement;
import za.co.galdafen.account.ui.StatementOptionsChooser;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.PatientScript;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.messaging.ui.SendSimpleMessageWorker;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.progress.WorkerPane;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.ui.PatientAllergies;
import za.co.galdafen.patient.ui.ScriptDocument;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class BillPrinting {
    private Bill bill;
    /**
     * Read once from the singleton at construction, so every later settings check in this object
     * uses the same Practice.
     */
    private Practice practice = Practice.getInstance();
    /**
     * Assigned only by showPrintDocumentDialog; printDocuments reads it in its prompted branch,
     * which uses the same two practice flags that decide whether the dialog is shown.
     */
    private WhichDocumentsDialog dialog;
    /**
     * Stays null if no plugin class could be loaded, in which case every script print tries the
     * plugin lookup again.
     */
    private PatientAllergies patientAllergies;

    public BillPrinting(Bill bill) {
        this.bill = bill;
    }

    public void showPrintDocumentDialog() {
        // The dialog appears only when printing is prompted and invoice printing is enabled; with
        // printing unprompted, printDocuments needs no dialog.
        if (!practice.isStartPrintingWithoutPrompt() && practice.isPrintInvoices()) {
            dialog = new WhichDocumentsDialog(null);
            dialog.setVisible(true);

        }
    }

    /**
     * Before any document is built, the primary diagnosis and the first three secondary diagnoses
     * each get the dagger/asterisk postfix for their position (primary uses index 0, secondary
     * 0..2 use 1..3) and are written back onto the bill.
     */
    public void printDocuments(MedicalAidClaim claim) {
        Diagnosis diagnosis = bill.getPrimaryDiagnosis();
        if (diagnosis != null) {
            diagnosis.setPostFix(bill.getDaggerAsterisk(0));
            bill.setPrimaryDiagnosis(diagnosis);
        }
        diagnosis = bill.getSecondaryDiagnosis(0);
        if (diagnosis != null) {
            diagnosis.setPostFix(bill.getDaggerAsterisk(1));
            bill.setSecondaryDiagnosis(diagnosis, 0);
        }
        diagnosis = bill.getSecondaryDiagnosis(1);
        if (diagnosis != null) {
            diagnosis.setPostFix(bill.getDaggerAsterisk(2));
            bill.setSecondaryDiagnosis(diagnosis, 1);
        }
        diagnosis = bill.getSecondaryDiagnosis(2);
        if (diagnosis != null) {
            diagnosis.setPostFix(bill.getDaggerAsterisk(3));
            bill.setSecondaryDiagnosis(diagnosis, 2);
        }
        String printerName;

        // Unattended branch: copy counts come from practice settings and a count of zero or less
        // skips that document. A null printer name makes the invoice and statement fall back to
        // the printer chosen for that document, and they print non-interactively.
        if (practice.isStartPrintingWithoutPrompt()) {
            int invoiceCopies = SQLUtils.fieldToInt(practice.getInvoiceCopies());
            if (invoiceCopies > 0) {
                printInvoice(claim, null, invoiceCopies, false);
            }

            int statementCopies = SQLUtils.fieldToInt(practice.getStatementCopies());
            // The diagnosis-codes setting defaults to true when the practice has not stored it.
            boolean showDiagCodes = practice.getSettings().getBoolean("statement.showDiagCodes", true);
            if (statementCopies > 0) {
                printStatement(null, statementCopies, false,
                        practice.isOutstandingBillsOnly(),
                        practice.isAllBills(),
                        practice.isShowFullPatientDetails(),
                        practice.isShowFullBillDetail(),
                        showDiagCodes);
            }

            if (practice.isPrintScript()) {
                // The script printer name here is the literal "Use Default", which is handed
                // straight to getPrintService.
                printScript("Use Default");
            }

            if (practice.isEmailInvoice()) {
                emailInvoice(claim);
            }
        } else if (practice.isPrintInvoices()) {

            // Prompted branch: the invoice and the statement share the one printer name from the
            // dialog and print interactively. Scripts get a null printer name.
            if (dialog.printInvoice()) {
                printerName = dialog.getPrinterName();
                printInvoice(claim, printerName, dialog.getInvoiceCopies(), true);
            }

            if (dialog.printStatement()) {
                // Statement options are asked for on each print; cancelling this chooser skips
                // only the statement and leaves the script and email steps to run.
                StatementOptionsChooser chooser = new StatementOptionsChooser(null);
                chooser.setVisible(true);
                if (!chooser.isCancelled()) {
                    printerName = dialog.getPrinterName();
                    printStatement(printerName, dialog.getStatementCopies(), true,
                            chooser.isOutstandingBillsOnly(),
                            chooser.isAllBills(),
                            chooser.isShowFullPatientDetails(),
                            chooser.isShowFullBillDetail(),
                            chooser.isShowDiagnosisCodes());
                }
            }
            if (dialog.printScript()) {
                printScript(null);
            }

            if (dialog.emailInvoice()) {
                emailInvoice(claim);
            }
        }
    }

    /**
     * Chooses the document type the same way printInvoice does. The bill is placed in a temporary
     * "bill-details" interaction node for the email worker. The node is removed after the try
     * block, so it is removed even when resolving or sending throws.
     */
    private void emailInvoice(MedicalAidClaim claim) {
        JasperDocument document;
        if (bill.getMedicalAidOption().isWorkmansComp()) {
            document = new WCAInvoice(bill, claim);
        } else {
            document = new Invoice(bill, claim);
        }
        InteractionNode node = Application.getInstance().getCurrentNode().getNode("bill-details");
        node.put("bill", bill);
        try {
            // Resolves the messaging helper registered under "email". Any failure while sending is
            // shown to the user and not rethrown.
            ClientMessagingServiceHelper helper = Application.getInstance().getManager(IObjectContainer.class).resolve(ClientMessagingServiceHelper.class, "email");
            SendSimpleMessageWorker worker = helper.createSendMessageWorker(
                    node,
                    "account.invoice",
                    helper.createAttachmentProviderForDocuments(document),
                    bill.getAccount(),
                    null
            );
            WorkerPane.showDialog(Application.getInstance().getCurrentStep().getUI(), "Processing email", worker);
        } catch (Exception e) {
            Application.showException(e);
        }
        Application.getInstance().getCurrentNode().remove(node);
    }

    /**
     * One PatientScript header (today's date, the bill's doctor, no repeats, empty requirements,
     * plugin allergies) serves both scripts. Each script prints only when its item and script are
     * present. Both use the primary diagnosis code. A PrintException is logged, and it does not
     * stop the other script from printing.
     */
    private void printScript(String printerName) {
        PatientScript patientScript = new PatientScript();
        patientScript.setScriptDate(new Date());
        patientScript.setDoctor(bill.getDoctor());
        patientScript.setRepeats(0);
        patientScript.setAllergies(getDefaultAllergies());
        patientScript.setRequirements("");

        if (bill.getAcuteScriptItem() != null && bill.getAcuteScriptItem().getScript() != null) {
            ScriptDocument acuteScript = new ScriptDocument(bill.getAcuteScriptItem().getScript(), bill.getPatient(), patientScript, false, bill.getPrimaryDiagnosis().getFullCode());
            PrintService printService = JasperDocumentPrinter.getPrintService(acuteScript, printerName);
            new JasperDocumentBuilder(acuteScript).buildDocument();
            try {
                JasperDocumentPrinter.printDocument(acuteScript, printService);
            } catch (PrintException e1) {
                LogUtils.logException(e1);
            }
        }
        if (bill.getChronicScriptItem() != null && bill.getChronicScriptItem().getScript() != null) {
            ScriptDocument chronicScript = new ScriptDocument(bill.getChronicScriptItem().getScript(), bill.getPatient(), patientScript, false, bill.getPrimaryDiagnosis().getFullCode());
            PrintService printService = JasperDocumentPrinter.getPrintService(chronicScript, printerName);
            new JasperDocumentBuilder(chronicScript).buildDocument();
            try {
                JasperDocumentPrinter.printDocument(chronicScript, printService);
            } catch (PrintException e1) {
                LogUtils.logException(e1);
            }
        }
    }

    /**
     * Gives an empty string when no allergies plugin could be loaded.
     */
    private String getDefaultAllergies() {
        if (patientAllergies == null) {
            loadPatientAllergies();
        }
        if (patientAllergies != null) {
            return patientAllergies.getAllergiesString(bill.getPatient());
        }
        return "";
    }

    /**
     * Walks the extensions connected to the core plugin's "patientAllergies" point. The first
     * extension whose "class" parameter loads and instantiates becomes the provider, and the
     * method returns at once. An instantiation failure is shown to the user and the loop moves on
     * to the next extension. Failures of the registry lookup itself are only logged.
     */
    private void loadPatientAllergies() {
        PluginManager pluginManager = GaldaFen.getInstance().getPluginManager();
        try {
            for (Extension ext : pluginManager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "patientAllergies").getConnectedExtensions()) {
                Extension.Parameter clazz = ext.getParameter("class");
                if (clazz != null) {
                    PluginClassLoader pluginClassLoader = pluginManager.getPluginClassLoader(ext.getDeclaringPluginDescriptor());
                    try {
                        patientAllergies = (PatientAllergies) pluginClassLoader.loadClass(clazz.valueAsString()).newInstance();
                        return;
                    } catch (Exception e) {
                        Application.showException(e);
                    }
                }
            }

        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    /**
     * A null printer name falls back to the statement's own printer. The document is built, given
     * its copy count and printed. A "print" event for "account.statement" is then recorded with
     * the account number, the liable balance, the practice and the current user. Only
     * CacheException is caught, and it is logged.
     */
    private void printStatement(String printerName, int copies, boolean interactive, boolean outstandingBillsOnly, boolean allBills, boolean showFullPatientDetails, boolean showFullBillDetail, boolean showDiagCodes) {
        try {
            Account account = bill.getAccount();

            DetailedAccountStatement statement = new DetailedAccountStatement(account, outstandingBillsOnly, allBills, false, showFullPatientDetails, showFullBillDetail, showDiagCodes);

            if (printerName == null) {
                printerName = JasperDocumentPrinter.getPrinterName(statement);
            }
            new JasperDocumentBuilder(statement).buildDocument();
            PrintService printService = JasperDocumentPrinter.getPrintService(statement, printerName);
            statement.setCopies(copies);
            JasperDocumentPrinter.printDocument(statement, printService, interactive);

            EventHistory eventHistory = new ClientEventHistory();
            eventHistory.addEventHistory(
                    CacheManager.getConnection(), "print", "account.statement", "account",
                    account.getNumber(), null, account.getBalanceLiable(false), null,
                    Practice.getInstance().getId(), User.getCurrentUser().getUserId(), null);

        } catch (CacheException e) {
            LogUtils.logException(e);
        }
    }

    /**
     * The two branches differ only in the document class. In both, the copy count is set and a
     * null printer name is resolved before building and printing.
     */
    private void printInvoice(MedicalAidClaim claim, String printerName, int copies, boolean interactive) {
        if (bill.getMedicalAidOption().isWorkmansComp()) {
            final WCAInvoice wcaInvoice = new WCAInvoice(bill, claim);
            wcaInvoice.setCopies(copies);
            if (printerName == null) {
                printerName = JasperDocumentPrinter.getPrinterName(wcaInvoice);
            }
            PrintService printService = JasperDocumentPrinter.getPrintService(wcaInvoice, printerName);
            new JasperDocumentBuilder(wcaInvoice).buildDocument();
            JasperDocumentPrinter.printDocument(wcaInvoice, printService, interactive);
        } else {
            final Invoice invoice = new Invoice(bill, claim);
            invoice.setCopies(copies);
            if (printerName == null) {
                printerName = JasperDocumentPrinter.getPrinterName(invoice);
            }
            PrintService printService = JasperDocumentPrinter.getPrintService(invoice, printerName);
            new JasperDocumentBuilder(invoice).buildDocument();
            JasperDocumentPrinter.printDocument(invoice, printService, interactive);
        }
    }

    /**
     * For bill number 1234 this gives "Invoice #1234".
     */
    private String getDefaultSubject() {
        return "Invoice #" + bill.getBillNumber();
    }
}
