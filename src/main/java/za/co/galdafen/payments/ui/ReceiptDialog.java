/*
 * Modal dialog that collects the receipt details for a payment: a receipt number and a receipt
 * date, plus a cheque number, credit card details and cash tendered when the amounts passed in
 * call for them. The constructor builds only the sections those amounts need and prefills the
 * number and date. Input verifiers check each field as focus leaves it. Pressing OK runs
 * validateAll, which rechecks everything and looks the number up in two tables before it sets
 * result to OK_OPTION and disposes. Callers read getResult and the getters after the dialog
 * returns.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DateTextField;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.payments.CreditCardDetails;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ReceiptDialog extends JDialog {
	public static final int OK_OPTION = 0;
	public static final int CANCEL_OPTION = 2;
	
	/**
	 * Stays CANCEL_OPTION unless OK passes validateAll, so closing the dialog any other way
	 * reports a cancel.
	 */
	private int result = CANCEL_OPTION;
	private String receiptNo;
	private Date receiptDate;
	private String chequeNo;
	private CreditCardDetailsEntryPanel ccPanel;
	private CashPaymentEntryPanel cashPaymentPanel;
	private JTextField receiptNoText;
	private JTextField chequeNoText;
	private DateTextField receiptDateText;
	private boolean ccClaim;
	
	public ReceiptDialog(String receiptNo, Date receiptDate, Account account, boolean ccClaim, double cash, double ccAmount, double cheque, PaymentContentHandler paymentContentHandler) {
		// The true flag makes the dialog modal, so showing it blocks the caller until dispose is
		// called.
		super(GaldaFen.getMainFrame(), Strings.getString("PaymentReceipt"), true);
		
		this.ccClaim = ccClaim;
		this.receiptNo = receiptNo;
		this.receiptDate = receiptDate;
		
		// With no number supplied, the practice's next receipt number is stored in both the
		// parameter and the field, so the prefill further down uses it.
		if (receiptNo == null)
			receiptNo = this.receiptNo = Practice.getInstance().getNextReceiptNo();
			
		getContentPane().setLayout(new BorderLayout());
		
		JPanel body = new JPanel();
		body.setLayout(new VerticalLayout(1));
		body.setBorder(new EmptyBorder(3,5,3,5));
		getContentPane().add(body, BorderLayout.CENTER);
		
		TitledPanel settlementPanel = new TitledPanel(Strings.getString("Receipt"));
		settlementPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
		settlementPanel.add(new FieldLabel(Strings.getString("ReceiptNumber")));
		settlementPanel.add(receiptNoText = new JTextField(10));
		receiptNoText.setDocument(new MixedCaseRegexDocument(25, "\\\\|\\%|\\_|\\'"));
		// Runs when focus tries to leave the field. Returning false keeps focus in the field.
		receiptNoText.setInputVerifier(new InputVerifier(){
			@Override
			public boolean verify(JComponent input) {
				return validateReceiptNo();
			}});
		
		settlementPanel.add(new FieldLabel("Date"));
		settlementPanel.add(receiptDateText = new DateTextField());
		receiptDateText.setInputVerifier(new InputVerifier(){
			@Override
			public boolean verify(JComponent input) {
				return validateReceiptDate();
			}
			
		});
			
		body.add(settlementPanel);
		
		if (paymentContentHandler != null && paymentContentHandler.getReceiptPanel() != null)
			body.add(paymentContentHandler.getReceiptPanel());
		
		// Cheque number
		if (cheque > 0) {
			// The cheque section and chequeNoText exist only for a positive cheque amount.
			// Otherwise chequeNoText stays null and validateAll skips it.
			TitledPanel cqPanel = new TitledPanel("Cheque Number");
			cqPanel.add(new FieldLabel(Strings.getString("ChequeNumber")));
			cqPanel.add(chequeNoText = new JTextField(16));
			chequeNoText.setDocument(new MixedCaseRegexDocument(16, "\\\\"));
			chequeNoText.setInputVerifier(new InputVerifier(){
				@Override
				public boolean verify(JComponent input) {
					// This verifier always passes. It only copies the trimmed text; validateAll
					// copies it again, so chequeNo stays null only if the field was never shown.
					chequeNo = chequeNoText.getText().trim();
					return true;
				}});
			body.add(cqPanel);
		}

		if (this.ccClaim) {
			// This local TitledPanel shadows the ccPanel field, so this.ccPanel is the entry panel
			// that validateAll and getCreditCardDetails use.
			TitledPanel ccPanel = new TitledPanel(Strings.getString("CreditCardDetails"));
			CreditCardDetails ccDetails = new CreditCardDetails();
			ccPanel.add(this.ccPanel = new CreditCardDetailsEntryPanel(ccDetails, account, ccAmount));
			this.ccPanel.setRequired(true);
			body.add(ccPanel);
		}
		
		// Without a positive cash amount this section is not built, and getChange and getTendered
		// return 0.
		if (cash > 0) {
			TitledPanel cashPanel = new TitledPanel(Strings.getString("CashPayment"));
			cashPanel.add(cashPaymentPanel = new CashPaymentEntryPanel(cash));
			body.add(cashPanel);
		}
		
		JPanel spacePanel = new JPanel();		
		body.add(spacePanel);
		
		JPanel buttons = new JPanel();
		buttons.setLayout(new ButtonAreaLayout());
		buttons.setBorder(new EmptyBorder(3,3,3,3));
		JButton ok = new JButton(Strings.getString("Ok"));
		ok.setMnemonic('O');
		// Moving focus to OK first runs the verifier of the field being left. Cancel turns this
		// off so an invalid field cannot stop the user from leaving.
		ok.setVerifyInputWhenFocusTarget(true);
		ok.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		buttons.add(ok);
		
		JButton cancel = new JButton(Strings.getString("Cancel"));
		cancel.setMnemonic('C');
		cancel.setVerifyInputWhenFocusTarget(false);
		cancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		buttons.add(cancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
				
		if (receiptNo != null)
			receiptNoText.setText(receiptNo);
		else
			receiptNoText.setText(Practice.getInstance().getNextReceiptNo());
		
		// A null date defaults to now, and that value is shown in the date field.
		if (this.receiptDate == null)
			this.receiptDate = new Date();
		receiptDateText.setDate(this.receiptDate);
		
		pack();
		setLocationRelativeTo(null);
	}
	
	/**
	 * Assumes dd/mm/... text, reading day from positions 0-1 and month from 3-4. A shorter string
	 * is reported as an invalid date. Range errors reset the
	 * field to today.
	 */
	private boolean validateReceiptDate() {
		// Check that receipt Date is not in the future.
		String receiptDateStr = receiptDateText.getText().trim();

		if (receiptDateStr.length() == 0) {
			Application.showValidationError("Receipt Date is required");
			receiptDateText.requestFocus();
			return false;
		}
			
		try {
			// Validate day of the month
			if (receiptDateStr.length() < 5)
				throw new NumberFormatException();
			// Example: 1/2/2024 gives the substring "1/", which parseInt rejects, so the catch
			// branch reports an invalid date and resets the field to today.
			int day = Integer.parseInt(receiptDateStr.substring(0,2));
			if ((day > 31) || (day < 1)) {
				Application.showValidationError("<b>" + receiptDateStr.substring(0,2) + "</b>"
					+ " is not a valid day"
					+ " <br><br>Dates should be in the format" 
					+ "<b> dd/mm/yycc</b>"
					+ "<br><b>dd</b> should be in the range <b>01 - 31</b>" 
					);
				receiptDateText.setDate(new Date());
				return false;
			}
			
			// Validate month
			int month = Integer.parseInt(receiptDateStr.substring(3,5));
			if ((month > 12) || (month < 1)) {
				Application.showValidationError("<b>" + receiptDateStr.substring(3,5) + "</b>"
					+ " is not a valid month"
					+ " <br><br>Dates should be in the format" 
					+ "<b> dd/mm/yycc</b>"
					+ "<br><b>mm</b> should be in the range <b>01 - 12</b> where <b>01 = January</b>" 
					);
				receiptDateText.setDate(new Date());
				return false;
			}
		} catch (NumberFormatException e) {
			Application.showValidationError("<b>" + receiptDateStr + "</b>"
				+ " is not a valid date" 
				+ " <br><br>Dates should be in the format" 
				+ "<b> dd/mm/yycc</b>"
				);
			receiptDateText.setDate(new Date());
			return false;
		}
			
		try {
			// The whole text is parsed only after the day and month digits pass. A ParseException
			// leaves the typed text in the field.
			receiptDate = Utils.stringToDate(receiptDateStr);
		
		} catch (ParseException pex) {
			Application.showValidationError("Invalid receipt date entered.");
			return false;
		}
				
		// Check that date is not in the future
		if (receiptDate.after(new Date())) {
			Application.showValidationError("Future receipt dates are not allowed.");
			receiptDateText.setDate(new Date());
			return false;
		} else
			if (receiptDate.before(
					new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime())) {
				Application.showValidationError(GaldaFen.getMainFrame(), "The selected date is too old i.e. before the year 1900");
				receiptDateText.setDate(new Date());
    			return false;
			}
		
		// Check that receipt is not too old 6 months
		Calendar before = Calendar.getInstance();
		before.add(Calendar.MONTH, -6);
		if (receiptDate.before(before.getTime()))
			Application.showWarning("The receipt date is over 6 months old.");
		
		return true;
	}

	protected void cancelButtonActionPerformed(ActionEvent evt) {
		result = CANCEL_OPTION;
		this.dispose();
	}

	/**
	 * When validateAll fails the dialog stays open and result is unchanged.
	 */
	protected void okButtonActionPerformed(ActionEvent evt) {
		if (validateAll()) {
			result = OK_OPTION;
			this.dispose();
		}
	}
	
	/**
	 * Stores the trimmed text in receiptNo, so getReceiptNo returns the trimmed value. A blank
	 * number or an existing Receipt fails. A CacheException is logged and the number is accepted,
	 * which leaves the table lookups in validateAll to decide.
	 */
	private boolean validateReceiptNo() {
		receiptNo = receiptNoText.getText().trim();
		
		if (receiptNo.length() == 0) {
			Application.showValidationError(Strings.formatString("RequiredField", Strings.getString("ReceiptNumber")));
			return false;
		}
		
		try {
			
			Receipt receipt = Receipt.getReceipt(receiptNo);
			
			if (receipt == null)
				return true;
			else {
				Application.showValidationError("This receipt number has been used before. \n\n Please enter a different number.");
				return false;
			}
		} catch (CacheException cex) {
			LogUtils.logException(cex);
			return true;
		}
	}
	
	/**
	 * Checks run in this order: copy the cheque text, check the card details when a claim was
	 * requested, check the receipt number and date, then look the number up in RECEIPTS and
	 * REMIT_BATCH. The first failure returns false, and a CacheException during the lookups is
	 * shown and blocks OK.
	 */
	private boolean validateAll() {
		
		if (chequeNoText != null)
			chequeNo = chequeNoText.getText().trim();
		
		if (ccClaim && ccPanel != null && !ccPanel.validateAll())
			return false;
		
		if (!validateReceiptNo() || !validateReceiptDate())
			return false; 

		// now check that the receipt does not already exist in the receipts or remittance tables
		try {
			// check the receipts table
			if (CacheManager.exists("RECEIPTS",  "RECEIPTNO", SQLUtils.valueToParam(receiptNo.replaceAll("([^\\\\]?)([\\\\?%_])", "$1\\\\$2")))) {
				Application.showValidationError(this, "Receipt Number " + receiptNo + " already "
					+ "exists.\n"
					+ "Please use another Receipt Number.");
				receiptNoText.requestFocus();
				return false;
			}
			
			// now check the remit table
			if (CacheManager.exists("REMIT_BATCH",  "RCPT_NO", SQLUtils.valueToParam(receiptNo.replaceAll("([^\\\\]?)([\\\\?%_])", "$1\\\\$2")))) {
				Application.showValidationError(this, "Receipt Number " + receiptNo + " already "
					+ "exists.\n"
					+ "Please use another Receipt Number!.");
				receiptNoText.requestFocus();
				return false;
			}
			
			return true;
		} catch (CacheException cex) {
			Application.showException(cex);
			return false;
		}
	}

	public int getResult() {
		return result;
	}

	public String getReceiptNo() {
		return receiptNo;
	}

	public String getChequeNo() {
		return chequeNo;
	}

	public Date getReceiptDate() {
		return Utils.cloneDate(receiptDate);
	}
	
	
	public double getChange() {
		return cashPaymentPanel == null ? 0.0d : cashPaymentPanel.getChange();
	}
	
	public double getTendered() {
		return cashPaymentPanel == null ? 0.0d : cashPaymentPanel.getTendered();
	}
	
	/**
	 * Null when the dialog was opened without a credit card claim.
	 */
	public CreditCardDetails getCreditCardDetails() {
		return ccPanel == null ? null : ccPanel.getCcDetails();
	}

}
