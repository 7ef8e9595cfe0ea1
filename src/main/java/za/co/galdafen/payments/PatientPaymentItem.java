/*
 * Holds one payment line against a single billed debit item: the amount allocated, its split
 * between medical aid and patient, any write-off, and the balances left once those are applied.
 * calculateAllocations takes a typed allocation and splits it using the item's outstanding
 * balances and the balance-to-patient, all-on-claim and liability-toggle flags. It then stores the
 * results through the setters and calls recalculate to refresh the remaining balances. allocate
 * and createWriteOff post the figures as transactions through a caller's connection.
 */
package za.co.galdafen.payments;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Debit;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;

public class PatientPaymentItem extends PaymentItem {
	
	/**
	 * Source of every outstanding figure; null until setDebitItem supplies one.
	 */
	private DebitItem debitItem = null;
	private Double amount;
	/**
	 * NaN marks a portion or write-off as not entered; nonNullValue treats NaN like null, so
	 * recalculate subtracts nothing for it.
	 */
	private double medicalAidAmount = Double.NaN;
	private double patientAmount = Double.NaN;
	private double writeOffAmount = Double.NaN; 
	/**
	 * The three balances left after this line is applied, refreshed only by recalculate; all zero
	 * when there is no debit item.
	 */
	private double amountOutstanding;
	private double medicalAidOutstanding;
	private double patientOutstanding;
	private Integer itemNo = null;
	private Debit debit;

	/**
	 * Defaults to true; calculateAllocations turns it off when called with no allocation and no
	 * write-off while the medical aid still owes.
	 */
	private boolean balanceToPatient = true;
	private boolean allOnClaim = false;
	
	public static final PatientPaymentItem createItemForPayment() {
		return new PatientPaymentItem();
	}
	
	/**
	 * Each balance is the item's stored balance less what this line applies, rounded. For example,
	 * balance 1000, amount 700 and write-off 100 leave 200, while medical aid outstanding 600 less
	 * a medical aid portion of 600 leaves 0. The total subtracts both the amount and the
	 * write-off; each portion subtracts only its own share.
	 */
	public void recalculate() throws SQLException {
		if (getDebitItem() != null) {

			amountOutstanding = Utils.roundDecimalValue(debitItem.getBalanceOutstanding() - nonNullValue(amount) - nonNullValue(writeOffAmount));
			medicalAidOutstanding = Utils.roundDecimalValue(debitItem.getMedicalAidOutstanding() - nonNullValue(medicalAidAmount));
			patientOutstanding = Utils.roundDecimalValue(debitItem.getPatientOutstanding() - nonNullValue(patientAmount));
			
		} else {
			amountOutstanding = 0.0;
			patientOutstanding = 0.0;
			medicalAidOutstanding = 0.0;
		}
		
	}

	@Override
	public Double getBalanceOutstanding() {
		// Gives null when there is no item, whereas getChargedAmount gives NaN.
		return debitItem == null  ? null : Double.valueOf(debitItem.getBalanceOutstanding());
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public Double getMedicalAidAmount() {
		return medicalAidAmount;
	}

	public void setMedicalAidAmount(Double medicalAid) {
		this.medicalAidAmount = medicalAid;
	}

	public Double getPatientAmount() {
		return patientAmount;
	}

	public void setPatientAmount(Double patient) {
		this.patientAmount = patient;
	}

	public Double getWriteOffAmount() {
		return writeOffAmount;
	}

	public void setWriteOffAmount(Double writeOff) {
		this.writeOffAmount = writeOff;
	}
	
	/**
	 * Dereferences the debit, so a debit must already be set through setDebitItem.
	 */
	public Date getDateOfService() throws SQLException {
		return getDebit().getDateOfService();
	}

	public Double getChargedAmount() throws SQLException {
		return getDebitItem() == null ? Double.NaN : getDebitItem().getAmount();
	}

	/**
	 * A patient is found only through a bill item; any other kind of debit item gives null.
	 */
	public Patient getPatient() throws SQLException{
		if (getDebitItem() instanceof BillItem)
			return((BillItem)getDebitItem()).getBill().getPatient();
		else 
			return null;
	}

	private double nonNullValue(Double value) {
		return value == null ? 0.0 : Double.isNaN(value) ? 0.0 : value;
	}

	/**
	 * Posts the allocation against this item through the given transaction, and a null transaction
	 * does nothing. The figure is negated before it is passed, so a positive allocation goes in as
	 * a credit: the whole of it counts as patient amount, and the medical aid part is zero. VAT is
	 * worked out on the allocation only when the transaction itself carries a VAT value. SQL
	 * failures surface as IOException.
	 */
	public void allocate(Connection connection, Transaction transaction, double allocation) throws IOException, ValidationException {
		try {
		
			if (transaction == null)
				return;

			Double vat = null;
			if (transaction.getVat() != null && !Double.isNaN(transaction.getVat())) {
				//get the VAT on the allocated amount and pass it on to the allocation
				vat = Practice.getInstance().getVat(-allocation);
			}
			
			transaction.allocateToBillItem(connection, getDebitItem(), -allocation, vat, 
					0.0, -allocation,  
					Allocation.AllocationRefType.TYPE_TRANSACTION, medicalAidOutstanding);
			
			// Clears the medical aid portion once the allocation has been posted.
			medicalAidAmount = 0.0;
		} catch (SQLException sqlException) {
			throw new IOException(sqlException);
		}
	}

	/***
	 * This procedure will create a Credit on the patient account for the amount 
	 * of the writeOff
	 * @param connection
	 * @param receipt
	 * @throws CacheException
	 * @throws ValidationException
	 * @throws SQLException 
	 */
	public void createWriteOff(Connection connection, Transaction receipt) throws CacheException, ValidationException, SQLException {
		// also skips a NaN write-off
		if (!(Math.abs(writeOffAmount) > .001))
			return;
	
		// Builds a separate write-off transaction on the debit's account. The amount is negated so
		// it is stored as a credit against the patient portion only, and VAT is negated too when
		// the practice returns a value.
		Transaction transaction = new Transaction(debit.getAccount());
		transaction.setType(Transaction.TYPE_WRITEOFF);
		transaction.setSubType(Transaction.WRITEOFF);
		transaction.setAmount(-writeOffAmount);
		transaction.setMedicalAidAmount(0.0);
		transaction.setPatientAmount(-writeOffAmount);
		Double vat = Practice.getInstance().getVat(writeOffAmount);
		transaction.setVat(vat == null ? null : -vat);
		transaction.setDate(new Date());
		transaction.setReferenceNumber(receipt == null ? null : receipt.getReferenceNumber());
		transaction.setRefType(Transaction.RefType.REFTYPE_RECEIPT.ordinal());
		transaction.setLinkId((Long)null);
		// Written before it is allocated, and before its id is read for the receipt link below.
		transaction.write(connection);
		transaction.allocateToBillItem(connection, this.getDebitItem(), -writeOffAmount, vat == null ? null : -vat, 
				0.0, -writeOffAmount,  
				Allocation.AllocationRefType.TYPE_TRANSACTION, medicalAidOutstanding);

		if (receipt != null) {
			// link the receipt to the writeoff transaction
			receipt.setLinkId(transaction.getId());
			// write the receipt object
			receipt.write(connection);
		}
	}

	@Override
	public DebitItem getDebitItem() throws SQLException {
		// Looks the item up on the bill by its number when only the number is held; the debit is
		// cast to Bill for this.
		if (debitItem == null) {
			if (itemNo != null)
				debitItem = BillItem.getItemForBill((Bill) getDebit(), itemNo);
		}
		return debitItem;
	}

	/**
	 * Acts only when the item differs by Utils.equals. It keeps the item number and debit in step
	 * with the item and then recalculates; passing null clears both and zeroes the balances.
	 */
	public void setDebitItem(DebitItem debitItem) throws SQLException {
		if (!Utils.equals(debitItem, this.debitItem))  {
			this.debitItem = debitItem;
			itemNo = debitItem == null ? null : debitItem.getItemNo();
			setDebit(debitItem == null ? null : debitItem.getDebit());
			recalculate();
		}
	}

	private void setDebit(Debit debit) {
		this.debit = debit;
	}

	public Debit getDebit() {
		return debit;
	}

	public PatientPaymentItem copy() {
		PatientPaymentItem copy = new PatientPaymentItem();
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * Copies only the four entered figures and the debit item reference.
	 */
	public void copyFrom(PatientPaymentItem other) {
		this.amount = other.amount;
		this.medicalAidAmount = other.medicalAidAmount;
		this.patientAmount = other.patientAmount;
		this.writeOffAmount = other.writeOffAmount;
		this.debitItem = other.debitItem;
	}

	public boolean isBalanceToPatient() {
		return balanceToPatient;
	}

	public Double getMedicalAidOutstanding() {
		return medicalAidOutstanding;
	}

	public Double getPatientOutstanding() {
		return patientOutstanding;
	}

	public Double getAmountOutstanding() {
		return amountOutstanding;
	}


	/**
	 * Reads the field directly rather than through getDebitItem, so the item must already be set.
	 */
	public String getCode() {
		return debitItem.getCode();
	}

	public String getDescription() {
		return debitItem.getDescription();
	}

	public void setBalanceToPatient(boolean balanceToPatient) {
			this.balanceToPatient = balanceToPatient;
	}

	public Date getCreateDate() {
		return debit.getCreateDate();
	}

	/**
	 * Identity rests on the debit item alone, matching equals: two lines for the same item are
	 * equal whatever their amounts.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((debitItem == null) ? 0 : debitItem.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PatientPaymentItem other = (PatientPaymentItem) obj;
		if (debitItem == null) {
			if (other.debitItem != null)
				return false;
		} else if (!debitItem.equals(other.debitItem))
			return false;
		return true;
	}

	public ValidationResult validate() {
		EntityValidationSupport support = new EntityValidationSupport(this, "PatientPaymentItem");
		//validate write-off amount
		if(writeOffAmount > getPatientOutstanding() + writeOffAmount) {
			support.addError(this, "writeoff", "The <b>write-off</b> of <b>" + writeOffAmount + "</b> exceeds the <b>Pat Due</b>");
		}

		// Both checks read debitItem directly, so an entered amount needs the item set. The
		// messages carry HTML bold tags for display.
		if (amount != null) {
			if (amount < 0)
				support.addError(this, "amount", "Cannot enter negative amounts");
			if (amount > debitItem.getBalanceOutstanding())
				support.addError(this, "amount", "The <b>Alloc</b> of <b>" + amount + "</b> is greater than the <b>Outst.</b> amount of <b>" + debitItem.getBalanceOutstanding() + "</b>");
		}
		
		return support.getResult();
	}

	public void setallOnclaim(boolean allOnClaim) {
		this.allOnClaim = allOnClaim;
		
	}

	public void calculateAllocations(Double alloca) throws SQLException {
		
		// These locals shadow the fields; they reach the object only through the setters at the
		// end.
		double patientAmount = 0.0;
		double medAidAmount = 0.0;
		// A NaN write-off counts as absent (null) from here on.
		Double writeOffAmount = (Double.isNaN(getWriteOffAmount())? null : getWriteOffAmount());
		double nonNullWriteOff = Utils.toNonNullValue(writeOffAmount);
		double medicalAidOutStanding = debitItem.getMedicalAidOutstanding();
		double balanceOutstanding = debitItem.getBalanceOutstanding();
		double patientOutstanding = debitItem.getPatientOutstanding();
		
		// With neither an allocation nor a write-off, the portions become NaN and the amount is
		// cleared. A NaN alloca still passes the null check below, so the split runs with NaN, and
		// the NaN branches handle that case.
		if ((alloca == null || Double.isNaN(alloca)) && writeOffAmount == null) {
			
			medAidAmount = Double.NaN;
			patientAmount = Double.NaN;
			
			if (medicalAidOutStanding > 0) {
				setBalanceToPatient(false);
			}
		
			setAmount(null);
			recalculate();
		}
		
		// A write-off on its own is treated as a zero allocation so the split still runs.
		if ((alloca == null || Double.isNaN(alloca)) && writeOffAmount != null) {
			alloca = 0.0;
		}
		
		if (alloca != null) {
			//an allocation above the outstanding balance pays off the whole item
			if (alloca > balanceOutstanding) {
				// For example, allocating 1200 against a balance of 1000 pays off the whole item
				// and skips the rest of this method.
				payOffItem();
				return;
			}
			
			//if allocation plus write-off exceeds the outstanding balance, reduce the write-off so the allocation takes priority
			if (writeOffAmount != null) {
				//validate allocation + write-off amounts
				double temp = Utils.roundDecimalValue(alloca + Math.abs(writeOffAmount));
				// Example: balance 1000, allocation 900 and write-off 200 give temp 1100, so the
				// write-off is trimmed to 200 + (1000 - 1100) = 100.
				if (temp > balanceOutstanding){
					writeOffAmount = nonNullWriteOff = Utils.roundDecimalValue(Math.abs(writeOffAmount) + (balanceOutstanding - temp));
				}
				//validate write-off amount
				if (alloca <= balanceOutstanding && writeOffAmount < 0) {
					writeOffAmount = 0.0;
				}
					
			}

			// By default the medical aid keeps its whole outstanding share.
			medAidAmount = medicalAidOutStanding; // default
			double patientBalance = 0.0;
			
			//check if alloc and writeoff fall within the pat due amount
			if (Utils.toNonNullValue(alloca + nonNullWriteOff) < patientOutstanding) {
				patientBalance = medAidAmount;
			} else {
				// With a NaN allocation the excess uses only the medical aid outstanding less the
				// write-off. Otherwise it is how far the allocation plus write-off goes past the
				// two outstanding shares combined, and patientBalance holds its negation.
				double excess = Double.isNaN(alloca) ? medicalAidOutStanding - nonNullWriteOff : alloca + nonNullWriteOff - medicalAidOutStanding - patientOutstanding;
				patientBalance = -Utils.roundDecimalValue(excess);
			}
		
			double output = Utils.roundDecimalValue(balanceOutstanding - alloca - nonNullWriteOff); // amount left after allocation and write-off
			double allocNonNullWoPatOutstanding = alloca + nonNullWriteOff - patientOutstanding; // alloc + writeoff value, should it exceed patoutstanding
			
			// When the balance goes to the patient, the medical aid portion stays at its full
			// outstanding share. The patient portion is derived from patientBalance, capped by the
			// amount above the patient's share.
			if (isBalanceToPatient()) {
				// if no amount is allocated
				if (Double.isNaN(alloca)) {
					
					patientAmount = 0.0;
					medAidAmount = 0.0;
					
				} else {
					
					double nonnullPatBal = allocNonNullWoPatOutstanding < 0 ? 0.0 : allocNonNullWoPatOutstanding;
					patientAmount = Utils.roundDecimalValue(-patientBalance + (alloca + nonNullWriteOff - nonnullPatBal));
					medAidAmount = Utils.roundDecimalValue(medicalAidOutStanding);
					
				}
				
			} else {
				
				// A tolerance of .001 absorbs rounding at cent level.
				if (Math.abs(patientBalance) > .001) {
					
					if (patientBalance > 0) {
						
						double nonNullPatBal = Utils.toNonNullValue(allocNonNullWoPatOutstanding > 0 ? 0.0 : allocNonNullWoPatOutstanding);
						// All-on-claim ignores the patient shortfall.
						nonNullPatBal = allOnClaim ? 0 : nonNullPatBal;

						double temPatAmt = (patientOutstanding + nonNullPatBal);
						double temMedAid = Utils.toNonNullValue(medAidAmount - output - nonNullPatBal);

						// With no allocation or a toggled liability, the patient portion is
						// recomputed from the write-off and the shortfall. Under all-on-claim, the
						// medical aid portion takes the shortfall instead.
						if (Double.isNaN(alloca) || isLiabilityToggled()) {
							
							if (!allOnClaim) {
								temPatAmt = temPatAmt - patientOutstanding + nonNullWriteOff - allocNonNullWoPatOutstanding;
							} else {
								temMedAid = allocNonNullWoPatOutstanding;
							}
							
						}
						
						patientAmount = Utils.roundDecimalValue(temPatAmt);
						medAidAmount = Utils.roundDecimalValue(temMedAid);
						
					} else {
						
						// A negative patientBalance means the payment exceeds both shares; both
						// portions are then taken from it and from the amount left over.
						patientAmount = -Utils.roundDecimalValue(patientBalance - output);
						medAidAmount = Utils.roundDecimalValue(-output);
						
					}
					
				} else if (Math.abs(patientBalance) == 0.0) {
					
					double patBal = Utils.toNonNullValue(allocNonNullWoPatOutstanding > 0 ? 0.0 : allocNonNullWoPatOutstanding);
					
					if (allOnClaim) {
						//all-on-claim: the amount left outstanding moves from the medical aid to the patient
						
						 patientAmount = output + Utils.roundDecimalValue(patientOutstanding + patBal);
						 medAidAmount = Utils.roundDecimalValue(medicalAidOutStanding) - output;
						
					} else {
						
						patientAmount = Utils.roundDecimalValue(patientOutstanding + patBal);
						medAidAmount = Utils.roundDecimalValue(medicalAidOutStanding);
						
					}
					
				}
				
			}

		}
		
		// workman's compensation, when the patient is not liable on all remittances:
		// the balance left after the allocation is written off
		Bill bill = (Bill)debitItem.getDebit();

		if(bill.getMedicalAidOption() !=null && bill.getMedicalAidOption().isWorkmansComp() &&
				!Practice.getInstance().patLiableOnAllRemittances() && alloca != null) {
			// Example: balance 1000 and allocation 700 give a write-off of 300 and a patient
			// portion of zero.
			writeOffAmount = balanceOutstanding - alloca;
			patientAmount = 0.0;
			
			if(writeOffAmount < 0) {
				patientAmount = -writeOffAmount;
				writeOffAmount = 0.0;
			}
			
		}
		
		// When liability is toggled, only the split is stored and the amount is cleared.
		setAmount(isLiabilityToggled() ? null : alloca);
		setPatientAmount(patientAmount);
		setMedicalAidAmount(medAidAmount);

		// The write-off is stored only when one exists, so an unentered NaN write-off is left as
		// it was.
		if(writeOffAmount != null)
			setWriteOffAmount(writeOffAmount);
		
		recalculate(); 
	}
	
	/**
	 * Applies the item's full balance and both outstanding shares and clears the write-off, so
	 * recalculate leaves every balance at zero.
	 */
	private void payOffItem() throws SQLException {

		DebitItem item = getDebitItem();
		
		double balOut = item.getBalanceOutstanding();
		double patOut = item.getPatientOutstanding();
		double medOut = item.getMedicalAidOutstanding();
		
		setAmount(balOut);
		setPatientAmount(patOut);
		setMedicalAidAmount(medOut);
		setWriteOffAmount(Double.NaN);
		
		recalculate();
	}
	
	public boolean isLiabilityToggled() {
		// The flag lives in PaymentItem.
		return isLiabilitytoggled;
	}

	public void setLiabilityToggled(boolean isLiabilitytoggled) {
		this.isLiabilitytoggled = isLiabilitytoggled;
	}
	
	/**
	 * Because recalculate subtracts the entered portions, a difference above .001 from the item's
	 * stored shares means a portion was entered. An entered amount also counts as a change. An SQL
	 * error is logged, and the method then returns false.
	 */
	public boolean isLiabilityChanged() {
		
		try {
			
			boolean medAidPortion = Math.abs(getDebitItem().getMedicalAidOutstanding() - getMedicalAidOutstanding()) > .001;
			boolean patPortion = Math.abs(getDebitItem().getPatientOutstanding() - getPatientOutstanding()) > .001;
			boolean allocate = amount == null ? false : !Double.isNaN(amount);
			
			return (medAidPortion || patPortion || allocate);
			
		} catch (SQLException sqle) {
			LogUtils.logException(sqle);
		}
		
		return false;
	}

}
