/*
 * Declares what any payment line offers the payments code: the debit item it pays, the entered
 * amount, the write-off and the medical-aid and patient split, and the balances left after them.
 * It also declares validation, plus recalculate and calculateAllocations, which keep those figures
 * consistent.
 */
package za.co.galdafen.payments;

import com.jgoodies.validation.ValidationResult;

import java.sql.SQLException;
import java.util.Date;

import za.co.galdafen.billing.Debit;
import za.co.galdafen.billing.DebitItem;

public abstract class PaymentItem {

	/**
	 * Shared state behind isLiabilityToggled and setLiabilityToggled in subclasses.
	 */
	protected boolean isLiabilitytoggled;

	abstract public void setDebitItem(DebitItem item) throws SQLException;
	abstract public Debit getDebit() throws SQLException;
	abstract public DebitItem getDebitItem() throws SQLException;
	abstract public void setBalanceToPatient(boolean flag);
	
	abstract public boolean isBalanceToPatient();
	
	abstract public Double getAmount();

	/**
	 * @param amount
	 */
	abstract public void setAmount(Double amount);

	abstract public Double getWriteOffAmount();

	/**
	 * @param writeOff
	 */
	abstract public void setWriteOffAmount(Double writeOff);

	abstract public Date getDateOfService() throws SQLException;

	/**
	 * getAmountOutstanding is the balance after this line is applied, while getBalanceOutstanding
	 * is the item's balance before it.
	 */
	abstract public Double getAmountOutstanding();

	abstract public Double getBalanceOutstanding();
	
	abstract public Double getChargedAmount() throws SQLException;

	/**
	 * @return the medicalAidOutstanding
	 */
	abstract public Double getMedicalAidOutstanding();

	/**
	 * @return the patientOutstanding
	 */
	abstract public Double getPatientOutstanding();

	abstract public boolean isLiabilityToggled();

	/**
	 * @param isLiabilityToggled the isLiabilityToggled to set
	 */
	abstract public void setLiabilityToggled(boolean isLiabilityToggled);

	abstract public boolean isLiabilityChanged();

	abstract public String getCode();

	abstract public String getDescription();

	abstract public ValidationResult validate();

	abstract public Double getPatientAmount();

	abstract public Double getMedicalAidAmount();

	/**
	 * @param patientAmount
	 */
	abstract public void setPatientAmount(Double patientAmount);

	/**
	 * @param medicalAidAmount
	 */
	abstract public void setMedicalAidAmount(Double medicalAidAmount);

	/**
	 * Refreshes the outstanding figures from the debit item and the entered amounts;
	 * calculateAllocations calls it after storing a new split.
	 */
	abstract public void recalculate() throws SQLException;

	/**
	 * @param allocation
	 * @throws SQLException 
	 */
	abstract public void calculateAllocations(Double allocation) throws SQLException;

}
