/*
 * Carries the bank and reference details attached to one payment batch, keyed by batch id and
 * batch type, where remittance is 0 and receipt is 1. The details are stored and loaded as a
 * single row through CacheManager, using named statements from Strings. write replaces the row by
 * deleting before inserting unless the object is marked new, and inserts nothing when every detail
 * is blank. get returns the first matching row, or null if none matches.
 */
package za.co.galdafen.payments;

import com.jgoodies.validation.util.ValidationUtils;

import java.sql.Connection;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.SQLUtils;

public class PaymentInfo {

	public static final int PAYMENTINFO_TYPE_REMITTANCE = 0;
	public static final int PAYMENTINFO_TYPE_RECEIPT = 1;
	/**
	 * Set only by setBatchId; when true, write skips the delete.
	 */
	private boolean isNew; // if this not true, then do an update, else do an add
	private Long batch_id;
	private int batchType;
	private String paymentRef;
	private String accountNumber;
	private String branchCode;
	private String bankName;
	
	public PaymentInfo(int batchType) {
		super();
		this.batchType = batchType;
	}
	
	/**
	 * Used only by get, where readFromArray fills in every field.
	 */
	private PaymentInfo() {
		super();
	}
	
	public Long getBatchId() {
		return batch_id;
	}
	/**
	 * Giving a batch id marks the object new, so its next write inserts without deleting first.
	 */
	public void setBatchId(Long batch_id) {
		this.batch_id = batch_id;
		this.isNew = true;
	}
	public int getBatchType() {
		return batchType;
	}
	public void setBatchType(int batchType) {
		this.batchType = batchType;
	}
	public String getPaymentRef() {
		return paymentRef;
	}
	public void setPaymentRef(String paymentRef) {
		this.paymentRef = paymentRef;
	}
	public String getAccountNumber() {
		return accountNumber;
	}
	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}
	public String getBranchCode() {
		return branchCode;
	}
	public void setBranchCode(String branchCode) {
		this.branchCode = branchCode;
	}
	public String getBankName() {
		return bankName;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public void write(Connection connection) {
		// The delete runs even when the details are blank, so blanking every field and writing
		// removes the row.
		if (!isNew) {
			// delete in case we are updating
			CacheManager.executeCommand(connection,
					Strings.formatString("PaymentInfo.delete", SQLUtils.valueToParam(batch_id), 
							SQLUtils.valueToParam(Integer.valueOf(batchType))));
		}
		
		if (isBlank())
			return;
		
		CacheManager.executeCommand(connection,
			Strings.formatString("PaymentInfo.write", 
					SQLUtils.valueToParam(batch_id),
					SQLUtils.valueToParam(Integer.valueOf(batchType)),
					SQLUtils.valueToParam(paymentRef),
					SQLUtils.valueToParam(accountNumber),
					SQLUtils.valueToParam(branchCode),
					SQLUtils.valueToParam(bankName)
					));
	}

	/**
	 * Blank means all four text fields are null, empty or whitespace by the JGoodies check.
	 */
	private boolean isBlank() {
		if (
			ValidationUtils.isBlank(paymentRef) &&
			ValidationUtils.isBlank(accountNumber) &&
			ValidationUtils.isBlank(branchCode) &&
			ValidationUtils.isBlank(bankName) 
		)
			return true;
		return false;
	}
	
	public static PaymentInfo get(int batchType, long batchId) {
		
		PaymentInfo item = null;
		
		// Parameters go in as id then type, the order the named query expects.
		Object[][] resultSet =	CacheManager.executeQuery(Strings.formatString(
				"PaymentInfo.get", SQLUtils.valueToParam(Long.valueOf(batchId)), SQLUtils.valueToParam(Integer.valueOf(batchType))));

		if (resultSet != null && resultSet.length > 0) {
			item = new PaymentInfo();
			item.readFromArray(resultSet[0]);
		}

		return item;
	}

	/**
	 * The column order must match the query's select: id, type, reference, account, branch, bank.
	 */
	private void readFromArray(Object[] array) {
		int i = 0;
		batch_id = SQLUtils.fieldToLong(array[i++]);
		batchType = SQLUtils.fieldToInt(array[i++]);
		paymentRef = SQLUtils.fieldToString(array[i++]);
		accountNumber = SQLUtils.fieldToString(array[i++]);
		branchCode = SQLUtils.fieldToString(array[i++]);
		bankName = SQLUtils.fieldToString(array[i++]);
	}


	
}
