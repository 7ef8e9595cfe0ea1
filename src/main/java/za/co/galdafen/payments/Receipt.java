package za.co.galdafen.payments;

import static za.co.galdafen.core.old.SQLUtils.escapeString;
import static za.co.galdafen.core.old.SQLUtils.fieldToDate;
import static za.co.galdafen.core.old.SQLUtils.fieldToLong;
import static za.co.galdafen.core.old.SQLUtils.fieldToString;
import static za.co.galdafen.core.old.SQLUtils.valueToParam;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * A receipt keeps either a loaded Account/Bill or just their numbers; the getters resolve numbers
 * lazily, so read the fields through getAccount() and getBill() rather than directly.
 */
public class Receipt implements Credit {
	private Bill bill;
	/**
	 * Long.MIN_VALUE marks "no bill number"; getBill() only looks up a bill when this is zero or
	 * more.
	 */
	private long billNo = Long.MIN_VALUE;
	private Account account;
	private long accNo = Long.MIN_VALUE;
	private String receiptNo;
	private Date receiptDate;
	private String chequeNo;
	protected boolean loaded = false;
	protected boolean dirty = false;
	
	/**
	 * Used only by the static finders, which fill the fields from a query row through
	 * readFromArray.
	 */
	private Receipt(){
		
	}

	public Receipt(Account account){
		this(account, null);
	}
	
	public Receipt(String receiptno){
		this((Account)null, receiptno);
	}

	public Receipt(Account account, String receiptno){
		this.account = account;
		this.receiptNo = receiptno;
		this.receiptDate = new Date();
	}
	
	public Receipt(Bill bill){
		this(bill, null);
	}
	
	public Receipt(Bill bill, String receiptno){
		this.bill = bill;
		// Throws NullPointerException if bill is null.
		this.account = bill.getAccount();
		this.receiptNo = receiptno;
		this.receiptDate = new Date();
	}
	
	/**
	 * Write the receipt to the database
	 * @throws IOException
	 * @deprecated use {@link #write(Connection)}
	 */
	public void write() throws IOException {
		write(CacheManager.getConnection());
	}
	
	public void write(Connection db) throws IOException {
		// A missing account or bill is written as -1. getAccount() and getBill() are called first
		// so a receipt read from the database loads its account and bill before their fields are
		// used.
		CacheManager.executeCommand(db, Strings.formatString("Receipt.Insert", 
				valueToParam(Practice.getInstance().getId()), 
				valueToParam(getAccount() == null ? -1 : account.getNumber()),
				valueToParam(getBill() == null ? -1 : bill.getBillNumber()), 
				valueToParam(escapeString(receiptNo)), 
				valueToParam(receiptDate),
				valueToParam(chequeNo == null ? null : escapeString(chequeNo))
				));
	}
	
	public Bill getBill() {
		// A failed lookup is only logged, so this can return null and will try the lookup again on
		// the next call.
		if (bill == null && billNo >= 0){
			try{
				bill = Bill.getBill(billNo);
			}catch(CacheException ce){
				LogUtils.logException(ce);
			}
		}
		return bill;
	}

	/**
	 * Get the receipt number.
	 * @return the unique ID for the payment
	 */
	public String getReceiptNo() {
		return receiptNo;
	}

	/**
	 * Set the receipt number.
	 * @param receiptNo
	 */
	public void setReceiptNo(String receiptNo) {
		this.receiptNo = receiptNo;
	}

	/**
	 * Get the receipt date.
	 * @return Returns the receiptDate.
	 */
	public Date getReceiptDate()
	{
		// Returns a copy so callers cannot change the stored date.
		return Utils.cloneDate(this.receiptDate);
	}

	/**
	 * Set the receipt date.
	 * @param receiptDate The receiptDate to set.
	 */
	public void setReceiptDate(Date receiptDate)
	{
		this.receiptDate =  Utils.cloneDate(receiptDate);
	}

	/**
	 * @return Returns the chequeNo.
	 */
	public String getChequeNo()
	{
		return this.chequeNo;
	}

	/**
	 * @param chequeNo The chequeNo to set.
	 */
	public void setChequeNo(String chequeNo) {
		this.chequeNo = chequeNo;
	}
	/**
	 * Get the account to which the payment belongs
	 * @return the Account
	 */
	public Account getAccount() {
		if (account == null && accNo >= 0){
			try {
				account = Account.getAccount(accNo);
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
		return account;
	}

	/**
	 * Get a specific receipt by its receipt number.
	 * @param receiptno
	 * @return the receipt
	 * @throws CacheException
	 */
	public static Receipt getReceipt(String receiptno) throws CacheException {
		// The query is scoped to the current practice, so the same receipt number under another
		// practice is not found.
		Object[][] data = CacheManager.executeQuery(Strings.formatString("Receipt.GetReceipt", valueToParam(escapeString(receiptno)), valueToParam(Practice.getInstance().getId())));
		if (data.length > 0){
			Receipt receipt = new Receipt();
			receipt.readFromArray(data[0]);
			return receipt;
		}else{
			return null;
		}
	}
	
	/**
	 * Retrieve the last receipt for an account
	 * @param account
	 * @return
	 * @throws CacheException
	 */
	public static Receipt getLastReceiptForAccount(Account account) throws CacheException {
		// Throws NullPointerException if account is null.
		Object[][] data = CacheManager.executeQuery(Strings.formatString("Receipt.GetLastForAccount", valueToParam(account.getNumber()), valueToParam(Practice.getInstance().getId())));
		if (data.length > 0){
			Receipt receipt = new Receipt();
			receipt.readFromArray(data[0]);
			return receipt;
		}else{
			return null;
		}
	}
	/**
	 * Load an object from an array of data
	 * @param data
	 */
	private void readFromArray(Object[] data) {
		// Column 0 is skipped; the row is read from index 1 in the order account number, bill
		// number, receipt number, date, cheque number, which must match the column order of the
		// query.
		int pos = 1;
		accNo = fieldToLong(data[pos++]);
		billNo = fieldToLong(data[pos++]);
		receiptNo = fieldToString(data[pos++]);
		receiptDate = fieldToDate(data[pos++]);
		chequeNo = fieldToString(data[pos++]);
	}
	
	/**
	 * Static method to check if a payment number has already been used
	 * @param paymentNo
	 * @return
	 */
	public static boolean isNumberUsed(String paymentNo){
		// Always returns false, whatever number is passed.
		return false;
	}

	//---------------------------------------------------------
	// Implementation of Credit methods
	//---------------------------------------------------------

	/**
	 * @see Credit#getReferenceNumber()
	 */
	public String getReferenceNumber() {
		return getReceiptNo();
	}

	/**
	 * @see Credit#getType()
	 */
	public int getType() {
		return 0;
	}

	/**
	 * @see Credit#isNew(java.sql.Connection)
	 */
	public boolean isNew(Connection db) {
		return false; // TODO implement isNew method
	}
	
}
