/*
 * Builds a Swing form for recording a patient payment against an account. It has an account
 * chooser on top and, below it, either a payment content handler's own UI or a built-in grid of
 * amount fields. Choosing an account in the chooser goes through setAccount, which enables or
 * clears the fields, fires an "account" property change and passes the account on to the active
 * handler. updateModelFromFields copies the typed cash, card, cheque, transfer and discount
 * amounts into fields, which the public getters and getTotalPaymentAmount read, so callers should
 * run it before reading them. validateModel checks the account, receipt date, receipt number
 * uniqueness and each amount, and the payment handlers are loaded once while the receipt panel is
 * being built.
 */
package za.co.galdafen.payments.ui;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountChooserPanel;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DateChooser;
import za.co.galdafen.oaf.components.DecimalTextField;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.ValidatingPanel;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.ui.ContentHandler;
import za.co.galdafen.ui.ContentHandlerManagerImpl;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

/*
 * A ValidatingPanel that displays Payment controls and fields 
 * for entering a Payment amount and payment details.
 * 
 * The ui object displayed can either be this JPanel's JPanel or
 * an alternative JPanel supplied from a 3rd party.
 */
class RecordPatientPaymentPanel extends ValidatingPanel {

	// Account panel & controls
	private JPanel accountPanel = null;
	private TitleBar accountTitleBar = null;

	private AccountChooserPanel patientAccountChooserPanel = null;
	/**
	 * Property name used both to listen for the chooser's account changes and to fire this panel's
	 * own account change, so listeners on either side see the same key.
	 */
	private static final String PROPERTYNAME_ACCOUNT = "account";

	// Receipt panel and controls
	private JPanel receiptPanel = null;
	private TitleBar receiptTitleBar = null;

	private JPanel receiptDetailsPanel = null;
	private JLabel cashLabel = null;
	private DecimalTextField cashField = null;
	private JLabel cardLabel = null;
	private DecimalTextField cardField = null;
	private JLabel chequeLabel = null;
	private DecimalTextField chequeField = null;
	private JLabel bankTransferLabel = null;
	private DecimalTextField bankTransferField = null;
	private JLabel discountLabel = null;
	private DecimalTextField discountField = null;
	private JLabel totalLabel = null;
	private ValueLabel totalField = null;
	private JLabel balanceLabel = null;
	private ValueLabel balanceField = null;
	private JLabel receiptNoLabel = null;

	private JTextField receiptNoField = null;

	private JLabel receiptDateLabel = null;
	private DateChooser receiptDateField = null;
	/**
	 * Last receipt number that passed the uniqueness check in validateModel; a number equal to it
	 * is not looked up again, so validating an unchanged entry again avoids another
	 * Receipt.isNumberUsed call.
	 */
	private String prevReceiptNo = null;
	// Payment amounts
	private double cashAmount = 0;
	private double cardAmount = 0;
	private double chequeAmount = 0;
	private double transferAmount = 0;
	private double totalPaymentAmount = 0;
	private double discountAmount = 0;

	/**
	 * Vertically laid out panel placed below the account chooser, created lazily by getViewsPanel.
	 */
	private JPanel viewsPanel = null;

	/**
	 * Currently selected account; null means no account, in which case setAccount clears and
	 * disables the payment fields.
	 */
	private Account account = null;

	/**
	 * Content type key under which payment content handlers are requested from the manager.
	 */
	private static final String PAYMENT_CONTENT = "paymentContent";

	/**
	 * Every handler the manager returned for PAYMENT_CONTENT, including any that are not
	 * PaymentContentHandler instances; its size decides whether the selection dialog appears.
	 */
	private ArrayList<ContentHandler> contentHandlerList;

	/**
	 * Collects each PaymentContentHandler found while loading, in the order the manager returned
	 * them.
	 */
	private ArrayList<PaymentContentHandler> cardContentHandlerList = new ArrayList<PaymentContentHandler>();
	/**
	 * Shared manager instance, read only by loadPaymentContentHandlers.
	 */
	private ContentHandlerManagerImpl contentHandlerManagerImpl = ContentHandlerManagerImpl
			.getInstance();
	/**
	 * Active handler; when it supplies a UI, that UI replaces the built-in receipt details panel,
	 * and setAccount forwards each account to it. Stays null when no PaymentContentHandler is
	 * registered.
	 */
	private PaymentContentHandler paymentContentHandler = null;

	/**
	 * Constructs a ValidatingPanel that displays a Payment panel and
	 * controls.
	 */
	public RecordPatientPaymentPanel() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		// The account section is added before the receipt section, so the chooser exists before
		// payment handlers are loaded; building the receipt section can open the handler selection
		// dialog while the panel is still being constructed.
		this.setLayout(new VerticalLayout());
		this.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		this.add(getAccountPanel(), null);
		this.add(getReceiptPanel(), null);

	}

	/**
	 * This method initializes accountPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getAccountPanel() {
		// Title on top, chooser in the centre and views panel at the bottom, with a 1 pixel
		// vertical gap between them.
		if (accountPanel == null) {
			BorderLayout borderLayout = new BorderLayout();
			borderLayout.setVgap(1);
			accountPanel = new JPanel();
			accountPanel.setLayout(borderLayout);
			accountPanel.add(getAccountTitleBar(), BorderLayout.NORTH);
			accountPanel.add(getPatientAccountChooserPanel(),
					BorderLayout.CENTER);
			accountPanel.add(getViewsPanel(), BorderLayout.SOUTH);
		}
		return accountPanel;
	}

	private JPanel getViewsPanel() {
		if (viewsPanel == null) {
			viewsPanel = new JPanel();
			viewsPanel.setLayout(new VerticalLayout());
		}
		return viewsPanel;
	}

	/**
	 * This method initializes patient account chooser panel
	 */
	private AccountChooserPanel getPatientAccountChooserPanel() {
		if (patientAccountChooserPanel == null) {
			patientAccountChooserPanel = new AccountChooserPanel();
			// Each account change in the chooser is routed through setAccount, which in turn
			// avoids pushing the same account back into the chooser.
			patientAccountChooserPanel
					.addPropertyChangeListener(
							PROPERTYNAME_ACCOUNT,
							new PropertyChangeListener() {
								@Override
								public void propertyChange(
										PropertyChangeEvent e) {
									setAccount((Account) e.getNewValue());
								}
							});
		}
		return patientAccountChooserPanel;
	}

	/**
	 * This method initializes accountTitleBar
	 * 
	 * @return TitleBar
	 */
	private TitleBar getAccountTitleBar() {
		if (accountTitleBar == null) {
			accountTitleBar = new TitleBar();
			accountTitleBar.setTitle("Account");
		}
		return accountTitleBar;
	}

	/**
	 * This method initializes receiptPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getReceiptPanel() {
		if (receiptPanel == null) {
			receiptPanel = new JPanel();
			receiptPanel.setLayout(new BorderLayout());
			receiptPanel.add(getReceiptTitleBar(), BorderLayout.NORTH);

			// Handlers must be loaded before the centre component is chosen, because the choice
			// below depends on paymentContentHandler.
			loadPaymentContentHandlers();

			// No handler, or a handler whose getUI returns null, falls back to the built-in grid
			// of fields.
			if (paymentContentHandler != null
					&& paymentContentHandler.getUI() != null) {
				receiptPanel.add(paymentContentHandler.getUI(),
						BorderLayout.CENTER);
			} else {
				receiptPanel.add(getReceiptDetailsPanel(), BorderLayout.CENTER);
			}
		}
		return receiptPanel;
	}

	/**
	 * This method initializes receiptTitleBar
	 * 
	 * @return TitleBar
	 */
	private TitleBar getReceiptTitleBar() {
		if (receiptTitleBar == null) {
			receiptTitleBar = new TitleBar();
			receiptTitleBar.setTitle("Payment Details");
		}
		return receiptTitleBar;
	}

	/**
	 * This method initializes receiptDetailsPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getReceiptDetailsPanel() {
		if (receiptDetailsPanel == null) {
			// Two columns and nine rows: row 0 receipt number, 1 receipt date, 2 cash, 3 card, 4
			// cheque, 5 bank transfer, 6 discount, 7 total, 8 patient liable. Labels sit in column
			// 0 filling horizontally and values sit in column 1 anchored west. Every row has a 3
			// pixel bottom inset except the date row, which has 5. The constraint names are not in
			// row order, so match on gridy when moving a row.
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.gridx = 0;
			gridBagConstraints13.gridy = 8;
			gridBagConstraints13.anchor = GridBagConstraints.WEST;
			gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints13.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 1;
			gridBagConstraints11.gridy = 8;
			gridBagConstraints11.anchor = GridBagConstraints.WEST;
			gridBagConstraints11.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.gridx = 0;
			gridBagConstraints9.gridy = 7;
			gridBagConstraints9.anchor = GridBagConstraints.WEST;
			gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints9.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.gridx = 1;
			gridBagConstraints7.gridy = 7;
			gridBagConstraints7.anchor = GridBagConstraints.WEST;
			gridBagConstraints7.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.gridy = 6;
			gridBagConstraints5.anchor = GridBagConstraints.WEST;
			gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints5.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 1;
			gridBagConstraints3.gridy = 6;
			gridBagConstraints3.anchor = GridBagConstraints.WEST;
			gridBagConstraints3.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.gridy = 5;
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints2.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 1;
			gridBagConstraints1.gridy = 5;
			gridBagConstraints1.anchor = GridBagConstraints.WEST;
			gridBagConstraints1.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.gridx = 1;
			gridBagConstraints10.gridy = 4;
			gridBagConstraints10.anchor = GridBagConstraints.WEST;
			gridBagConstraints10.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.gridx = 0;
			gridBagConstraints12.gridy = 3;
			gridBagConstraints12.anchor = GridBagConstraints.WEST;
			gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints12.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
			gridBagConstraints14.gridx = 1;
			gridBagConstraints14.gridy = 3;
			gridBagConstraints14.anchor = GridBagConstraints.WEST;
			gridBagConstraints14.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
			gridBagConstraints15.gridx = 0;
			gridBagConstraints15.gridy = 2;
			gridBagConstraints15.anchor = GridBagConstraints.WEST;
			gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints15.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
			gridBagConstraints16.gridx = 1;
			gridBagConstraints16.gridy = 2;
			gridBagConstraints16.anchor = GridBagConstraints.WEST;
			gridBagConstraints16.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
			gridBagConstraints17.gridx = 0;
			gridBagConstraints17.gridy = 1;
			gridBagConstraints17.anchor = GridBagConstraints.WEST;
			gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints17.insets = new Insets(0, 0, 5, 0);
			GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
			gridBagConstraints23.gridx = 1;
			gridBagConstraints23.gridy = 1;
			gridBagConstraints23.anchor = GridBagConstraints.WEST;
			gridBagConstraints23.insets = new Insets(0, 0, 5, 0);
			GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
			gridBagConstraints24.gridx = 0;
			gridBagConstraints24.gridy = 0;
			gridBagConstraints24.anchor = GridBagConstraints.WEST;
			gridBagConstraints24.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints24.insets = new Insets(0, 0, 3, 0);
			GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
			gridBagConstraints25.gridx = 1;
			gridBagConstraints25.gridy = 0;
			gridBagConstraints25.anchor = GridBagConstraints.WEST;
			gridBagConstraints25.insets = new Insets(0, 0, 3, 0);

			receiptDateLabel = new JLabel();
			receiptDateLabel.setText("Receipt Date");
			receiptNoLabel = new JLabel();
			receiptNoLabel.setText("Receipt No.  ");
			cashLabel = new JLabel();
			cashLabel.setText("Cash:");
			chequeLabel = new JLabel();
			chequeLabel.setText("Cheque:");
			bankTransferLabel = new JLabel();
			bankTransferLabel.setText("Bank Transfer:");
			discountLabel = new JLabel();
			discountLabel.setText("Discount Fixed:");
			totalLabel = new JLabel();
			totalLabel.setText("Total:");
			balanceLabel = new JLabel();
			balanceLabel.setText("Patient Liable:");
			receiptDetailsPanel = new JPanel();
			receiptDetailsPanel.setLayout(new GridBagLayout());
			// Each add pairs a component with the constraint whose gridx and gridy give its cell.
			receiptDetailsPanel.add(receiptNoLabel, gridBagConstraints24);
			receiptDetailsPanel.add(getReceiptNoField(), gridBagConstraints25);
			receiptDetailsPanel.add(receiptDateLabel, gridBagConstraints17);
			receiptDetailsPanel.add(getReceiptDateField(), gridBagConstraints23);
			receiptDetailsPanel.add(cashLabel, gridBagConstraints15);
			receiptDetailsPanel.add(getCashField(), gridBagConstraints16);

			receiptDetailsPanel.add(getCardLabel(), gridBagConstraints12);
			receiptDetailsPanel.add(getCardField(), gridBagConstraints14);
			receiptDetailsPanel.add(chequeLabel, gridBagConstraints);
			receiptDetailsPanel.add(getChequeField(), gridBagConstraints10);
			receiptDetailsPanel.add(bankTransferLabel, gridBagConstraints2);
			receiptDetailsPanel.add(getBankTransferField(), gridBagConstraints1);
			receiptDetailsPanel.add(discountLabel, gridBagConstraints5);
			receiptDetailsPanel.add(getDiscountField(), gridBagConstraints3);
			receiptDetailsPanel.add(totalLabel, gridBagConstraints9);
			receiptDetailsPanel.add(getTotalField(), gridBagConstraints7);
			receiptDetailsPanel.add(balanceLabel, gridBagConstraints13);
			receiptDetailsPanel.add(getBalanceField(), gridBagConstraints11);
		}
		return receiptDetailsPanel;
	}

	private DecimalTextField getCashField() {
		if (cashField == null) {
			cashField = new DecimalTextField();
			cashField.setColumns(11);
			// Only the cash field sets commit on focus loss explicitly; the other amount fields
			// keep DecimalTextField's default behaviour.
			cashField.setFocusLostBehavior(JFormattedTextField.COMMIT);
			// The key registered here is the same string validateAmount reports this field's
			// errors under.
			initializeValidatingComponent(cashField,
					"receipt.cashAmount", true);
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

	private DecimalTextField getCardField() {
		if (cardField == null) {
			cardField = new DecimalTextField();
			cardField.setColumns(11);
			initializeValidatingComponent(cardField,
					"receipt.cardAmount", true);
		}
		return cardField;
	}

	private DecimalTextField getChequeField() {
		if (chequeField == null) {
			chequeField = new DecimalTextField();
			chequeField.setColumns(11);
			initializeValidatingComponent(chequeField,
					"receipt.chequeAmount", true);
		}
		return chequeField;
	}

	private DecimalTextField getBankTransferField() {
		if (bankTransferField == null) {
			bankTransferField = new DecimalTextField();
			bankTransferField.setColumns(11);
			initializeValidatingComponent(bankTransferField,
					"receipt.xferAmount", true);
		}
		return bankTransferField;
	}

	private DecimalTextField getDiscountField() {
		if (discountField == null) {
			discountField = new DecimalTextField();
			discountField.setColumns(11);
			initializeValidatingComponent(discountField,
					"receipt.discountedAmount", true);
		}
		return discountField;
	}

	private ValueLabel getTotalField() {
		if (totalField == null) {
			totalField = new ValueLabel();
			totalField.setColumns(11);
			totalField.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return totalField;
	}

	/**
	 * Read-only display that shows the account's outstanding amount, or that amount minus the
	 * payment total after updateModelFromFields.
	 */
	private ValueLabel getBalanceField() {
		if (balanceField == null) {
			balanceField = new ValueLabel();
			balanceField.setColumns(11);
			balanceField.setHorizontalAlignment(SwingConstants.RIGHT);
			balanceField.setHighlight(2);
		}
		return balanceField;
	}

	private JTextField getReceiptNoField() {
		if (receiptNoField == null) {
			receiptNoField = new JTextField();
			receiptNoField.setColumns(11);
			// The document is built with the value 10 and a pattern that matches a backslash, a
			// percent sign or an underscore.
			receiptNoField.setDocument(new MixedCaseRegexDocument(10,
					"\\\\|\\%|\\_"));
			// The hint tells the user a blank number is generated on accept, which fits
			// validateModel checking uniqueness only for a non-blank entry.
			ValidationComponentUtils
					.setInputHint(
							receiptNoField,
							"<html>Enter the Receipt Number.<br>Leave <b>blank</b> to <b>generate</b> a number on <b>Accept.</b></html>");
		}
		return receiptNoField;
	}

	private DateChooser getReceiptDateField() {
		if (receiptDateField == null) {
			receiptDateField = new DateChooser();
			receiptDateField.getEditor().setColumns(8);
			receiptDateField.putClientProperty("selectOnFocus", Boolean.FALSE);

			// Dates can be picked from five years before now up to the moment this chooser is
			// created; the upper bound is fixed then and does not move while the panel stays open.
			Calendar earliestDate = Calendar.getInstance();
			earliestDate.add(Calendar.YEAR, -5);
			receiptDateField.setSelectableDateRange(earliestDate.getTime(),
					new Date());

			// The initial date comes from getStoredReceiptDate, so it can be a remembered earlier
			// date rather than today.
			receiptDateField.setDate(getStoredReceiptDate());
			initializeValidatingComponent(receiptDateField,
					"ReceiptDate", true);
		}
		return receiptDateField;
	}

	/**
	 * Returns the date stored under the user preference key LastReceiptDate for this class's
	 * package, but only when the Receipting.StoreDate parameter is true. A missing or false
	 * parameter, or a stored value of 0 or less (the default -1 when nothing is stored), gives the
	 * current date and time instead.
	 */
	private Date getStoredReceiptDate() {
		Boolean storeDate = Parameters
				.getBoolean("Receipting.StoreDate");
		if (storeDate != null && storeDate) {
			long longDate = Preferences.userNodeForPackage(this.getClass())
					.getLong("LastReceiptDate", -1);
			if (longDate > 0) {
				return new Date(longDate);
			}
		}
		return new Date();
	}

	/**
	 * Displays the patient's outstanding balance for the account.
	 */
	protected void updateFieldsFromModel() {

		// With an account, the balance field shows its patient outstanding amount and focus moves
		// to the receipt number; an exception while reading the account is shown to the user
		// rather than thrown on. Without an account, all fields are emptied.
		if (getAccount() != null) {
			try {
				getBalanceField().setText(
						Utils.doubleToDecimalString(getAccount()
								.getPatientOutstanding()));
			} catch (Exception e) {
				Application.showException(e);
			}

			getReceiptNoField().requestFocus();
		} else
			clearFields();
	}

	/**
	 * clears the payment fields
	 */
	private void clearFields() {

		// Empties the text of every entry and display field; the date chooser is fetched, but its
		// date is not reset here.
		getReceiptNoField().setText("");
		getReceiptDateField();
		getCashField().setText("");
		getCardField().setText("");
		getChequeField().setText("");
		getBankTransferField().setText("");
		getDiscountField().setText("");
		getTotalField().setText("");
		getBalanceField().setText("");

	}

	/**
	 * enables or disables the payment fields
	 * 
	 * @param enabled
	 */
	private void enableFields(boolean enabled) {

		// Total and balance are display labels, but they are enabled and disabled together with
		// the inputs.
		getReceiptNoField().setEnabled(enabled);
		getReceiptDateField().setEnabled(enabled);
		getCashField().setEnabled(enabled);
		getCardField().setEnabled(enabled);
		getChequeField().setEnabled(enabled);
		getBankTransferField().setEnabled(enabled);
		getDiscountField().setEnabled(enabled);
		getTotalField().setEnabled(enabled);
		getBalanceField().setEnabled(enabled);

	}

	/**
	 * Reads the entered amounts and updates the total and balance fields.
	 */
	public void updateModelFromFields() {

		// Take user input into the relevant amount property
		cashAmount = getValue(getCashField());
		cardAmount = getValue(getCardField());
		chequeAmount = getValue(getChequeField());
		transferAmount = getValue(getBankTransferField());
		discountAmount = getValue(getDiscountField());

		// Example: cash 100, card 50, cheque 0, transfer 0 and discount 20 give a total of 170;
		// with a patient outstanding of 300, the balance shown is 300 - 170 = 130, and it goes
		// negative when more is paid than owed.
		getTotalField().setText(
				Utils.doubleToDecimalString(getTotalPaymentAmount()));
		// The balance stays 0 when there is no account or when reading the outstanding amount
		// throws; the exception is only logged here.
		double balance = 0;
		try {
			if (getAccount() != null) {
				balance = getAccount().getPatientOutstanding()
						- getTotalPaymentAmount();
			}
		} catch (Exception e) {
			LogUtils.logException(e);
		}

		getBalanceField().setText(Utils.doubleToDecimalString(balance));
		getReceiptDateField().setDate(getReceiptDate());

	}

	/**
	 * Commits the field's pending text first so the value reflects what is typed. Text that does
	 * not parse leaves the result at 0, so invalid input counts as no payment here, while
	 * validateAmount reports it as an error.
	 */
	private double getValue(DecimalTextField field) {
		double value = 0;
		try {
			field.commitEdit();
			value = Utils.toNonNullValue((Double) field.getValue());
		} catch (ParseException e) {

		}

		return value;
	}

	/**
	 * Validates the account, receipt date, receipt number and payment
	 * amounts.
	 */
	@Override
	public ValidationResult validateModel() {
		// All problems are collected rather than stopping at the first, so one call can report
		// several errors.
		ValidationResult result = new ValidationResult();

		if (getAccount() == null) {
			result.add(new SimpleValidationMessage(
					"Account No is a mandatory field", Severity.ERROR,
					"Account"));
		}
		// Receipt date must be valid
		getReceiptDateField().validate();
		// getReceiptDateField is called on the line above, so the direct field access here sees a
		// created chooser; a null date, or one the chooser reports as invalid, adds one error
		// under the ReceiptDate key.
		if (receiptDateField.getDate() == null || !receiptDateField.isValid()) {
			result.add(new SimpleValidationMessage("Receipt Date is invalid",
					Severity.ERROR, "ReceiptDate"));
		}

		// If manual entry validate uniqueness check on receipt number
		if (!ValidationUtils.isBlank(getReceiptNoField().getText())
				&& !getReceiptNo().equals(prevReceiptNo)) {
			// Only a non-blank number that differs from prevReceiptNo is looked up. For example,
			// entering a free R1 stores R1, validating R1 again skips the lookup, and changing to
			// R2 triggers a new one. A used number leaves prevReceiptNo unchanged. The blank test
			// uses the raw text, while the comparison and lookup use the trimmed number.
			if (Receipt.isNumberUsed(getReceiptNo())) {
				result.add(new SimpleValidationMessage(
						"Receipt No "
								+ getReceiptNo()
								+ " has already been used \nPlease use another Receipt Number.",
						Severity.ERROR, "ReceiptNo"));
			} else {
				prevReceiptNo = getReceiptNo();
			}
		}

		// Each amount is checked on its own, and a blank field produces no message.
		validateAmount(result, "receipt.cashAmount", "Cash",
				getCashField());
		validateAmount(result, "receipt.cardAmount", "Card",
				getCardField());
		validateAmount(result, "receipt.chequeAmount", "Cheque",
				getChequeField());
		validateAmount(result, "receipt.xferAmount", "Bank Transfer",
				getBankTransferField());
		validateAmount(result, "receipt.discountedAmount",
				"Discount", getDiscountField());
		return result;
	}

	/**
	 * Adds at most one message per field: one for an entry that does not parse, or one for a
	 * parsed value below zero such as -5. The amount argument is the word used in the message
	 * text, and model is the key the message is attached to.
	 */
	private void validateAmount(ValidationResult result, String model,
			String amount, DecimalTextField field) {
		if (!ValidationUtils.isBlank(field.getText())) {
			try {
				field.commitEdit();
				if (Utils.toNonNullValue((Double) field.getValue()) < 0) {
					result.add(new SimpleValidationMessage(String.format(
							"%s amount cannot be less than zero", amount),
							Severity.ERROR, model));
				}
			} catch (ParseException e) {
				result.add(new SimpleValidationMessage(String.format(
						"Invalid %s Amount entered", amount), Severity.ERROR,
						model));
			}
		}
	}

	/**
	 * This and the following amount getters return the values cached by the last
	 * updateModelFromFields call, not the fields' current text.
	 */
	public double getCreditCardAmount() {

		return cardAmount;
	}

	public double getCashAmount() {

		return cashAmount;
	}

	public double getDiscountAmount() {

		return discountAmount;
	}

	public double getChequeAmount() {

		return chequeAmount;
	}

	public double getTransferAmount() {

		return transferAmount;
	}

	/**
	 * 
	 * @return receipt date
	 */
	public Date getReceiptDate() {
		// Reads the chooser field directly, so the chooser must already have been created by
		// getReceiptDateField.
		return receiptDateField.getDate();
	}

	/**
	 * 
	 * @return receipt number
	 */
	public String getReceiptNo() {
		// Returns the trimmed text and reads the field directly, so getReceiptNoField must have
		// run first.
		return receiptNoField.getText().trim();
	}

	protected Account getAccount() {
		return account;
	}

	/**
	 * A null account clears and disables the fields; any other account enables them.
	 */
	protected void setAccount(Account account) {

		if (account == null) {
			clearFields();
			enableFields(false);
		}

		else
			enableFields(true);

		// The account is pushed into the chooser only when it differs, so a call that came from
		// the chooser's own property change does not set it again.
		if (!Utils.equals(getPatientAccountChooserPanel().getAccount(), account)) {
			patientAccountChooserPanel.setAccount(account);
		}

		Account oldAccount = this.account;
		// The property change and refresh happen only on a real change, compared with
		// Utils.equals; the handler below is still told on every call, even for the same account.
		if (!Utils.equals(this.account, account)) {
			this.account = account;
			firePropertyChange(PROPERTYNAME_ACCOUNT, oldAccount, account);
			refresh();

		}

		if (paymentContentHandler != null) {
			paymentContentHandler.setAccount(account);
		}

	}

	/**
	 * Recomputes the sum from the cached amounts on every call and stores it in
	 * totalPaymentAmount, with discount counted as part of the total.
	 */
	public double getTotalPaymentAmount() {

		totalPaymentAmount = cashAmount + cardAmount + chequeAmount
				+ transferAmount + discountAmount;

		return totalPaymentAmount;
	}

	public void setReceiptNo(String text) {

		// Writes the text straight into the field with no trimming; a later getReceiptNo returns
		// the trimmed form.
		receiptNoField.setText(text);

	}

	/**
	 * @return the content handler
	 */
	public PaymentContentHandler getPaymentContentHandler() {
		return paymentContentHandler;
	}

	/**
	 * Asks the manager for every handler of type paymentContent, keeps and clears each
	 * PaymentContentHandler among them, and leaves the last one found as the active handler.
	 */
	private void loadPaymentContentHandlers() {

		if (contentHandlerManagerImpl != null) {
			contentHandlerList = contentHandlerManagerImpl
					.getContentHandlersForType(PAYMENT_CONTENT);
			if (contentHandlerList != null) {
				for (ContentHandler currContentHandler : contentHandlerList) {
					if (currContentHandler instanceof PaymentContentHandler) {
						cardContentHandlerList
								.add((PaymentContentHandler) currContentHandler);
						paymentContentHandler = (PaymentContentHandler) currContentHandler;
						paymentContentHandler.clear();
					}
				}
			}
			// With more than one handler of any kind registered, the user picks one in a dialog.
			// For example, handlers A then B make B active after the loop, and choosing A replaces
			// it. Cancelling returns early and keeps the handler the loop left active.
			if (contentHandlerList != null && contentHandlerList.size() > 1) {
				ContentHandlerSelectionDialog dialog = new ContentHandlerSelectionDialog(
						GaldaFen.getMainFrame(), contentHandlerList);
				dialog.setVisible(true);
				if (dialog.isCancelled()) {
					return;
				}
				paymentContentHandler = (PaymentContentHandler) dialog
						.getSelectedContentHandler();
				// The handler picked in the dialog is cleared, just as each handler was in the
				// loop.
				paymentContentHandler.clear();
			}
		}
	}

}
