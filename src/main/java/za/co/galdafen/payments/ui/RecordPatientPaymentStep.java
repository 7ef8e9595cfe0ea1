/*
 * Records a patient payment. The step validates either the payment panel or a pluggable payment
 * handler, settles the receipt number and date, and lets the user confirm a receipt dialog. It
 * then turns the tendered amounts into payment and discount transactions and writes them with the
 * receipt in one database transaction. It optionally prints the receipt and finally moves to
 * AllocateCreditsStep with the new transactions. The account is shared with the panel through its
 * "account" property, and a system account is held as null.
 */
package za.co.galdafen.payments.ui;

import com.jgoodies.validation.ValidationResult;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.AbstractUIStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.CommittingUIStep;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.oaf.events.UIStepListener;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

public class RecordPatientPaymentStep extends AbstractUIStep implements CommittingUIStep, PropertyChangeListener {
	private RecordPatientPaymentPanel	ui = null;
	private Account						account = null;
	private String						receiptNumber = null;
	private Date						receiptDate = null;
	/**
	 * Taken from the panel at the start of each accept and read afterwards by createReceipt. Null
	 * means every amount comes from the panel itself.
	 */
	private PaymentContentHandler		paymentHandler;

	/**
	 * The step starts with one action group holding accept and discard, which drive accept and
	 * discardChanges.
	 */
	public RecordPatientPaymentStep(Task task, UIStep parent) {
		super(task, "Record Patient Payment", null, parent);
		
		ActionGroup group = new ActionGroup();
		
		group.addAction(new AcceptStepAction(this));
		group.addAction(new DiscardStepAction(this));
		
		addActionGroup(group);
    }

    /**
     * Builds the panel once and subscribes to its account property before pushing the current
     * account, so later account changes made in the panel flow back through propertyChange.
     */
    public JComponent getUI() {
		if(this.ui == null) {
			this.ui = new RecordPatientPaymentPanel();
			this.ui.addPropertyChangeListener("account", this);
			this.ui.setAccount(getAccount());
		}
		return this.ui;
	}

	/**
	 * Returns null when no account is set or the account is a system account. The receipt, its
	 * items and the next step all take their account through here.
	 */
	private Account getAccount() {
		return (this.account == null ? null : (this.account.isSystemAccount() ? null : this.account));
	}

	/**
	 * Returns false to keep the user on this step after validation errors, a declined zero
	 * receipt, or a cancelled or failed receipt. Returns true only after switching to
	 * AllocateCreditsStep.
	 */
	public boolean accept() throws ValidationException {
		paymentHandler = ui.getPaymentContentHandler();
		ValidationResult result=null;
		// A handler with its own validation is checked through its own UI. If that UI is null,
		// result stays null and validation passes.
		if (paymentHandler!=null && paymentHandler.hasOwnValidation()) {
			if (paymentHandler.getUI()!=null) {
				result = paymentHandler.getUI().validateModel();
			}
		} else {
			result = ui.validateModel();
		}
		ArrayList<Transaction> transactions;
		boolean alloc = false, confirmed;
				
		if(result!=null && result.hasErrors()) {
			Application.showValidationMessages(result);
			return false;
		}
		
		if (paymentHandler!=null && paymentHandler.getUI()!=null) {
			// Amounts within 0.001 of zero count as nothing, so 0.0005 gives no receipt. With a
			// handler, a positive discount alone still makes alloc true.
			alloc = (Math.abs(paymentHandler.getAmount())>0.001) || (paymentHandler.getDiscountAmount().doubleValue()>0);
			this.receiptNumber = paymentHandler.getReceiptNo();
			this.receiptDate  = paymentHandler.getReceiptDate();
			// A number is drawn from the practice sequence only when none was entered and there is
			// something to receipt. It is written back so the screen shows the same number.
			if(ValidationUtils.isBlank(this.receiptNumber) && alloc) {
				this.receiptNumber = Practice.getInstance().getNextReceiptNo();
				paymentHandler.setReceiptNo(this.receiptNumber);
			}
		}
		else {
			alloc = (Math.abs(this.ui.getTotalPaymentAmount())>0.001);
			this.receiptNumber = this.ui.getReceiptNo();
			this.receiptDate = ui.getReceiptDate();
			if(ValidationUtils.isBlank(this.receiptNumber) && alloc) {
				this.receiptNumber = Practice.getInstance().getNextReceiptNo();
				this.ui.setReceiptNo(this.receiptNumber);
			}
		}
		
		// A zero receipt needs explicit confirmation and then skips createReceipt, so
		// AllocateCreditsStep receives an empty array.
		if(!alloc) {
			confirmed = (Application.showConfirmation("The receipt total is Zero.\nDo you want to continue anyway", "Confirmation") == JOptionPane.YES_OPTION);
			if(!confirmed)
				return false;
		}

		// Card and cash amounts always come from the panel, even when a handler supplied the
		// validation and amount.
		double ccAmount = ui.getCreditCardAmount();
		double cashAmount = ui.getCashAmount();
		boolean isCreditcardAmount=ccAmount>0;
		
		transactions = new ArrayList<Transaction>();
		
		if(alloc) {
			// createReceipt fills this list in place, and the same list is passed on to the next
			// step.
			if(!createReceipt(ccAmount, cashAmount, isCreditcardAmount, transactions))
				return false;
		}
		
		Application.getInstance().setUiStep(new AllocateCreditsStep(this.task, this.parentStep, getAccount(), transactions.toArray(new Transaction[transactions.size()])));
		
		return true;		
	}
	
	/**
	 * Returns false with nothing written if the dialog is cancelled or the handler's processing
	 * fails, and false after a failed write. Returns true once the receipt and its items are
	 * committed.
	 */
	private boolean createReceipt(double ccAmount,
			double cashAmount, boolean isCreditcardAmount,
			ArrayList<Transaction> transactions) {
		Receipt receipt = null;
		ReceiptDialog capture = null;
		Connection connection = null;
		List<Transaction> items = transactions;
		boolean printReceipt = true, isCC=false;
		String chequeNo=null;
		Double chequeTendered=0d, chequeChange=0d;
		PaymentContent content = null;
		
		// Card details are requested in the dialog only when a handler exists, there is a card
		// amount, and the handler asks for them.
		isCC = (paymentHandler!=null && isCreditcardAmount ? paymentHandler.getCCDetailsFromReceiptDialog() : false);
		capture = new ReceiptDialog(this.receiptNumber, this.receiptDate, account, isCC, cashAmount, ui.getTotalPaymentAmount(), ui.getChequeAmount(), paymentHandler);

		// The flag is cleared at the top of the loop and not set again inside it, so the dialog is
		// shown once per call.
		while(printReceipt) {
			printReceipt = false;
			capture.setVisible(true);
			// A dialog result of 2 ends the receipt before anything is processed or written.
			if(capture.getResult() == 2) {
				return false;
			}
			// Values confirmed in the dialog replace the number and date settled in accept.
			this.receiptNumber = capture.getReceiptNo();
			this.receiptDate = capture.getReceiptDate();
			chequeNo = capture.getChequeNo();
			chequeTendered = capture.getTendered();
			chequeChange = capture.getChange();
			if (paymentHandler!=null) {
				// Content is sent to the handler when it has its own UI or there is a card amount.
				// Only a handler without a UI gets the card amount and the dialog's card details.
				if (paymentHandler.getUI()!=null || ui.getCreditCardAmount()>0) {
					content = new PaymentContent();
					content.setTranRef(this.receiptNumber);
					if (paymentHandler.getUI()==null) {
						content.setAmount(ui.getCreditCardAmount());
						content.setCreditCardDetails(capture.getCreditCardDetails());
					}
					paymentHandler.setContent(content);
					paymentHandler.processContent();
					if (paymentHandler.failed()) {
						return false;
					}
				}
			}
		}		
		receipt = new Receipt(getAccount());
		receipt.setReceiptNo(this.receiptNumber);
		receipt.setReceiptDate(this.receiptDate);
		receipt.setChequeNo(chequeNo);
		// Without a handler, each panel tender becomes its own item. A handler without a UI
		// replaces the card item with its own transaction. A handler with a UI supplies the
		// discount and the transaction and overrides the receipt date.
		if (paymentHandler==null) {
			createDiscountItem(receipt, items, ui.getDiscountAmount());				
			createReceiptItem(receipt, items, cashAmount,1);
			createReceiptItem(receipt, items, ui.getChequeAmount(),2);
			createReceiptItem(receipt, items, ccAmount, 5);
			createReceiptItem(receipt, items, ui.getTransferAmount(), 3);				
		}
		else {
			if (paymentHandler.getUI()==null) {
				createDiscountItem(receipt, items, ui.getDiscountAmount());				
				createReceiptItem(receipt, items, cashAmount,1);
				createReceiptItem(receipt, items, ui.getChequeAmount(),2);
				createReceiptItem(receipt, items, ui.getTransferAmount(), 3);				
				if (paymentHandler.getTransaction()!=null) items.add(paymentHandler.getTransaction());
			} else {
				createDiscountItem(receipt, items, paymentHandler.getDiscountAmount());				
				receipt.setReceiptDate(paymentHandler.getReceiptDate());
				if (paymentHandler.getTransaction()!=null) items.add(paymentHandler.getTransaction());
			}
		}
		
		// The receipt and items share one connection with auto-commit off, so they commit
		// together. Any exception shows the error and returns false before commit.
		try {
			connection = CacheManager.createConnection();
			connection.setAutoCommit(false);
			
			receipt.write(connection);
	        // The date is saved to user preferences in epoch milliseconds after the receipt write
	        // but before the items. It stays saved even if a later write fails.
	        Boolean storeDate = Parameters.getBoolean("Receipting.StoreDate");
	        if (storeDate!=null && storeDate) {
				Preferences prefs = Preferences.userNodeForPackage(getClass());
				prefs.putLong("LastReceiptDate",this.receiptDate.getTime());
	        }

			for(Transaction item : items) {
				item.write(connection);
			}
			connection.commit();
		}
		catch(Exception e) {
			Application.showException(e);
			return false;
		}
		finally {
			// Closing is attempted whether the writes succeeded or not; a close failure is only
			// logged.
			if(connection != null) {
				try {
					connection.close();
				}
				catch(SQLException e) {
					LogUtils.logException(e);
				}

				connection = null;
			}
		}

		if(Practice.getInstance().isPrintReceipts())
			printReceipt(receipt, items, content, chequeNo, chequeTendered, chequeChange);
		
		return true;
	}

	/**
	 * Skips NaN and non-positive amounts. Otherwise it adds a receipt-referenced payment whose
	 * amount is negated and charged wholly to the patient: for example, cash of 150.00 gives
	 * amount -150.00, patient amount -150.00 and medical aid amount 0.
	 */
	private void createReceiptItem(Receipt receipt, List<Transaction> items, double amount, int subType) {
		if (!((Double)amount).isNaN() && amount>0) {
			Transaction item = new Transaction(receipt.getAccount());
			
			item.setReferenceNumber(receipt.getReceiptNo());
			item.setRefType(Transaction.RefType.REFTYPE_RECEIPT.ordinal());
			item.setAmount(-amount);
			item.setMedicalAidAmount(0.0);
			item.setPatientAmount(-amount);
			item.setType(Transaction.TYPE_PAYMENT);
			item.setSubType(subType);
			
			items.add(item);
		}
	}

	/**
	 * Works like createReceiptItem, except the negated discount also carries negated VAT from the
	 * practice, which is set only when getVat returns a value.
	 */
	private void createDiscountItem(Receipt receipt, List<Transaction> items, double discount) {
		if (!((Double)discount).isNaN() && discount>0) {
			Transaction item = new Transaction(receipt.getAccount());
			
			item.setReferenceNumber(receipt.getReceiptNo());
			item.setRefType(Transaction.RefType.REFTYPE_RECEIPT.ordinal());
			item.setAmount(-discount);
			Double vat = Practice.getInstance().getVat(discount);
			if (vat!=null) item.setVat(-vat);
			item.setMedicalAidAmount(0.0);
			item.setPatientAmount(-discount);
			item.setType(1);
			item.setSubType(2);
			
			items.add(item);
		}
	}

	public boolean discardChanges() {
		return true;
	}

	public ValidationResult validate() {
		return ValidationResult.EMPTY;
	}

	/**
	 * Keeps the step's account in line with account changes raised by the panel.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		if(e.getPropertyName().equals("account"))
			setAccount((Account) e.getNewValue());
	}

	public void addStepListener(UIStepListener listener) {
	}

	public void removeStepListener(UIStepListener listener) {
	}

	/**
	 * The field stores a system account as null, but the panel receives the account exactly as
	 * passed.
	 */
	public void setAccount(Account account) {
		this.account = (account == null ? null : (account.isSystemAccount() ? null : account));
		if(this.ui != null)
			this.ui.setAccount(account);
	}

	/**
	 * Uses the slip printer when the practice is set up for one. Otherwise it builds and prints
	 * the Receipt Jasper report from the receipt and its items.
	 */
	private void printReceipt(Receipt receipt, List<Transaction> items, PaymentContent content, String chequeNum, Double tendered, Double change) {
		if(Practice.getInstance().isPrintReceipts()) {
			if (Practice.getInstance().isUseSlipPrinter()) {
				SlipPrinter.printLabels(this.account, receipt, items, content, tendered , change);
			}
			else {
				JasperDocument document = new JasperDocument("Receipt", "reports/Receipt.jasper", new ReceiptDataSource(getAccount(), receipt, items,null), null, false);

				new JasperDocumentBuilder(document).buildDocument();
				JasperDocumentPrinter.printDocument(document);				
			}
		}
	}
	
	/**
	 * Refreshes the panel only when a non-system account is set, then runs the base activation.
	 */
	public void activate() {
		if(getAccount() != null) {
			this.ui.refresh();
		}
		super.activate();
	}
}
