/*
 * Modal dialog that shows a bill's totals and captures a discount plus card, cash and cheque
 * amounts against the patient-liable part of the bill, tracking what is left on the bill and on
 * the account. The payment UI comes either from a PaymentContentHandler picked while the dialog is
 * built, or from a built-in form whose fields parse their text into the double fields when focus
 * leaves them. Each accepted edit calls refresh, which recomputes the balances through
 * updateButtons and writes the formatted values back into the fields. Posting sets the result to
 * RESULT_OK and closes the dialog, so the caller reads the result and amounts through the getters
 * once the modal call returns. Extra buttons print the invoice, the account statement and, when a
 * claim exists, the claim responses.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.DetailedAccountStatement;
import za.co.galdafen.account.ui.StatementOptionsChooser;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.Invoice;
import za.co.galdafen.billing.ui.WCAInvoice;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DecimalTextField;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.reporting.claims.ClaimResponseReport;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.ui.ContentHandler;
import za.co.galdafen.ui.ContentHandlerManagerImpl;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Dialog for capturing discount and card, cash and cheque payments against the patient liable
 * amount of a bill.
 */
public class BillPaymentDialog extends JDialog {

    /**
     * Card amount parsed from the card field, and the cash-plus-cheque-plus-card total, which is
     * set only when the payment is committed.
     */
    private double ccClaim, receiptTotal;
    private Bill bill;

    /**
     * Patient-liable amount still unpaid after discount and payments. updateButtons clamps it to
     * zero, so overpayment never shows here.
     */
    private double balance;
    /**
     * Account liable balance after this payment. It is not clamped, so a negative value marks an
     * overpayment of the account, which commitChanges asks the user to confirm.
     */
    private double accBalance;
    /**
     * Discount as an amount, never a percentage. The percentage and fixed fields both write here,
     * so whichever was validated last wins.
     */
    private double discount = 0;
    private double cash = 0;
    private double cheque = 0;
    private double billPatientDue = 0;
    private double billTotalPrice = 0;
    private double billTotalOnClaim = 0;
    private double billTotalMedAidDiscount = 0;

    private DecimalTextField cashField = null;
    private JLabel cardLabel = null;
    private DecimalTextField cardField = null;
    private DecimalTextField chequeField = null;
    private ValueLabel billTotalField;
    private ValueLabel maTotalField;
    private ValueLabel maDiscountField;
    private ValueLabel patTotalField;
    private JTextField discountText;
    private JTextField discountFixedText;
    private ValueLabel accBalanceField;
    private ValueLabel balanceTotalField;
    private static final int VALUE_WIDTH = 10;
    public final static int RESULT_OK = 0;
    public final static int RESULT_CANCEL = 1;
    /**
     * Defaults to cancel so that closing the window or pressing Cancel leaves a result the caller
     * treats as not posted.
     */
    private int result = RESULT_CANCEL;
    private JButton postButton;
    private JButton printResponsesButton;
    private JButton printInvoiceButton = null;
    private JButton printStatementButton = null;
    private TitledPanel titlePanel;
    private JPanel centerPanel;
    /**
     * Type key passed to ContentHandlerManagerImpl to look up the handlers that can supply the
     * payment UI.
     */
    private final static String PAYMENT_CONTENT = "paymentContent";
    private ArrayList<ContentHandler> contentHandlerList;
    /**
     * Collects each PaymentContentHandler found for the payment content type while the dialog is
     * built.
     */
    private ArrayList<PaymentContentHandler> cardContentHandlerList = new ArrayList<PaymentContentHandler>();
    private ContentHandlerManagerImpl contentHandlerManagerImpl = ContentHandlerManagerImpl.getInstance();
    /**
     * Active external payment handler. When it is non-null and has an alternative UI, it replaces
     * the built-in payment fields and supplies the amounts.
     */
    private PaymentContentHandler paymentContentHandler = null;
    /**
     * Content handler property change event telling the pay dialog that the card fields were changed
     */
    private static final String AMOUNT_CHANGE = "amountChange";

    /**
     * @param bill the bill to pay
     */
    public BillPaymentDialog(Bill bill) {
        // Modal, owned by the main frame, so setVisible(true) blocks the caller until the dialog
        // is disposed.
        super(GaldaFen.getMainFrame(), "Bill Payment Details", true);
        this.bill = bill;
        // Bill totals are copied once here. Later changes to the bill are not reflected in this
        // dialog.
        billPatientDue = bill.getTotalPatientDue();
        billTotalPrice = bill.getTotalPrice();
        billTotalOnClaim = bill.getTotalOnClaim();
        billTotalMedAidDiscount = bill.getTotalMedAidDiscount();
        // Must run before getTitledPanel, because the handler chosen here decides whether the
        // built-in form is built at all.
        loadPaymentContentHandlers();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        centerPanel.setBorder(new EmptyBorder(3, 5, 3, 5));

        getContentPane().add(centerPanel, BorderLayout.CENTER);

        // Either the handler's UI or the built-in bill and payment form, depending on the handler
        // chosen above.
        centerPanel.add(getTitledPanel(), BorderLayout.CENTER);

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBorder(new EmptyBorder(2, 3, 2, 3));
        centerPanel.add(panel, BorderLayout.SOUTH);
        GridBagConstraints g = new GridBagConstraints();
        g.anchor = GridBagConstraints.WEST;
        g.weightx = 1.0;
        g.insets = new Insets(0, 2, 2, 2);
        GridBagConstraints gLast = new GridBagConstraints();
        gLast.gridwidth = GridBagConstraints.REMAINDER;
        gLast.insets = new Insets(0, 2, 2, 2);
        gLast.fill = GridBagConstraints.HORIZONTAL;

        panel.add(new FieldLabel("Account Liable Balance"), g);
        accBalanceField = new ValueLabel();
        accBalanceField.setHorizontalAlignment(SwingConstants.RIGHT);
        accBalanceField.setHighlight(2);
        accBalanceField.setColumns(8);
        accBalanceField.setFont(accBalanceField.getFont().deriveFont(Font.BOLD));
        panel.add(accBalanceField, g);

        panel.add(new FieldLabel("Bill Balance"), g);
        balanceTotalField = new ValueLabel();
        balanceTotalField.setHorizontalAlignment(SwingConstants.RIGHT);
        balanceTotalField.setHighlight(2);
        balanceTotalField.setColumns(8);
        balanceTotalField.setFont(balanceTotalField.getFont().deriveFont(Font.BOLD));
        // gLast ends the row, so the account and bill balances share one line.
        panel.add(balanceTotalField, gLast);

        JPanel panel1 = new JPanel();
        panel1.setLayout(new FlowLayout());
        getContentPane().add(panel1, BorderLayout.SOUTH);

        JPanel panel2 = new JPanel(new GridLayout(1, 0, 3, 3));
        panel1.add(panel2);

        postButton = new JButton("<HTML>Post Balance<br> to Account</HTML>");
        postButton.setPreferredSize(new Dimension(90, 40));
        postButton.setMnemonic(KeyEvent.VK_A);
        postButton.setVerifyInputWhenFocusTarget(true);
        postButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                postButtonActionPerformed(e);
            }
        });
        panel2.add(postButton);

        try {
            // The claim-responses button is added only when the bill has a current medical aid
            // claim. A cache failure is shown to the user and the dialog carries on without that
            // button.
            if (bill.getCurrentMedicalAidClaim() != null) {
                printResponsesButton = new JButton("<HTML><body align=\"center\">Print Claim<br> Responses</body></HTML>");
                printResponsesButton.setPreferredSize(new Dimension(90, 40));
                printResponsesButton.setMnemonic(KeyEvent.VK_R);
                printResponsesButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        printResponsesButtonActionPerformed(e);
                    }
                });
                panel2.add(printResponsesButton);
            }
        }
        catch (CacheException e) {
            GaldaFen.showException(e);
        }

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic(KeyEvent.VK_C);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelButtonActionPerformed(e);
            }
        });

        panel2.add(getPrintInvoiceButton(), null);
        panel2.add(getPrintStatementButton(), null);
        panel2.add(cancelButton);

        // refresh runs only after every component exists, because updateButtons changes the post
        // button text and refresh writes into the built-in fields.
        pack();
        refresh();
        setLocationRelativeTo(GaldaFen.getMainFrame());
    }

    /**
     * This method initializes cashField
     * 
     * @return za.co.galdafen.oaf.components.DecimalTextField
     */
    private DecimalTextField getCashField() {
        if (cashField == null) {
            cashField = new DecimalTextField();
            cashField.setColumns(11);
            // COMMIT makes the typed text the field's value when focus is lost, so the verifier
            // sees what the user entered.
            cashField.setFocusLostBehavior(JFormattedTextField.COMMIT);
            // On focus loss, invalid text returns false, which keeps focus in the field. Valid
            // text is stored in cash and refresh reformats every field and recomputes the
            // balances.
            cashField.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent comp) {
                    if (!validateCash())
                        return false;

                    refresh();
                    return true;
                }
            });
        }
        return cashField;
    }

    private JLabel getCardLabel() {
        if (cardLabel == null) {
            cardLabel = new JLabel();
            cardLabel.setText("Credit Card:");
        }
        return cardLabel;
    }

    /**
     * This method initializes cardField
     * 
     * @return za.co.galdafen.oaf.components.DecimalTextField
     */
    private DecimalTextField getCardField() {
        if (cardField == null) {
            cardField = new DecimalTextField();
            cardField.setColumns(11);

            // Same verify pattern as the cash field: a parse failure keeps focus, success stores
            // ccClaim and refreshes.
            cardField.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent comp) {
                    if (!validateCCTotal())
                        return false;

                    refresh();
                    return true;
                }
            });
        }
        return cardField;
    }

    /**
     * This method initializes chequeField
     * 
     * @return za.co.galdafen.oaf.components.DecimalTextField
     */
    private DecimalTextField getChequeField() {
        if (chequeField == null) {
            chequeField = new DecimalTextField();
            chequeField.setColumns(11);
            // A parse failure keeps focus, success stores cheque and refreshes the totals.
            chequeField.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent comp) {
                    if (!validateCheque())
                        return false;

                    refresh();
                    return true;
                }
            });
        }
        return chequeField;
    }

    private JPanel getTitledPanel() {
        if (titlePanel == null) {

            // Title shows the patient's short display name. Both UI branches below go inside this
            // panel.
            titlePanel = new TitledPanel("Bill for " + bill.getPatient().getShortDisplayName());

            // if we have a ContentHandler then use its content
            if (paymentContentHandler != null && paymentContentHandler.getAltUI() != null) {
                titlePanel.add(paymentContentHandler.getUI());
            }
            else {
                // else build the Dialog panel
                titlePanel.setLayout(new GridBagLayout());
                titlePanel.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));

                GridBagConstraints g = new GridBagConstraints();
                g.anchor = GridBagConstraints.WEST;
                g.weightx = 1.0;
                g.insets = new Insets(0, 2, 2, 2);

                GridBagConstraints gLast = new GridBagConstraints();
                gLast.gridwidth = GridBagConstraints.REMAINDER;
                gLast.insets = new Insets(0, 2, 2, 2);
                gLast.fill = GridBagConstraints.HORIZONTAL;

                // Bill Totals
                titlePanel.add(new FieldLabel("Bill Total"), g);
                titlePanel.add((billTotalField = new ValueLabel()), gLast);
                billTotalField.setColumns(11);
                billTotalField.setHorizontalAlignment(SwingConstants.RIGHT);

                // The medical aid claim row appears only for a non-private option, so maTotalField
                // stays null otherwise and refresh checks it before use.
                if (bill.getMedicalAidOption() != null && !bill.getMedicalAidOption().isPrivate()) {
                    titlePanel.add(new FieldLabel("Claim from Medical Aid"), g);
                    titlePanel.add((maTotalField = new ValueLabel()), gLast);
                    maTotalField.setColumns(11);
                    maTotalField.setHighlight(0);
                    maTotalField.setHorizontalAlignment(SwingConstants.RIGHT);
                }

                titlePanel.add(new FieldLabel("Provisional Medical Aid Discount"), g);
                titlePanel.add((maDiscountField = new ValueLabel()), gLast);
                maDiscountField.setColumns(11);
                maDiscountField.setHorizontalAlignment(SwingConstants.RIGHT);
                maDiscountField.setHighlight(0);

                titlePanel.add(new FieldLabel("Initial Patient Liable"), g);
                titlePanel.add((patTotalField = new ValueLabel()), gLast);
                patTotalField.setColumns(11);
                patTotalField.setHighlight(2);
                patTotalField.setHorizontalAlignment(SwingConstants.RIGHT);

                // Payment component
                TitledPanel billPanel = titlePanel;
                // titlePanel is reused as a build slot for the nested payment panel. It is
                // restored to the outer bill panel below, so the getter returns the outer panel.
                titlePanel = new TitledPanel("Payment on Patient liable amount");
                titlePanel.setLayout(new GridBagLayout());
                titlePanel.setBorder(new EmptyBorder(2, 3, 2, 3));

                titlePanel.add(new FieldLabel("Discount Percentage:"), g);

                JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

                panel.add(discountText = new JTextField(5));
                discountText.setHorizontalAlignment(SwingConstants.RIGHT);
                // A percentage turns into an amount in validateDiscount. refresh then writes that
                // amount into the fixed field, keeping the two discount fields in step.
                discountText.setInputVerifier(new InputVerifier() {
                    public boolean verify(JComponent comp) {
                        if (!validateDiscount())
                            return false;

                        refresh();
                        return true;
                    }
                });

                panel.add(new FieldLabel(" %"));
                titlePanel.add(panel, gLast);

                titlePanel.add(new FieldLabel("Discount Fixed:"), g);

                titlePanel.add((discountFixedText = new JTextField(4)), gLast);
                discountFixedText.setHorizontalAlignment(SwingConstants.RIGHT);
                discountFixedText.setDocument(new DecimalDocument(999999.99));

                // A fixed amount also rewrites the percentage field, so both discount fields
                // always show the same discount.
                discountFixedText.setInputVerifier(new InputVerifier() {
                    public boolean verify(JComponent comp) {
                        if (!validateFixedDiscount())
                            return false;

                        refresh();
                        return true;
                    }
                });

                titlePanel.add(getCardLabel(), g);
                titlePanel.add(getCardField(), gLast);

                titlePanel.add(new FieldLabel("Cash Payment:"), g);
                titlePanel.add(getCashField(), gLast);

                titlePanel.add(new FieldLabel("Cheque Payment:"), g);
                titlePanel.add(getChequeField(), gLast);

                TitledPanel paymentPanel = titlePanel;
                // Puts the outer bill panel back in the field and nests the payment panel as its
                // last full-width row.
                titlePanel = billPanel;
                titlePanel.add(paymentPanel, gLast);
            }
        }
        return titlePanel;
    }

    private void printResponsesButtonActionPerformed(ActionEvent e) {
        try {
            // Reads the claim again at click time rather than relying on the check made in the
            // constructor.
            MedicalAidClaim maClaim = bill.getCurrentMedicalAidClaim();

            ClaimResponseReport report = new ClaimResponseReport(maClaim);
            // The builder fills the report before the printer prints that same report object, so
            // the build must come first.
            JasperDocumentBuilder fd = new JasperDocumentBuilder(report);
            fd.buildDocument();
            JasperDocumentPrinter.printDocument(report);
        }
        catch (CacheException e1) {
            GaldaFen.showException(e1);
        }
    }

    /**
     * This method initializes invoice print button
     * 
     * @return javax.swing.JButton
     */
    private JButton getPrintInvoiceButton() {
        if (printInvoiceButton == null) {
            printInvoiceButton = new JButton();
            printInvoiceButton.setText("Print Invoice");
            printInvoiceButton.setMnemonic(KeyEvent.VK_I);
            printInvoiceButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    printInvoiceButtonActionPerformed(e);
                }
            });
        }
        return printInvoiceButton;
    }

    private void printInvoiceButtonActionPerformed(java.awt.event.ActionEvent e) {
        MedicalAidClaim maClaim = bill.getCurrentMedicalAidClaim();
        JasperDocumentBuilder fd;

        // Workman's compensation options get their own invoice layout. Every other bill, including
        // one with no option, uses the standard invoice.
        if (bill.getMedicalAidOption() != null && bill.getMedicalAidOption().isWorkmansComp()) {
            WCAInvoice wCAInvoice = new WCAInvoice(bill, maClaim);
            fd = new JasperDocumentBuilder(wCAInvoice);
            fd.buildDocument();
            JasperDocumentPrinter.printDocument(wCAInvoice);
        }
        else {

            Invoice invoice = new Invoice(bill, maClaim);
            fd = new JasperDocumentBuilder(invoice);
            fd.buildDocument();
            JasperDocumentPrinter.printDocument(invoice);
        }
    }

    /**
     * This method initializes statement print button
     * 
     * @return javax.swing.JButton
     */
    private JButton getPrintStatementButton() {
        if (printStatementButton == null) {
            printStatementButton = new JButton();
            printStatementButton.setText("Print Statement");
            printStatementButton.setMnemonic(KeyEvent.VK_T);
            printStatementButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    printStatementButtonActionPerformed(e);
                }
            });
        }
        return printStatementButton;
    }

    private void printStatementButtonActionPerformed(java.awt.event.ActionEvent e) {

        try {
            Account account = bill.getAccount();

            // isCancelled is read right after setVisible returns, so the statement is built only
            // from options the user confirmed.
            StatementOptionsChooser chooser = new StatementOptionsChooser(Application.getInstance().getApplicationFrame());
            chooser.setVisible(true);
            if (chooser.isCancelled()) {
                return;
            }

            // The fourth flag is fixed at false. The others come straight from the chooser's
            // choices.
            DetailedAccountStatement detailedAccountStatement = new DetailedAccountStatement(account,
                    chooser.isOutstandingBillsOnly(), chooser.isAllBills(), false, chooser.isShowFullPatientDetails(),
                    chooser.isShowFullBillDetail(), chooser.isShowDiagnosisCodes());
            JasperDocumentBuilder fd = new JasperDocumentBuilder(detailedAccountStatement);
            fd.buildDocument();

            JasperDocumentPrinter.printDocument(detailedAccountStatement);
            // Log this event in the account history
            EventHistory eh = new ClientEventHistory();
            eh.addEventHistory(CacheManager.getConnection(), "print", "account.statement", "account", account.getNumber(),
                    null, account.getBalanceLiable(false), null, Practice.getInstance().getId(), User.getCurrentUser().getUserId(), null);
        }
        catch (CacheException ce) {
            LogUtils.logException(ce);
        }
    }

    protected boolean validateCheque() {
        // Blank text counts as zero cheque. Otherwise the parsed value is rounded by
        // Utils.roundDecimalValue before it is stored.
        String s = chequeField.getText().trim();
        if (s.length() == 0) {
            cheque = 0.0;
            return true;
        }

        try {
            cheque = Utils.roundDecimalValue(Double.parseDouble(s));
        }
        catch (NumberFormatException ex) {
            GaldaFen.showValidationError("Invalid amount entered");
            return false;
        }
        return true;
    }

    protected boolean validateCCTotal() {
        // Same rules as the cheque: blank means zero, and unparsable text shows an error and
        // leaves ccClaim unchanged.
        String s = cardField.getText().trim();
        if (s.length() == 0) {
            ccClaim = 0.0;
            return true;
        }

        try {
            ccClaim = Utils.roundDecimalValue(Double.parseDouble(s));
        }
        catch (NumberFormatException ex) {
            GaldaFen.showValidationError("Invalid amount entered");
            return false;
        }
        return true;
    }

    private boolean validateCash() {
        // Blank means no cash. A parse failure shows an error and keeps the previous cash value.
        String s = cashField.getText().trim();
        if (s.length() == 0) {
            cash = 0.0;
            return true;
        }

        try {
            cash = Utils.roundDecimalValue(Double.parseDouble(s));
        }
        catch (NumberFormatException ex) {
            GaldaFen.showValidationError("Invalid amount entered");
            return false;
        }
        return true;
    }

    /**
     * Turns a percentage into an amount of the patient-liable total. For example, 10 on 250.00
     * gives 25.00. Values over 100 are rejected.
     */
    protected boolean validateDiscount() {
        if (discountText.getText().trim().length() == 0) {
            discount = 0.0;
            return true;
        }

        try {
            double amt = Double.parseDouble(discountText.getText().trim());

            if (amt > 100) {
                Application.showValidationError("Discount cannot be more than 100%");
                return false;
            }
            else {
                // Rounded to two places, so 12.5% of 99.99 gives 12.50 after rounding 12.49875.
                discount = Utils.roundValue(((billPatientDue * amt) / 100), 2);
                return true;
            }
        }
        catch (NumberFormatException ex) {
            Application.showValidationError("Invalid amount entered");
            return false;
        }
    }

    /**
     * Takes a discount amount that must not exceed the patient-liable total, then derives the
     * matching percentage for the other field.
     */
    protected boolean validateFixedDiscount() {
        String s = discountFixedText.getText().trim();
        if (s.length() == 0) {
            discount = 0.0;
            return true;
        }

        try {
            double amt = Double.parseDouble(s);
            if (amt > billPatientDue) {
                Application.showValidationError("Cannot enter a discount greater than the patient liable");
                return false;
            }
            discount = Utils.roundDecimalValue(amt);
            // For example, 50 on a patient-liable 200 stores discount 50 and shows 25 in the
            // percentage field.
            discountText.setText(Utils.doubleToDecimalString((discount * 100) / billPatientDue));
            return true;
        }
        catch (NumberFormatException ex) {
            Application.showValidationError("Invalid amount entered");
            return false;
        }
    }

    /**
     * Both branches recompute the balances through updateButtons before displaying them. Only the
     * built-in branch rewrites the input fields from the stored doubles.
     */
    private void refresh() {
        if (paymentContentHandler != null && paymentContentHandler.getAltUI() != null) {
            updateButtons();
            balanceTotalField.setText(Utils.doubleToDecimalString(balance));
            accBalanceField.setText(Utils.doubleToDecimalString(accBalance));
            // A listener is attached to the handler's UI. It recomputes and redisplays the
            // balances whenever the handler fires AMOUNT_CHANGE after the user edits its card
            // fields.
            paymentContentHandler.getUI().addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent pce) {

                    if (pce != null && pce.getPropertyName().equals(AMOUNT_CHANGE)) {
                        updateButtons();
                        balanceTotalField.setText(Utils.doubleToDecimalString(balance));
                        accBalanceField.setText(Utils.doubleToDecimalString(accBalance));

                    }
                }
            });
        }
        else {
            billTotalField.setText(Utils.doubleToDecimalString(billTotalPrice));
            if (maTotalField != null) {
                maTotalField.setText(Utils.doubleToDecimalString(billTotalOnClaim));
            }
            if (maDiscountField != null) {
                maDiscountField.setText(Utils.doubleToDecimalString(billTotalMedAidDiscount));
            }

            patTotalField.setText(Utils.doubleToDecimalString(billPatientDue));
            // Rewriting every input from the stored doubles normalises what the user typed. Text
            // that was rejected never reached these values, so the last accepted amounts are
            // shown.
            discountFixedText.setText(Utils.doubleToDecimalString(discount));
            cardField.setText(Utils.doubleToDecimalString(ccClaim));
            cashField.setText(Utils.doubleToDecimalString(cash));
            chequeField.setText(Utils.doubleToDecimalString(cheque));

            updateButtons();
            balanceTotalField.setText(Utils.doubleToDecimalString(balance));
            accBalanceField.setText(Utils.doubleToDecimalString(accBalance));
            // The percentage is derived from the stored discount amount, so a fixed discount entry
            // is reflected here as well.
            discountText.setText(Utils.doubleToDecimalString((discount * 100) / billPatientDue));

        }
    }

    /**
     * Recomputes both balances and sets the post button label. refresh and the handler listener
     * call it before showing balances.
     */
    private void updateButtons() {

        if (paymentContentHandler != null && paymentContentHandler.getAltUI() != null) {
            // With an external handler, its amount and discount take the place of the dialog's own
            // fields.
            balance = Utils.roundDecimalValue(billPatientDue - paymentContentHandler.getAmount() - paymentContentHandler.getDiscountAmount());
            accBalance = Utils.roundDecimalValue((bill.getAccount().getBalanceLiable(true)) - paymentContentHandler.getAmount()
                    - paymentContentHandler.getDiscountAmount());
        }
        else {
            // For example, patient due 300 less discount 30, cash 100, cheque 0 and card 50 leaves
            // 120. With 500 liable on the account, accBalance becomes 320.
            balance = Utils.roundDecimalValue(billPatientDue - discount - cash - cheque - ccClaim);
            accBalance = Utils.roundDecimalValue((bill.getAccount().getBalanceLiable(true)) - discount - cash - cheque - ccClaim);
        }

        // Only the bill balance is clamped. accBalance may stay negative so commitChanges can
        // detect an overpayment.
        if (balance < 0)
            balance = 0.0;

        // A settled bill shows Accept. An outstanding balance offers to post the rest to the
        // account.
        if (balance <= 0) {
            postButton.setText("Accept");
        }
        else {
            postButton.setText("<HTML><body align=\"center\">Post Balance<br> to Account</body></HTML>");
        }
    }

    protected void cancelButtonActionPerformed(ActionEvent e) {
        result = RESULT_CANCEL;
        this.dispose();
    }

    protected void writeOffButtonActionPerformed(ActionEvent e) {
        // The discount grows by the outstanding bill balance before the payment is committed.
        discount += balance;
        commitChanges();
    }

    private void createTransactions() {
    }

    protected void postButtonActionPerformed(ActionEvent e) {
        commitChanges();
    }

    /**
     * Finalises the dialog's values and closes it with RESULT_OK, unless the user declines the
     * overpayment prompt.
     */
    private void commitChanges() {

        createTransactions();
        // The receipt excludes the discount. For example, cash 100, cheque 0 and card 50 give 150.
        receiptTotal = cash + cheque + ccClaim;

        balance = Utils.roundDecimalValue(balance);
        accBalance = Utils.roundDecimalValue(accBalance);

        // The prompt appears only when the account would go below zero. Answering anything but yes
        // returns with the dialog still open and the result unchanged.
        if (accBalance < 0
                && GaldaFen.showConfirmation("Payment exceeds Account Liable Amount. Do you want to continue ?", "Account Payment") != JOptionPane.YES_OPTION)
            return;

        result = RESULT_OK;
        // Disposing ends the modal wait, so the caller's getter reads happen after this point.
        this.dispose();
    }

    public double getCcClaim() {
        return ccClaim;
    }

    public double getReceiptTotal() {
        return receiptTotal;
    }

    public double getCash() {
        return cash;
    }

    public double getCheque() {
        return cheque;
    }

    public double getDiscount() {
        return discount;
    }

    public int getResult() {
        return result;
    }

    /**
     * True when the remaining bill balance does not exceed the patient-liable total.
     */
    public boolean theBillOnly() {
        return balance <= billPatientDue;
    }

    /**
     * True once the bill balance has been fully covered. Since balance is clamped, this means it
     * is exactly zero.
     */
    public boolean canAllocate() {
        return balance <= 0;
    }

    public void setVisible(boolean visible) {
        // Reshowing a dialog that is already visible resets the result to cancel before the call
        // goes on to JDialog.
        if ((this.isVisible()) && (visible == true)) {
            result = RESULT_CANCEL;
        }
        super.setVisible(visible);
    }

    public PaymentContentHandler getPaymentContentHandler() {
        return paymentContentHandler;
    }

    /**
     * Each PaymentContentHandler found is cleared and becomes the current one, so the last match
     * in the list wins unless the user picks another below.
     */
    private void loadPaymentContentHandlers() {
        if (contentHandlerManagerImpl != null) {
            // Get the list of ContentHandler for the payment content
            contentHandlerList = contentHandlerManagerImpl.getContentHandlersForType(PAYMENT_CONTENT);
            if (contentHandlerList != null) {

                for (ContentHandler ch : contentHandlerList) {
                    if (ch instanceof PaymentContentHandler) {
                        cardContentHandlerList.add((PaymentContentHandler) ch);
                        paymentContentHandler = (PaymentContentHandler) ch;
                        paymentContentHandler.clear();
                    }
                }
            }

            // The size check counts every content handler in the list, not only payment ones. When
            // there are two or more, the user chooses one and the choice is cleared before use.
            if (contentHandlerList != null && contentHandlerList.size() > 1) {
                // If there is more than one content handler then open a dialog and give
                // the user a choice.
                ContentHandlerSelectionDialog selectionDialog = new ContentHandlerSelectionDialog(GaldaFen.getMainFrame(), contentHandlerList);
                selectionDialog.setVisible(true);
                if (!selectionDialog.isCancelled()) {
                    paymentContentHandler = (PaymentContentHandler) selectionDialog.getSelectedContentHandler();
                    paymentContentHandler.clear();
                }
                else {
                    // On cancel, the handler kept from the loop stays in place.
                    return;
                }
            }
        }
    }
}
