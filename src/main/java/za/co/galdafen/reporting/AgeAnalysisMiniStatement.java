/*
 * Supplies a JasperReports data source for a mini statement covering one bill on an account. The
 * rows are the bill itself, one row per bill item, sub-rows for price modifiers, fee sub-items and
 * script items, the transactions allocated to the bill, and the credits returned by
 * Transaction.getUnallocatedCreditsForAccount for the account. No rows exist until the first
 * next() call runs build(), which fills the shared entries list and payments map and sums the
 * unallocated total, then sorts the rows. After that, each next() moves the row cursor forward.
 * getFieldValue answers each named report field from the current row, reading patient, medical aid
 * and doctor details from that row's bill.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.CompanyBillDetails;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.FeeBillItem;
import za.co.galdafen.billing.FeeSubItem;
import za.co.galdafen.billing.InsuranceMedical;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public final class AgeAnalysisMiniStatement implements JRDataSource {

	private Account account;
	private Bill bill;
	/**
	 * Report rows in their final sorted order; row indexes into this list, and the list stays null
	 * until build runs.
	 */
	private ArrayList<ReportEntry> entries;
	/**
	 * Keyed by transaction id, so several allocations from one transaction to this bill add into a
	 * single PaymentEntry instead of producing several rows.
	 */
	private HashMap<Long,PaymentEntry> payments;
	/**
	 * Set to -1 by build so that the first pre-increment in next() lands on index 0.
	 */
	private int row; 
	/**
	 * Sum of the unallocated amounts of every credit returned for the account, rounded once after
	 * summing; the "unallocated" field reports its negation on every row.
	 */
	private double unallocated;
	/**
	 * Replaced by each fee item that buildFeeEntries processes.
	 */
	private FeeSubItem[] fees;
	/**
	 * When true, and full details are on, hideDetails depends on whether the first account
	 * member's medical aid option is a company option.
	 */
	private boolean hideDetailsOnCompanyAccounts;
	
	/**
	 * One statement row. The defaults return -1 or null, so each subclass overrides only the
	 * columns it fills. A -1 bill or item number also takes part in the sort in build().
	 */
	private abstract static class ReportEntry {
    	public abstract Long getTranNo();
    	public abstract Date getDate();
    	/**
    	 * Defaults to the row's own date; bill-related rows override this to use their bill's date
    	 * so they sort next to the bill row.
    	 */
    	public Date getSortDate() {
    		return getDate();
    	}
    	public abstract int getSortOrder();
    	public long getBillNumber() {
    		return -1;
    	}
    	public int getItemNo() {
    		return -1;
    	}
    	public int getSubItemNo() {
    		return -1;
    	}
    	public String getCode() {
    		return null;
    	}
    	public abstract String getDescription();
    	public abstract Double getAmount();
    	public Double getPaid() {
    		return null;
    	}
    	public Double getQty() {
    		return null;
    	}
    	public Double getOnClaim() {
    		return null;
    	}
    	public abstract Double getDue();
    	public abstract String getOther();
    	public String getNappi() {
    		return null;
    	}
    	public String getNotes() {
    		return null;
    	}
    	public abstract String getComments();
    	public String getFlags() {
    		return null;
    	}
		public abstract Bill getBill();
		public abstract Diagnosis getDiagnosis();
    }
	
	/**
	 * Top-level row for the bill passed to the constructor. Equality is by bill, which lets
	 * buildBillEntry's contains check stop the same bill from being listed twice.
	 */
	private final class BillEntry extends ReportEntry {
		private Bill bill;
		public BillEntry(Bill bill) {
			this.bill = bill;
		}
		
    	/**
    	 * Returns null both when the bill has no transaction and when the cache lookup fails; the
    	 * sort then skips the transaction-number comparison for this row.
    	 */
    	public Long getTranNo() {
    		try {
    			if(bill.getBillTransaction() == null) {
    				Logger.getLogger(getClass().getName()).severe("Failed to find transaction for bill.");
    				return null;
    			} else
    				return bill.getBillTransaction().getId();
			} catch (CacheException e) {
        		Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
				return null;
			}
    	}
    	
    	public boolean equals(Object o) {
    		return 
    			o instanceof BillEntry &&
    			bill.equals(((BillEntry)o).bill);
    	}
    	
    	public int hashCode() {
    		return (int)bill.getBillNumber();
    	}
    	
    	/**
    	 * Interest bills are dated by their bill transaction; all other bills, and interest bills
    	 * whose transaction lookup fails, use the date of service.
    	 */
    	public Date getDate() {
    		if(bill.getInterestItem() != null) {
    			try {
    				return bill.getBillTransaction().getDate();
				} catch (CacheException e) {
					LogUtils.logException(e);
				}
    		}
    		return bill.getDateOfService();
    	}
    	
    	public int getSortOrder() {
    		return 0;
    	}
    	
    	public long getBillNumber() {
    		return bill.getBillNumber();
    	}
    	
    	/**
    	 * Only debit notes and interest bills carry a description here; an ordinary bill row has a
    	 * null description, which getFieldValue passes through as null.
    	 */
    	public String getDescription() {
    		if(bill.getDebitNoteItem() != null)
    			return bill.getDebitNoteItem().getDescription();
    		else if(bill.getInterestItem() != null)
    			return bill.getInterestItem().getDescription();
    		return null;
    	}
    	
    	/**
    	 * Rounded total price; buildBillEntry leaves the bill out entirely when this is zero.
    	 */
    	public Double getAmount() {
    		return
    			new Double(Utils.roundDecimalValue(bill.getTotalPrice()));
    	}
    	
    	public Double getOnClaim() {
    		return 
    			new Double(bill.getTotalOnClaim());
    	}
    	
    	/**
    	 * Uses getTotalPatientDue(true), rounded.
    	 */
    	public Double getDue() {
    		Object o = null;
    		return 
    			Utils.roundDecimalValue(
    				bill.getTotalPatientDue(true)
    			);
    	}
    	
    	public String getOther() {
    		return 
    			null;
    	}
    	
    	public String getNotes() {
    		try {
    			return 
    				bill.getBillTransaction().getNotes();
			} catch (CacheException e) {
        		Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
				return null;
			}
    	}
    	
    	public String getComments() {
    		return 
    			bill.getComments();
    	}
    	
    	/**
    	 * Worked example: total 500 and on claim 200 give a net of 300. A due of 0 yields "PD", a
    	 * due of 100 yields "PP", and a due of 300 yields null. A net of zero or less also yields
    	 * null. The due figure here comes from the no-argument getTotalPatientDue.
    	 */
    	public String getFlags() {
    		double roundedNet = Utils.roundDecimalValue(bill.getTotalPrice() - bill.getTotalOnClaim());
    		if(roundedNet > 0) {
    			double roundedDue = Utils.roundDecimalValue(bill.getTotalPatientDue());
    			if(roundedDue < roundedNet) {
    				if(roundedDue <= 0)
    					return "PD";
    				else
    					return "PP";
    			}
    		}
    		return null;
    	}
    	
    	/**
    	 * Debit notes and interest bills have no date of birth. Otherwise the date of birth comes
    	 * from the additional bill details when they exist, even if that date is null; the patient
    	 * record is used only when there are no details or they fail to load.
    	 */
    	public Date getDateOfBirth() {
    		if(bill.getDebitNoteItem() != null)
    			return null;
    		else if(bill.getInterestItem() != null)
    			return null;
    		else {
    			try {
					AdditionalBillDetails det = bill.getAdditionalDetails();
					if(det != null)
						return det.getPatientDOB();
				} catch (IOException e) {
					LogUtils.logException(e);
				}
    			return bill.getPatient() == null ? null : bill.getPatient().getDateOfBirth();
    		}
    	}

    	public Bill getBill() {
    		return bill;
    	}
    	
		@Override
		public Diagnosis getDiagnosis() {
			return null;
		}
	}
	/**
	 * One row per transaction allocated to the bill. amount starts at 0 and is added to directly
	 * by buildBillEntry for each matching allocation.
	 */
	private static final class PaymentEntry extends ReportEntry {
		private Transaction transaction;
		private Receipt receipt;
		private double amount;
		
		public PaymentEntry(Transaction transaction, Receipt receipt) {
			this.transaction = transaction;
			this.receipt = receipt;
		}
		
		public Long getTranNo() {
			return transaction.getId();
		}
		
		/**
		 * Prefers the receipt date when buildBillEntry found a receipt (payments only); otherwise
		 * uses the transaction date.
		 */
		public Date getDate() {
			return
				receipt == null ?
				transaction.getDate() :
				receipt.getReceiptDate();
		}
		
		public int getSortOrder() {
			return 0;
		}
		
		public String getDescription() {
			// Write-offs of the WRITEOFF subtype get a fixed label. Other rows read as
			// "<transaction description> allocated", with " Receipt <no>" appended when a receipt
			// with a number exists.
			if(transaction.getType() == Transaction.TYPE_WRITEOFF && transaction.getSubType() == Transaction.WRITEOFF)
				return "DISCOUNT / WRITEOFF ALLOCATED";
			String rec = "";
			if(receipt != null && receipt.getReceiptNo() != null)
				rec = " Receipt " + receipt.getReceiptNo();
			return transaction.getDescription() + " allocated" + rec;
		}
    	
    	public Double getAmount() {
			return
				amount;
		}
    	
    	/**
    	 * Journal credits, bad-debt journals, payments and every write-off show no due amount,
    	 * returned as 0.0, which getFieldValue prints as blank. Any other transaction type shows
    	 * its allocated amount as due.
    	 */
    	public Double getDue() {
    		if(transaction.getType() == Transaction.TYPE_JOURNAL && transaction.getSubType() == Transaction.JOURNAL_CREDIT)
    			return 0.0;
    		if(transaction.getType() == Transaction.TYPE_JOURNAL && transaction.getSubType() == Transaction.JOURNAL_BAD_DEBT)
    			return 0.0;
    		if(transaction.getType() == Transaction.TYPE_PAYMENT)
    			return 0.0;
    		if(transaction.getType() == Transaction.TYPE_WRITEOFF)
    			return 0.0;
    		return amount;
    	}
    	
    	public Diagnosis getDiagnosis() {
    		return null;
    	}
    	
    	public String getOther() {
    		return 
    			transaction.getReferenceNumber();
    	}
    	
    	public String getNotes() {
    		try {
    			return 
    				transaction.getNotes();
			} catch (CacheException e) {
        		Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
				return null;
			}
    	}
    	
    	public String getComments() {
    		return 
    			null;
    	}

    	public Bill getBill() {
    		return null;
    	}
	}
	
	/**
	 * Row for an account credit that still has an unallocated amount. The amount is negated so the
	 * credit appears as a negative figure; for example, 150 unallocated shows -150 in both amount
	 * and due.
	 */
	private static final class UnallocatedPaymentEntry extends ReportEntry {
		private Transaction payment;

		public UnallocatedPaymentEntry(Transaction payment) {
			this.payment = payment;
		}
		
		public Long getTranNo() {
			return payment.getId();
		}

		public Date getDate() {
			return payment.getDate();
		}

		public int getSortOrder() {
			return 0;
		}

		/**
		 * Reads as "Unalloc <description> Receipt <reference>". The reference part is dropped when
		 * the reference is null, and a null payment gives just "Unalloc ".
		 */
		public String getDescription() {
	    	String rec = "";
	    	if(payment != null && payment.getReferenceNumber() != null) {
	    		rec = " Receipt " + payment.getReferenceNumber();
	   		}
			return "Unalloc " + (payment == null ? "" : payment.getDescription() + rec);
		}

    	public Double getAmount() {
    		return -payment.getUnallocatedAmount();
    	}

    	public Double getDue() {
    		return getAmount();
    	}
	
    	public Diagnosis getDiagnosis() {
    		return null;
    	}
    	
    	public String getOther() {
    		return 
    			payment.getReferenceNumber();
    	}
    	
    	public String getNotes() {
    		try {
    			return 
    				payment.getNotes();
			} catch (CacheException e) {
        		Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
				return null;
			}
    	}
    	
    	public String getComments() {
    		return 
    			null;
    	}

    	public Bill getBill() {
    		return null;
    	}
	}
	
	/**
	 * Gives item-level rows their bill's number, transaction number and sort date. With these
	 * shared keys, the comparator in build() keeps them beside their bill row.
	 */
	private abstract static class AbstractBillRelatedEntry extends ReportEntry {
		protected Bill bill;
		public AbstractBillRelatedEntry(Bill bill) {
			this.bill = bill;
		}
    	public long getBillNumber() {
    		return bill.getBillNumber();
    	}
    	/**
    	 * Catches any exception, not only cache failures, and then returns null so the row sorts
    	 * without a transaction number.
    	 */
    	public Long getTranNo() {
    		try {
    			Transaction tran = bill.getBillTransaction();
	    		if(tran == null)
	    			return null;
	    		return tran.getId();
			} catch (Exception e) {
        		Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
				return null;
			}
    	}
    	
    	/**
    	 * Applies the same date rule as BillEntry.getDate, so a bill's items sort on the same date
    	 * as the bill row.
    	 */
    	public Date getSortDate() {
    		if(bill.getInterestItem() != null) {
    			try {
    				return bill.getBillTransaction().getDate();
				} catch (CacheException e) {
					LogUtils.logException(e);
				}
    		}
    		return bill.getDateOfService();
    	}
    }

	/**
	 * Adds the item number as a sort key; the bill is taken from the item itself.
	 */
	private abstract static class AbstractItemRelatedEntry extends AbstractBillRelatedEntry {
		protected BillItem billItem;
		protected AbstractItemRelatedEntry(BillItem billItem) {
			super(billItem.getBill());
			this.billItem = billItem;
		}
		
    	public int getItemNo() {
    		return billItem.getItemNo();
    	}
	}
    
	/**
	 * One row per bill item of any type. Sort order 6 places it before the sub-rows with order 7
	 * that share its bill and item number.
	 */
	private static class BillItemEntry extends AbstractItemRelatedEntry {
		public BillItemEntry(BillItem item) {
			super(item);
		}
		public Date getDate() {
			return billItem.getBill().getDateOfService();
		}
		/**
		 * Modifiers with a positive duration and time-based procedures get a "Start: .. End: ..
		 * Mins: n" prefix before the description. A modifier with a positive BMI gets a fixed BMI
		 * sentence with the BMI value instead.
		 */
		public String getDescription() {
			if(billItem.getType() == BillItem.TYPE_MODIFIER) {
				String desc = billItem.getDescription();
				ModifierBillItem mod = (ModifierBillItem)billItem;
				if(mod.getDuration() > 0)
					return "Start: " + Utils.dateToTimeString(mod.getStartTime()) + " End: " + Utils.dateToTimeString(mod.getEndTime()) + " Mins: " + mod.getDuration() + " " + desc;
				else if(mod.getBMI() > 0)
					return "SURGERY WHERE BMI > 35 BMI " + Utils.doubleToDecimalString(new Double(mod.getBMI()));
				else
					return desc;
			} else if(billItem.getType() == BillItem.TYPE_PROCEDURE) {
				ProcedureBillItem item = (ProcedureBillItem)billItem;
				if(item.getProcedure() != null && item.getProcedure().isTimeBased())
					return "Start: " + Utils.dateToTimeString(item.getStartTime()) + " End: " + Utils.dateToTimeString(item.getEndTime()) + " Mins: " + item.getDuration() + " " + billItem.getDescription();
				else
					return billItem.getDescription();
			} else
				return billItem.getDescription();
		}
		/**
		 * Fee items report their base price; all other items report their price.
		 */
		public Double getAmount() {
			if(billItem.getType() == BillItem.TYPE_FEE)
				return ((FeeBillItem)billItem).getBasePrice();
			else
				return billItem.getPrice();
		}
		/**
		 * A cache failure and a NaN total both come back as null, so the paid column stays blank
		 * instead of showing NaN.
		 */
		public Double getPaid() {
			Double d = null;
			try {
				d = billItem.getMedicalAidPaymentTotal();
	    		
			} catch (CacheException e) {
				Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
				LogUtils.logException(e);
			}
    		return d == null ? d : Double.isNaN(d) ? null : d;
		}
		public Double getQty() {
			return billItem.getQuantity();
		}
		public Double getDue() {
			return 
				null;
		}
		public String getCode() {
			return billItem.getCode();
		}
		public String getComments() {
			return 
				null;
		}
		public String getNappi() {
			if(billItem.getType() == BillItem.TYPE_MATERIAL) {
			}
    		return null;
    	}
		public int getSortOrder() {
			return 6;
		}
		public String getOther() {
			return null;
		}
		public Bill getBill() {
			return billItem.getBill();
		}
		public Diagnosis getDiagnosis() {
			return billItem.getDiagnosis();
		}

	}
	
	/**
	 * One row per medicine line in the item's script, with no amount or quantity of its own. The
	 * quantity is instead written into the description using Utils.doubleToString.
	 */
	private static final class ScriptItemEntry extends AbstractItemRelatedEntry {
		private ScriptItem scriptItem;
		public ScriptItemEntry(ScriptBillItem item, ScriptItem scriptItem) {
			super(item);
			this.scriptItem = scriptItem;
		}
		public Date getDate() {
			return billItem.getBill().getDateOfService();
		}
		public String getDescription() {
			return scriptItem.getDescription() + "  x" + Utils.doubleToString(scriptItem.getQuantity()); //display the quantity value
		}
		public Double getAmount() {
			return 
				null;
		}
		public Double getQty() {
			return 
				null;
		}
		public Double getDue() {
			return null;
		}
		public String getCode() {
			return "";
		}
		public String getComments() {
			return 
				null;
		}
		/**
		 * NAPPI code of the line's medicine, or null when the line has no medicine.
		 */
		public String getNappi() {
			return 
				scriptItem.getMedicine() == null ? null : scriptItem.getMedicine().getNappiCode();
    	}
		public int getSortOrder() {
			return 7;
		}
		public String getOther() {
			return null;
		}
		public Bill getBill() {
			return billItem.getBill();
		}
		public Diagnosis getDiagnosis() {
			return scriptItem.getDiagnosis();
		}

	}
	

	
	/**
	 * Row for a price modifier attached to a procedure item. It carries the procedure's item
	 * number and sort order 7, so it follows the procedure's own row.
	 */
	private static final class PriceModifierEntry extends AbstractItemRelatedEntry {
		private ModifierBillItem modifier;
		public PriceModifierEntry(BillItem item, ModifierBillItem modifier) {
			super(item);
			this.modifier = modifier;
		}
		public Date getDate() {
			return billItem.getBill().getDateOfService();
		}
		/**
		 * A modifier with a positive duration shows only its start time, end time and minutes;
		 * otherwise the modifier's description is shown.
		 */
		public String getDescription() {
			if(modifier.getDuration() > 0)
				return "Start: " + Utils.dateToTimeString(modifier.getStartTime()) + " End: " + Utils.dateToTimeString(modifier.getEndTime()) + " Mins: " + modifier.getDuration();
			else 
				return modifier.getDescription();
		}
		public Double getAmount() {
			return 
				null;
		}
		public Double getDue() {
			return 
				null;
		}
		public String getCode() {
			return modifier.getCode();
		}
		public String getComments() {
			return 
				null;
		}
		public int getSortOrder() {
			return 7;
		}
		public String getOther() {
			return null;
		}
		public Bill getBill() {
			return billItem.getBill();
		}
		public Diagnosis getDiagnosis() {
			return modifier.getDiagnosis();
		}

	}
	
	/**
	 * Row for one sub-item of a fee item, showing the sub-item's own price, code and quantity; its
	 * paid and due columns are always null.
	 */
	private static final class FeeItemEntry extends AbstractItemRelatedEntry {
		private FeeSubItem feeSubItem;
		
		public FeeItemEntry(FeeSubItem feeSubItem, FeeBillItem item) {
			super(item);
			this.feeSubItem = feeSubItem;
		}
		public Date getDate() {
			return billItem.getBill().getDateOfService();
		}
		public String getDescription() {
			return feeSubItem.getDescription();
		}
		public Double getAmount() {
			return 
				feeSubItem.getPrice();
		}
		public Double getDue() {
			return 
				null;
		}
		public Double getPaid() {
			return 
				null;
		}

		public String getCode() {
			return feeSubItem.getCode();
		}
		public Double getQty() {
			return feeSubItem.getQuantity();
		}
		public String getComments() {
			return 
				null;
		}
		public int getSortOrder() {
			return 7;
		}
		public String getOther() {
			return null;
		}
		public Bill getBill() {
			return 
				billItem.getBill();
		}
		public Diagnosis getDiagnosis() {
			return null;
		}
	}
	/**
	 * When false, hideDetails is true for every row, whatever the account type.
	 */
	private boolean showFullBillDetails = true;
	/**
	 * Makes build run once, on the first next() call.
	 */
	private boolean built = false;
	private boolean showHeader = false;
	private Boolean shade;

    /**
     * Only stores the arguments. Because entries stays null until next() has been called,
     * getRowCount and getFieldValue must not be used before the first next().
     */
    public AgeAnalysisMiniStatement(Account account, Bill bill, Boolean showHeader, Boolean shade) {
        this.account = account;
        this.bill = bill;
        this.showHeader = showHeader;
        this.shade = shade; 
    }
    
    /**
     * Looks up the current row and answers the field by name. Row-level fields come first; the
     * remaining fields need the row's bill, so payment and unallocated-credit rows get null for
     * them, as do unknown names.
     */
    public Object getFieldValue(JRField field)
    throws JRException {
    	
    	// Requires that next() last returned true; otherwise row is out of range for the list.
    	ReportEntry entry = entries.get(row);
    	
    	if(field.getName().equals("shade")) {
    		return 
    			shade;
    	} else if(field.getName().equals("tranNo")) {
    		return 
    			entry.getTranNo();
    	} else if(field.getName().equals("showHeader")) {
    		return 
    			showHeader;
    	} else if(field.getName().equals("hideDetails")) { //Hide details if full details are off or on a company account
    		if(!showFullBillDetails)
    			return true;
    		else if(!hideDetailsOnCompanyAccounts)
    			return false;
    		else {
	    		// Only the first member is checked, so the account must have at least one member
	    		// slot.
	    		Patient[] vec = account.getMembers();
	    		if(vec[0] != null && vec[0].getMedicalAidMembership() != null && vec[0].getMedicalAidMembership().getOption().isCompany())
	    			return true;
	    		return false;
    		}
    	} else if(field.getName().equals("tranDate")) {
    		return entry.getDate();
    	} else if(field.getName().equals("code")) {
    		return entry.getCode();
    	} else if(field.getName().equals("bill")) {
    		// Only an ordinary bill row exposes its Bill object; debit-note rows, interest rows
    		// and every other row type return null.
    		if(entry instanceof BillEntry) {
    			Bill bill = ((BillEntry)entry).getBill();
    			if(bill.getDebitNoteItem() != null)
    				return null;
    			else if(bill.getInterestItem() != null)
    				return null;
    			return ((BillEntry)entry).getBill();
        	} else
        		return null;
    	} else if(field.getName().equals("description")) {
    		
    		// Capitalises the first letter and lowercases the rest; for example, "PAYMENT
    		// allocated" becomes "Payment allocated".
    		if(entry.getDescription() == null || entry.getDescription().isEmpty())
    			return 
    				null;
    		else
    			return 
    				entry.getDescription().substring(0, 1).toUpperCase() + entry.getDescription().substring(1).toLowerCase();
    	} else if(field.getName().equals("nappi")) {
    		return entry.getNappi();
    	} else if(field.getName().equals("amount")) {
    		return entry.getAmount();
    	} else if(field.getName().equals("paid")) {
    		return entry.getPaid();
    	} else if(field.getName().equals("qty")) {
    		return entry.getQty();
    	} else if(field.getName().equals("onClaim")) {
    		return entry.getOnClaim();
    	} else if(field.getName().equals("due")) {
    		// A zero due is shown as blank rather than as 0.00.
    		if(entry.getDue() != null && entry.getDue().equals(0.0))
    			return null;
    		return entry.getDue();
    	} else if(field.getName().equals("os")) {
    		// Adds the on-claim and due amounts, counting null or NaN as zero. A bill row with 200
    		// on claim and 100 due gives 300; item rows, whose values are both null, give 0.0.
    		double onClaim = 0;
    		//Nulls and NaNs count as zero
    		if(entry.getOnClaim() != null && !Double.isNaN(entry.getOnClaim()))
    			onClaim = entry.getOnClaim();
    		double due = 0;
    		if(entry.getDue() != null && !Double.isNaN(entry.getDue()))
    			due = entry.getDue();
    		return due + onClaim;
    	} else if(field.getName().equals("unallocated")) {
    		// The same value appears on every row and is negated back to the sign the unallocated
    		// rows use.
    		return -unallocated;
    	} else if(field.getName().equals("paidFlag")) {
    		return entry.getFlags();
    	} else {
	    	Bill bill = entry.getBill();
	    	Patient p = bill == null ? null : bill.getPatient();
	    	if(bill != null) {
		    	if(field.getName().equals("patName")) {
		    		return getPatientName(bill, p);
		    	} else if(field.getName().equals("invoiceNo")) {
		    		return 
		    			bill.getBillNumber();
		    	} else if(field.getName().equals("patDOB")) {
		    		return 
		    			getPatientDOB(bill, p);
		    	} else if(field.getName().equals("gender")) {
		    		return 
		    			p == null ? null : p.getGender()+"";
		    	} else if(field.getName().equals("depNo")) {
		    		// Takes the dependant number from the current medical aid claim if there is
		    		// one. A missing claim or a cache failure falls back to the patient's
		    		// membership.
		    		try {
		    			if(bill.getCurrentMedicalAidClaim() != null)
		    				return 
		    					bill.getCurrentMedicalAidClaim().getDependantNumber();
					} catch (CacheException e) {
						LogUtils.logException(e);
					}
					if(p != null && p.getMedicalAidMembership() != null)
						return 
							p.getMedicalAidMembership().getDependantNumber(p);
		    	} else if(field.getName().equals("medAidName")) {
		    		if(bill.getMedicalAidOption() != null)
		    			return 
		    				bill.getMedicalAidOption().getFullDisplayName();
		    	} else if(field.getName().equals("medAidNo")) {
		    		try {
		    			if(bill.getCurrentMedicalAidClaim() != null)
		    				return 
		    					bill.getCurrentMedicalAidClaim().getMedicalAidNumber();
					} catch (CacheException e) {
						LogUtils.logException(e);
					}
		    		if(p != null && p.getMedicalAidMembership() != null)
		    			return 
		    				p.getMedicalAidMembership().getNumber();
		    	} else if(field.getName().equals("trtDocName")) {
		    		if(bill.getDoctor() != null)
		    			return 
		    				bill.getDoctor().getName();
		    	} else if(field.getName().equals("refDocName")) {
		    		if(bill.getReferringDoctor() != null)
		    			return bill.getReferringDoctor().getName();
		    	} else if(field.getName().equals("refDocPractice")) {
		    		if(bill.getReferringDoctor() != null)
		    			return 
		    				bill.getReferringDoctor().getPracticeNo();
		    	}
				// Reached when none of the branches above returned. This includes a matched name
				// whose value was missing, such as medAidName with no option; such a name then
				// fails every check below and ends as null.
				if(field.getName().equals("insuranceMedical")) { 
		    		if(bill.getMedicalAidOption() != null)
		    			return 
		    				bill.getMedicalAidOption().isInsuranceMedical();
		    		else
		    			return null;
		    	} else if(bill.getMedicalAidOption() != null && bill.getMedicalAidOption().isInsuranceMedical()) {
					Object o = getInsuranceMedFields(field, bill);
					if(o != null)
						return o;
				}
				if(field.getName().equals("employeeNo")) { 
					if(bill.getMedicalAidOption() != null && bill.getMedicalAidOption().isCompany()) {
						try {
							// Company options are expected to store CompanyBillDetails as their
							// additional details. A read failure aborts the fill with a
							// JRException instead of being logged.
							CompanyBillDetails details = (CompanyBillDetails)bill.getAdditionalDetails();
							if(details == null)
								return null;
							else
								return
									details.getEmployeeNumber();
						} catch (IOException e) {
							throw new JRException(e);
						}
					} else
						return null;					
		    	} else if (field.getName().equals("diags")) {
		    		return getDiags(bill);
		    	} else if(field.getName().equals("comments")) {
		    		return 
		    			bill.getComments();
		    	} else if(field.getName().equals("auth")) {
		    		return 
		    			bill.getAuthorisationNumber();
		    	}
	    	}
    	}
    	return null;
    }

	/**
	 * Retrieves the name that is to be displayed on a bill, taken from the additional bill details,
	 * or from the patient if there are no additional bill details
	 */
	public String getPatientName(Bill bill, Patient p) {
		// A read failure is logged and treated as having no details. If details exist but hold no
		// name, the result is null and the patient's name is not used.
		AdditionalBillDetails det = null;
		String name = null;
		try {
			det = bill.getAdditionalDetails();
		} catch (IOException e) {
    		Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
			LogUtils.logException(e);
		}
		if(det == null && p != null)
			name = p.getDisplayName();
		else
			name = det == null ? null : det.getPatientName();
		return 
			name;
	}
	
	/**
	 * Applies the same source rule as getPatientName: the details' date of birth wins whenever
	 * details exist, and the patient record is used only when they do not.
	 */
	public Date getPatientDOB(Bill bill, Patient p) {
		AdditionalBillDetails det = null;
		Date date = null;
		try {
			det = bill.getAdditionalDetails();
		} catch (IOException e) {
    		Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
			LogUtils.logException(e);
		}
		if(det == null && p != null)
			date = p.getDateOfBirth();
		else
			date = 
				det == null ?
				null : det.getPatientDOB();
		return 
			date;	
	}
	
	/**
	 * Joins the primary diagnosis and up to three secondary diagnoses with " / ", for example "P /
	 * S1 / S2". Each secondary slot is checked separately, so a null slot 0 does not stop slot 1
	 * from being added. There is no output without a primary diagnosis.
	 */
	public String getDiags(Bill bill) {
    	if (bill.getPrimaryDiagnosis() != null) {
   			String s = bill.getPrimaryDiagnosis().getFullCode();
   			if (bill.getSecondaryDiagnosis(0) != null)
   					s += " / " + bill.getSecondaryDiagnosis(0).getFullCode();
   			if (bill.getSecondaryDiagnosis(1) != null)
   					s += " / " + bill.getSecondaryDiagnosis(1).getFullCode();
   			if (bill.getSecondaryDiagnosis(2) != null)
   					s += " / " + bill.getSecondaryDiagnosis(2).getFullCode();
   			return 
   				s;
   		} else
    		return null;
    }    	

	/**
	 * Returns null when the bill has no insurance record or the field is not one of the four
	 * insurance fields. A read failure becomes a JRException.
	 */
	private Object getInsuranceMedFields(JRField field, Bill bill) throws JRException {
		try {
			InsuranceMedical insuranceMedical = InsuranceMedical.getInsuranceMedical(bill);
			if(insuranceMedical == null)
				return null;
			if(field.getName().equals("insIdNo")) {
				return 
					insuranceMedical.getIdentifictionNo();
			} else if(field.getName().equals("insDOB")) {
				return 
					insuranceMedical.getDateOfBirth();
			} else if(field.getName().equals("insBroker")) {
				return 
					insuranceMedical.getBroker();
			} else if(field.getName().equals("insPolicyId")) {
				return 
					insuranceMedical.getPolicyId();
			} 
			return null;
		} catch (IOException e) {
			throw new JRException(e);
		}
	}	
    
	
	
	/**
	 * The first call builds and sorts the rows; each call then moves the cursor forward and
	 * reports whether a row remains.
	 */
	public boolean next()
    throws JRException {
		if(!built) {
			built = true;
			build();
		}
		return 
			++row < entries.size();
    }
	
	/**
	 * Resets all row state before filling it. Any exception is logged and not rethrown, so the
	 * report runs with whatever rows were added before the failure, left unsorted if the failure
	 * came before the sort.
	 */
	public void build() {
		row = -1;
		entries = new ArrayList<ReportEntry>();
		payments = new HashMap<Long,PaymentEntry>();
		unallocated = 0.0;

		try {
			// Unallocated credits are added first, ahead of the bill and its children; their final
			// position is decided by the sort.
			Transaction[] pmnts = Transaction.getUnallocatedCreditsForAccount(account, true);
			for(int i = 0; i < pmnts.length; i++) {
				entries.add(
					new UnallocatedPaymentEntry(pmnts[i])
				);
				unallocated += pmnts[i].getUnallocatedAmount();
			}

			unallocated = Utils.roundDecimalValue(unallocated);

            buildBillEntry();
            // Sorts by sort date, then transaction number, then bill number, item number and sort
            // order. For example, a bill row (item -1, order 0) and its procedure row share a
            // date, transaction and bill number, so -1 against the item number puts the bill row
            // first. Modifier rows (order 7) then follow their procedure (order 6).
            Collections.sort(entries,
                    (s, t) -> {
                        int cmp = 0;
                        // A null date on either side leaves the result at 0, so the next key
                        // decides.
                        if (s.getSortDate() != null
                        ) {
                            if (t.getSortDate() != null
                            )
                                cmp = s.getSortDate().compareTo(t.getSortDate());
                        }
                        if (cmp == 0) {
                            if (s.getTranNo() != null
                            ) {
                                if (
                                        t.getTranNo() != null) {
                                    cmp = s.getTranNo().compareTo(t.getTranNo());
                                }
                            }

                            if (cmp == 0) {
                                cmp = Long.valueOf(s.getBillNumber()).compareTo(Long.valueOf(t.getBillNumber()));
                                if (cmp == 0)
                                    cmp = Integer.valueOf(s.getItemNo()).compareTo(Integer.valueOf(t.getItemNo()));
                                if (cmp == 0) {
                                    cmp = Integer.valueOf(s.getSortOrder()).compareTo(Integer.valueOf(t.getSortOrder()));
                                }
                                // When every key ties and t is a BillEntry but s is not, s is
                                // ordered after t.
                                if (cmp == 0) {
                                    if (s instanceof BillEntry)
                                        cmp = 0;
                                    else if (t instanceof BillEntry)
                                        cmp = 1;
                                    else
                                        cmp = 0;
                                }
                            }
                        }
                        return cmp;
                    });
        }
        catch(Exception e) {
			LogUtils.logException(e);
		}
    }
    
    public int getRowCount() {
        return entries.size();
    }
	
    
	/**
	 * A bill whose rounded total is zero is left out, together with its items and allocations, so
	 * the statement then lists only the unallocated credits.
	 */
	private void buildBillEntry() throws CacheException {
		BillEntry entry = new BillEntry(bill);
		if(!entries.contains(entry) && entry.getAmount() != 0) {
			entries.add(entry);
			// Item rows are skipped when the bill is a debit note whose whole total equals the
			// debit note item's price.
			if(bill.getDebitNoteItem() == null || bill.getTotalPrice() != bill.getDebitNoteItem().getPrice())
				buildBillItemEntries(bill);
	    	// Transactions of the bill type, medical aid payments, on-claim-changed adjustments
	    	// and cancelled transactions add no rows here.
	    	Transaction[] trans = bill.getTransactions();
	    	for(int i = 0; i < trans.length; i++) {
	    		
	    		//Skip type 0, type 2 subtype 4, type 3 subtype 2 and cancelled transactions
	    		if(
	    			(trans[i].getType() != Transaction.TYPE_BILL) &&
	    			(trans[i].getType() != Transaction.TYPE_PAYMENT || trans[i].getSubType() != Transaction.PAYMENT_MEDICAL_AID) &&
	    			(trans[i].getType() != Transaction.TYPE_ADJUSTMENT || trans[i].getSubType() != Transaction.ADJUSTMENT_ON_CLAIM_CHANGED) &&
	    			(!(trans[i].isCancelled()))
	    		) {
		    		Allocation[] allocs = trans[i].getAllocations();
		    		for(int j = 0; j < allocs.length; j++) {
		    			try {
			    			// Only allocations pointing at this bill count. A transaction can
			    			// allocate to several bills, and its allocations to other bills are
			    			// ignored.
			    			if(allocs[j].getBill().equals(bill)) {
			    				PaymentEntry pe = payments.get(trans[i].getId());
			    				if(pe == null) {
			    					Receipt rec = null;
			    					if(trans[i].getType() == Transaction.TYPE_PAYMENT)
			    						rec = Receipt.getReceipt(trans[i].getReferenceNumber());
			    					pe = new PaymentEntry(trans[i], rec);
			    					payments.put(trans[i].getId(), pe);
			    					entries.add(pe);
			    				}
					
			    				// Allocations of 100 and 50 from the same transaction produce one
			    				// row with amount 150.
			    				pe.amount += allocs[j].getAmount();
			    			}
		    			} catch(Exception e) {
		    				LogUtils.logException(e);
		    			}
		    		}
	    		}
	    	}
			
		}
	}
	
    /**
     * Every item gets a BillItemEntry. Both procedure types also add their price-modifier rows,
     * fees add their sub-item rows, and acute and chronic scripts add their script lines.
     */
    private void buildBillItemEntries(final Bill bill) throws CacheException {
    	for(BillItem item : bill.getAllBillItems()) {
    		switch(item.getType()) {
    		case BillItem.TYPE_PROCEDURE:
    			entries.add(new BillItemEntry(item));
    			buildPriceModifierEntries((ProcedureBillItem)item);
    			break;
    		case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
    			entries.add(new BillItemEntry(item));
    			buildPriceModifierEntries((ProcedureBillItem)item);
    			break;
    		case BillItem.TYPE_FEE:
    			entries.add(new BillItemEntry(item));
    			buildFeeEntries((FeeBillItem)item);
    			break;
    		case BillItem.TYPE_ACUTE_SCRIPT:
    		case BillItem.TYPE_CHRONIC_SCRIPT:
    			entries.add(new BillItemEntry(item));
    			buildScriptItemEntries((ScriptBillItem)item);
    			break;
    		default:
    			entries.add(new BillItemEntry(item));
    			break;
    		}
    	}
    }
    
    /**
     * Adds one row per price modifier on the procedure, in the array's order; the final order is
     * set by the sort.
     */
    private void buildPriceModifierEntries(ProcedureBillItem item) {
    	ModifierBillItem[] mods = item.getPriceModifiers();
    	for(int i = 0; i < mods.length; i++)
    		entries.add(new PriceModifierEntry(item, mods[i]));
    }
    
	/**
	 * Adds one row per line in the item's script, in enumeration order.
	 */
	private void buildScriptItemEntries(ScriptBillItem item) {
    	Enumeration en = item.getScript().getItems();
    	while(en.hasMoreElements()) {
    		entries.add(new ScriptItemEntry(item, (ScriptItem)en.nextElement()));
    	}
    }
    
	/**
	 * Adds one row per fee sub-item; the array is also kept in the fees field.
	 */
	private void buildFeeEntries(FeeBillItem item) {
    	fees = item.getSubItems();
    	for(int i = 0; i < fees.length; i++)
    		entries.add(new FeeItemEntry(fees[i], item));
    }

}
