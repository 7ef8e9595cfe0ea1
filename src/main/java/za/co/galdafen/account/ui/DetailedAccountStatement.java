/*
 * Builds the parameter map and message text for a Jasper statement report of one account, then
 * supplies its rows from a DetailedStatementDataSource. The constructor gathers practice and
 * account details and splits the overdue balance into four age buckets. It then picks a practice
 * or account message by the oldest bucket that holds money, converts plain text to RTF, fills in
 * variables and trims trailing whitespace. The RTF helpers share the rawMessageText field:
 * hasLength sets it and removePadding reads it, so hasLength must run on the formatted text just
 * before removePadding. buildReport creates and builds the data source on its first call and
 * reuses it afterwards.
 */
package za.co.galdafen.account.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.common.Address;
import za.co.galdafen.common.BankDetails;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.oaf.variables.VariablesManager;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class DetailedAccountStatement extends JasperDocument {

    public static final String DOCUMENT_NAME = "Detailed Account Statement";
    private Account         account;
    private boolean         outstandingOnly;
    private boolean         allBills;
    private boolean         hideDetailsOnCompanyAccounts;
    private boolean         showFullBillDetails;
    private VariablesManager variableManager;
    /**
     * Visible text of the document most recently read by hasLength; removePadding measures its
     * length, so its value depends on whichever hasLength call ran last.
     */
    private String          rawMessageText;
    private boolean         showDiagCodes;
    /**
     * Set true when detailed is false, or when details are hidden on company accounts and the
     * first member's option is a company option; passed to the data source in buildReport.
     */
    boolean                 isSummary;

    public DetailedAccountStatement(Account account, boolean outstandingOnly, boolean allBills,
        boolean hideDetailsOnCompanyAccounts, boolean detailed, boolean showFullBillDetails, boolean showDiagCodes) throws CacheException {
        super(DOCUMENT_NAME, "reports/DetailedStatement.jasper");            //$NON-NLS-1$
        this.account = account;
        this.outstandingOnly = outstandingOnly;
        this.allBills = allBills;
        this.hideDetailsOnCompanyAccounts = hideDetailsOnCompanyAccounts;
        this.showFullBillDetails = showFullBillDetails;
        this.showDiagCodes = showDiagCodes;
        variableManager = GaldaFen.getInstance().getManager(VariablesManager.class);
        // A temporary child node named statement carries the account, so formatMessage can resolve
        // account variables through it; it is removed again at the end of the constructor.
        InteractionNode messageNode = Application.getInstance().getCurrentNode().getNode("statement");
        messageNode.put("account", account);

        // Only the first member's medical aid option decides whether a company account is
        // summarised; members must be non-blank before index 0 is read.
        if (hideDetailsOnCompanyAccounts && account.getMembers() != null) {
            Patient[] members = account.getMembers();
            if (ValidationUtils.isNotBlank(members) && members[0].getMedicalAidMembership() != null && members[0].getMedicalAidMembership().getOption() != null && members[0].getMedicalAidMembership().getOption().isCompany()) {
                isSummary = true;
            }
        }

        if (!detailed) {
            isSummary = true;
        }

        // Fill in the required report parameters from the Practice record and the supplied Account
        parms = new HashMap<String, Object>(20);
        Practice practice = Practice.getInstance();
        parms.put("practiceNo", practice.getNumber());   //$NON-NLS-1$
        parms.put("practiceName", practice.getName());  //$NON-NLS-1$
        Address pracAddress = practice.getAddress();
        parms.put("practiceAddr1", pracAddress.getLine1()); //$NON-NLS-1$
        parms.put("practiceAddr2", pracAddress.getLine2()); //$NON-NLS-1$
        parms.put("practiceCity", pracAddress.getCity());  //$NON-NLS-1$
        parms.put("practicePCode", pracAddress.getPostCode());  //$NON-NLS-1$
        parms.put("practiceVatReg", practice.getVatNumber()); //$NON-NLS-1$
        parms.put("practiceEmail", practice.getEmail()); //$NON-NLS-1$
        parms.put("practiceTel", practice.getTelNumber()); //$NON-NLS-1$
        parms.put("practiceWebsite", practice.getWebsite()); //$NON-NLS-1$
        parms.put("adminTel", practice.getAdminTelNumber()); //$NON-NLS-1$
        parms.put("practiceFax", practice.getFax()); //$NON-NLS-1$
        parms.put("showDiagCodes", showDiagCodes); //$NON-NLS-1$
        parms.put("account", account);
        String accStr = ""; //$NON-NLS-1$
        // A null practice prefix yields the bare account number, so prefix null and number 123
        // give accountNumber "123".
        if (practice.getPrefix() != null) {
            accStr = practice.getPrefix();
        }
        parms.put("accountNumber", accStr + account.getNumber()); //$NON-NLS-1$
        Address accAddress = account.getAddress();
        parms.put("accAddr1", accAddress.getLine1()); //$NON-NLS-1$
        parms.put("accAddr2", accAddress.getLine2()); //$NON-NLS-1$
        parms.put("accCity", accAddress.getCity()); //$NON-NLS-1$
        parms.put("accPCode", accAddress.getPostCode()); //$NON-NLS-1$
        parms.put("accTel", account.getTelNumber()); //$NON-NLS-1$
        parms.put("accCell", account.getCellNumber()); //$NON-NLS-1$
        parms.put("accFax", account.getFaxNumber()); //$NON-NLS-1$
        parms.put("accEmail", account.getEmailAddress()); //$NON-NLS-1$
        parms.put("accFileRef", account.getFilingReference()); //$NON-NLS-1$
        parms.put("accVatNo", account.getVatRegNo()); //$NON-NLS-1$

        parms.put("accountURL", "accounts?action=view,accountid=" + account.getNumber());
        parms.put("accountURLToolTip", "<HTML>Click to view <b>Account</b></HTML>");

        // Ageing boundaries count back from tomorrow: d30 is tomorrow minus 30 days, d60 tomorrow
        // minus 60 and d90 tomorrow minus 90.
        Calendar tempDate = Calendar.getInstance();
        Date tomorrow = Utils.getTomorrowsDate();
        tempDate.setTime(tomorrow);
        tempDate.add(Calendar.DAY_OF_YEAR, -30);
        Date d30 = tempDate.getTime();
        tempDate.add(Calendar.DAY_OF_YEAR, -30);
        Date d60 = tempDate.getTime();
        tempDate.add(Calendar.DAY_OF_YEAR, -30);
        Date d90 = tempDate.getTime();

        // c moves the same calendar to 1 February 1900 while keeping its time of day, giving an
        // early lower bound so the last bucket takes everything older than d90.
        tempDate.set(Calendar.YEAR, 1900);
        tempDate.set(Calendar.MONTH, Calendar.FEBRUARY);
        tempDate.set(Calendar.DAY_OF_MONTH, 1);
        Date c = tempDate.getTime();

        // Each bucket is the rounded overdue balance between two adjacent boundaries: dueCurrent
        // spans d30 to tomorrow, due30 spans d60 to d30, due60 spans d90 to d60, and due90 spans c
        // to d90.
        double d1 = Utils.roundDecimalValue((account.getOverdueBalanceForPeriod(d30, tomorrow)).amount);
        double d2 = Utils.roundDecimalValue((account.getOverdueBalanceForPeriod(d60, d30)).amount);
        double d3 = Utils.roundDecimalValue((account.getOverdueBalanceForPeriod(d90, d60)).amount);
        double d4 = Utils.roundDecimalValue((account.getOverdueBalanceForPeriod(c, d90)).amount);

        parms.put("dueCurrent", d1);
        parms.put("due30", d2);
        parms.put("due60", d3);
        parms.put("due90", d4);

        parms.put("onClaim", Utils.roundDecimalValue(account.getBalanceOnClaim(true)));

        // Build up the correct message into the design message variable
        String accountNotes = account.getStatementNotes();

        // Practice-specific message keys are prefixed with the practice id as text; each lookup
        // falls back to the unprefixed key when the prefixed message is null or blank.
        String accId = SQLUtils.fieldToString(Practice.getInstance().getId());

        String message00 = Practice.getInstance().getMessage(accId + "Statements.00Days");
        if (message00 == null || message00.trim().length() < 1)
            message00 = Practice.getInstance().getMessage("Statements.00Days");

        String message30 = Practice.getInstance().getMessage(accId + "Statements.30Days");
        if (message30 == null || message30.trim().length() < 1)
            message30 = Practice.getInstance().getMessage("Statements.30Days");

        String message60 = Practice.getInstance().getMessage(accId + "Statements.60Days");
        if (message60 == null || message60.trim().length() < 1)
            message60 = Practice.getInstance().getMessage("Statements.60Days");

        String message90 = Practice.getInstance().getMessage(accId + "Statements.90Days");
        if (message90 == null || message90.trim().length() < 1)
            message90 = Practice.getInstance().getMessage("Statements.90Days");

        // check if there is text in the rtf accounts notes
        boolean accountNotesHasVisibleText = false;
        // Notes count as visible only if their parsed RTF text is non-blank, so an RTF wrapper
        // with no words does not override the practice messages; a read failure is logged and
        // leaves the flag false.
        if (accountNotes != null) {
            RTFEditorKit rtfEditorKit = new RTFEditorKit();
            Document document = rtfEditorKit.createDefaultDocument();

            try {
                rtfEditorKit.read(new ByteArrayInputStream(accountNotes.getBytes()), document, 0);
                String inf = document.getText(0, document.getLength());
                if (inf.trim().length() > 0)
                    accountNotesHasVisibleText = true;
            }
            catch (IOException e) {
                LogUtils.logException(e);
            }
            catch (BadLocationException e) {
                LogUtils.logException(e);
            }
        }

        // First check if account notes have priority
        if (Practice.getInstance().isOverrideStetementNotes() && accountNotesHasVisibleText) {
            // With the override setting on and visible notes, the notes replace every ageing
            // message whatever the balances are.
            setMessage(messageNode, accountNotes);
        }
        // Basically we are going to pick the highest level that is above zero and non null but add account notes if there
        // is something in there
        else {
            // A blank message inherits from the next younger bucket, so if only the 00Days message
            // is set, an account with a due90 balance still gets that text; hasLength counts a
            // document of one character or fewer as blank.
            if (message30 == null || !hasLength(message30))
                message30 = message00;
            if (message60 == null || !hasLength(message60))
                message60 = message30;
            if (message90 == null || !hasLength(message90))
                message90 = message60;

            // The oldest bucket with a positive balance and a message wins. For example, with
            // due90 and due60 at 0, due30 at 50 and a 30-day message, message30 is chosen even if
            // dueCurrent is also positive. Non-blank account notes are placed before the chosen
            // message.
            if (d4 > 0 && message90 != null && hasLength(message90)) {
                if (accountNotes != null && accountNotes.trim().length() > 0)
                    message90 = combineRtfStrings(accountNotes, message90);
                setMessage(messageNode, message90);
            }
            else if (d3 > 0 && message60 != null && hasLength(message60)) {
                if (accountNotes != null && accountNotes.trim().length() > 0)
                    message60 = combineRtfStrings(accountNotes, message60);
                setMessage(messageNode, message60);
            }
            else if (d2 > 0 && message30 != null && hasLength(message30)) {
                if (accountNotes != null && accountNotes.trim().length() > 0)
                    message30 = combineRtfStrings(accountNotes, message30);
                setMessage(messageNode, message30);
            }
            else if (d1 > 0 && message00 != null && hasLength(message00)) {
                if (accountNotes != null && accountNotes.trim().length() > 0)
                    message00 = combineRtfStrings(accountNotes, message00);
                setMessage(messageNode, message00);
            }
            else {

                // With no positive bucket that has a message, only the notes are shown; without
                // notes the messages parameter is never put.
                if (accountNotes != null && accountNotes.trim().length() > 0)
                    setMessage(messageNode, accountNotes);
            }
        }

        parms.put("date", new Date()); //$NON-NLS-1$

        BankDetails bankDetails = practice.getBankDetails();
        // An empty BankDetails is passed to the report as null.
        parms.put("bankDetails", bankDetails == null || bankDetails.isEmpty() ? null : bankDetails);
        // Removes the temporary statement node now that all variable formatting has run.
        Application.getInstance().getCurrentNode().remove(messageNode);
    }

    /**
     * Appends toAdd after master in one RTF document and returns it as RTF text, with plain-text
     * inputs first wrapped as RTF by parseMessage. A failure is logged and gives null, which
     * setMessage then treats as blank because hasLength catches the resulting exception.
     */
    public String combineRtfStrings(String master, String toAdd) {
        String result = null;
        if (isPlainText(master))
            master = parseMessage(master);
        if (isPlainText(toAdd))
            toAdd = parseMessage(toAdd);

        RTFEditorKit rksource = new RTFEditorKit();
        StyledDocument dssource;

        dssource = (StyledDocument) rksource.createDefaultDocument();

        try {
            rksource.read(new ByteArrayInputStream(master.getBytes()), dssource, 0);
            // Reading toAdd at the current document length places it after master's content
            // instead of at the start.
            rksource.read(new ByteArrayInputStream(toAdd.getBytes()), dssource, dssource.getLength());

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            rksource.write(outStream, dssource, 0, dssource.getLength());

            String content = new String(outStream.toByteArray());
            // Removes a final \par directly before the closing brace, so the output does not end
            // with an extra paragraph break.
            content = content.replaceAll("\\\\par\\n\\}\\n$", "\n}\n");
            result = content;

        }
        catch (Exception b) {
            LogUtils.logException(b);
        }
        return result;
    }

    /**
     * Converts a plain-text message to RTF and fills in its variables through the variables
     * manager, with node as context. It stores the trimmed result as messages; a blank message
     * stores null. If conversion fails, it is logged and the plain text goes on to formatting as
     * given.
     */
    private void setMessage(InteractionNode node, String rawMessage) {

        if (hasLength(rawMessage)) {
            if (isPlainText(rawMessage)) {
                RTFEditorKit rksource = new RTFEditorKit();
                Document dssource = rksource.createDefaultDocument();
                dssource.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
                try {
                    dssource.insertString(0, rawMessage, null);
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    rksource.write(outStream, dssource, 0, dssource.getLength());
                    String result = new String(outStream.toByteArray());
                    result = result.replaceAll("\\\\par\\n\\}\\n$", "\n}\n");
                    rawMessage = result;
                }
                catch (Exception b) {
                    LogUtils.logException(b);
                }
            }
            node.put("viewNode", "za.co.galdafen.account_view");
            String result = variableManager.formatMessage(rawMessage, node);
            // Called for its side effect: it sets rawMessageText to the visible text of the
            // formatted result, which removePadding uses to find where to cut.
            hasLength(result);
            parms.put("messages", removePadding(result));
        }
        else
            parms.put("messages", null);
    }

    /**
     * Only a leading {\rtf marks RTF, so text with whitespace before that prefix counts as plain
     * text.
     */
    private static boolean isPlainText(String message) {
        if (message.startsWith("{\\rtf"))
            return false;

        return true;
    }

    /**
     * Cuts the formatted document to the length of rawMessageText minus its trailing whitespace.
     * rawMessageText must hold the text of the formatted document. Text "Hi  " keeps position 2.
     */
    private String removePadding(String rtf) {
        // If rawMessageText is all whitespace, position drops to 0 and the whole document is
        // removed.
        int position = rawMessageText.length();

        // Trailing whitespace of the raw message text is cut off the formatted document
        if (rawMessageText.length() > 0) {
            for (int i = rawMessageText.length() - 1; i > -1; i--) {
                if (Character.isWhitespace(rawMessageText.codePointAt(i)))
                    position--;
                else
                    break;
            }
        }

        Document dssource = null;
        // Any exception while reading, cutting or writing is logged, and the rtf argument is
        // returned as it came in.
        try {
            EditorKit editorKit = new RTFEditorKit();
            dssource = editorKit.createDefaultDocument();
            editorKit.read(new ByteArrayInputStream(rtf.getBytes()), dssource, dssource.getLength());

            if (dssource.getLength() > 0)
                dssource.remove(position, dssource.getLength() - position);

            ByteArrayOutputStream outStream = new ByteArrayOutputStream(position);
            editorKit.write(outStream, dssource, 0, position);

            String content = new String(outStream.toByteArray());
            content = content.replaceAll("\\\\par\\n\\}\\n$", "\n}\n");
            rtf = content;
        }

        catch (Exception b) {
            LogUtils.logException(b);
        }

        return rtf;
    }

    /**
     * Parses the message as RTF when it starts with {\rtf and as plain text otherwise. It stores
     * the parsed text in rawMessageText and reports whether it has more than one character, so
     * plain "A" is blank and "Ab" is not. A null or unreadable message is logged and counts as
     * blank.
     */
    private boolean hasLength(String rawMessage) {
        try {
            Document dssource = null;
            EditorKit kit = null;

            if (rawMessage.startsWith("{\\rtf"))
                kit = new RTFEditorKit();
            else
                kit = new DefaultEditorKit();

            if (kit == null)
                return false;

            dssource = kit.createDefaultDocument();
            kit.read(new StringReader(rawMessage), dssource, 0);
            rawMessageText = dssource.getText(0, dssource.getLength());
            return dssource.getLength() > 1;
        }
        catch (Exception b) {
            LogUtils.logException(b);
        }
        return false;
    }

    /**
     * Wraps plain text in an RTF document and returns the RTF text without the trailing \par; on
     * failure the input is returned as given.
     */
    private static String parseMessage(String input) {
        RTFEditorKit rksource = null;
        StyledDocument dssource = null;
        try {

            rksource = new RTFEditorKit();
            dssource = (StyledDocument) rksource.createDefaultDocument();
            dssource.insertString(0, input, null);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            rksource.write(outStream, dssource, 0, dssource.getLength());
            String result = new String(outStream.toByteArray());
            result = result.replaceAll("\\\\par\\n\\}\\n$", "\n}\n");
            input = result;

        }
        catch (Exception b) {
            LogUtils.logException(b);
        }

        return input;
    }

    @Override
    public void buildReport() throws JRException, FileNotFoundException {
        // The data source is built once, on the first call, from the flags and isSummary fixed in
        // the constructor, with the current time as statement date; later calls reuse it.
        if (dataSource == null) {
            dataSource = new DetailedStatementDataSource(account, new Date(), outstandingOnly, allBills, hideDetailsOnCompanyAccounts, showFullBillDetails, showDiagCodes, isSummary);
            ((DetailedStatementDataSource) dataSource).build();
        }
        super.buildReport();
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Valid only once dataSource holds a DetailedStatementDataSource, as buildReport creates.
     */
    public int getRowCount() {
        return ((DetailedStatementDataSource) dataSource).getRowCount();
    }
}
