/*
 * Models one allocation of a transaction's amount against a bill line item, split into a medical
 * aid part and a patient part. It also offers static queries that total such allocations for an
 * account or a transaction. Instances are filled through setters or by readFromArray from a query
 * row. The linked transaction and bill item are then loaded on first request and kept in fields.
 * Loading and de-allocation go through one shared static AllocationController, while the totals
 * queries and amount updates run named SQL statements through CacheManager.
 */
package za.co.galdafen.data;

import java.sql.Connection;
import java.util.Date;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.practice.Practice;

public final class Allocation {

	/**
	 * AllocationAudit stores the ordinal of these constants, so reordering or inserting constants
	 * changes the meaning of values already stored.
	 */
	public static enum AllocationRefType {
		
		TYPE_BILL(),
		TYPE_CLAIM(),
		TYPE_TRANSACTION(),
		TYPE_ADJUSTMENT(),
		TYPE_MANUAL();
	}

	private Transaction transaction;
	private long billNo;
	private BillItem billItem;
	/**
	 * Together with billNo, this identifies the bill item that getBillItem looks up.
	 */
	public int itemNo;
	private double amount;
	/**
	 * Boxed, unlike the other amounts, so it can hold null.
	 */
	private Double vat;
	@Override
	public String toString() {
		return "Allocation [amount=" + amount + ", vat=" + vat + ", medicalAidAmount=" + medicalAidAmount + ", patientAmount="
				+ patientAmount + "]";
	}

	public int getItemNo() {
		return itemNo;
	}

	public void setItemNo(int itemNo) {
		this.itemNo = itemNo;
	}

	public Double getVat() {
		return vat;
	}

	public void setVat(Double vat) {
		this.vat = vat;
	}

	public long getAllocationId() {
		return allocationId;
	}

	public void setAllocationId(long allocationId) {
		this.allocationId = allocationId;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	public void setBillNo(long billNo) {
		this.billNo = billNo;
	}

	public void setBillItem(BillItem billItem) {
		this.billItem = billItem;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setMedicalAidAmount(double medicalAidAmount) {
		this.medicalAidAmount = medicalAidAmount;
	}

	public void setPatientAmount(double patientAmount) {
		this.patientAmount = patientAmount;
	}

	public void setAllocationDate(Date allocationDate) {
		this.allocationDate = allocationDate;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	private double medicalAidAmount;
	private double patientAmount;
	private Date allocationDate;
	private long allocationId;
	private boolean cancelled;

	/**
	 * Read only while transaction is null: getTransactionId prefers the loaded transaction's id,
	 * and getTransaction(Connection) uses this id to load the transaction.
	 */
	private Long transactionId;

	/**
	 * Shared by every instance and by the static lookups.
	 */
	private static AllocationController allocationController = new AllocationController();

	public Allocation() {

	}

	/**
	 * Used by getBillitemAllocation so the transaction it already holds is attached without being
	 * loaded again.
	 */
	Allocation(Transaction transaction) {
		this.transaction = transaction;
	}

	public Long getTransactionId() {
		return transaction == null ? transactionId : transaction.getId();
	}

	public final Date getAllocationDate() {
		// Returns a copy so callers cannot change the stored date.
		return allocationDate == null ? null : (Date) allocationDate.clone();
	}

	public final BillItem getBillItem() throws CacheException {
		return getBillItem(CacheManager.getConnection());
	}

	public final BillItem getBillItem(Connection connection) throws CacheException {

		// Loads the item by billNo and itemNo and keeps it. If the lookup gives null, it runs
		// again on the next call.
		return (billItem == null ? billItem = BillItem.getItemForBill(connection, billNo, itemNo) : billItem);
	}

	public long getBillNo() {
		return billNo;
	}

	/**
	 * Does not load anything, so it returns null for an allocation built by readFromArray until
	 * getTransaction(Connection) has run.
	 */
	public final Transaction getTransaction() {
		return transaction;
	}

	public final Transaction getTransaction(Connection connection) {
		if (transaction == null) {
			transaction = Transaction.get(transactionId, connection);
		}

		return transaction;
	}

	public final double getAmount() {
		return amount;
	}

	public double getMedicalAidAmount() {
		return medicalAidAmount;
	}

	public double getPatientAmount() {
		return patientAmount;
	}

	public long getAllocId() {
		return allocationId;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void deAllocate(Connection connection, long userId) {
		allocationController.deAllocate(connection, this, userId);
	}

	public static Allocation getAllocation(Connection connection, long allocationId) {
		return allocationController.getAllocation(connection, allocationId);
	}

	public String getDescription() {
		StringBuilder sb = new StringBuilder();

		// Reads the transaction field directly, without loading it, so a transaction must already
		// be set.
		sb.append(transaction.getDescription());

		if (getBillItem() != null) {
			// A non-null getBillItem() has already stored the item in billItem, so the field can
			// be read directly here.
			sb.append(" (").append(billItem.getCode()).append(" ").append(billItem.getDescription()).append(")");
		}

		return sb.toString();
	}

	/**
	 * Reads three columns from the first row: total amount, medical aid amount and patient amount.
	 * A null column leaves that total at its Totals default.
	 */
	public static Account.Totals getTotalAllocationsForAccount(Account account) {
		Object[][] data;
		Account.Totals totals;

		data = CacheManager.executeQuery(
				Strings.formatString("Allocation.getTotalAllocationsForAccount", SQLUtils.valueToParam(account.getId()), SQLUtils.valueToParam(Practice.getInstance().getId())));
		totals = new Account.Totals();

		// A null result returns a Totals with every field at its default.
		if (data != null) {
			if (data[0][0] != null) {
				totals.amount = SQLUtils.fieldToDouble(data[0][0]);
			}
			if (data[0][1] != null) {
				totals.medicalAidAmount = SQLUtils.fieldToDouble(data[0][1]);
			}
			if (data[0][2] != null) {
				totals.patientAmount = SQLUtils.fieldToDouble(data[0][2]);
			}
		}

		return totals;

	}

	public static Account.Totals getUnallocatedTotalsForAccount(Account account) {
		Object[][] data;
		Account.Totals totals;

		// Parameters go practice first, then account, the reverse of
		// getTotalAllocationsForAccount.
		data = CacheManager.executeQuery(
				Strings.formatString("Allocation.getUnallocatedTotalsForAccount", SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(account.getId())));
		totals = new Account.Totals();

		if (data != null) {
			if (data[0][0] != null) {
				totals.amount = SQLUtils.fieldToDouble(data[0][0]);
			}
			if (data[0][1] != null) {
				totals.medicalAidAmount = SQLUtils.fieldToDouble(data[0][1]);
			}
			if (data[0][2] != null) {
				totals.patientAmount = SQLUtils.fieldToDouble(data[0][2]);
			}
		}

		return totals;

	}

	public static Account.Totals getTotalAllocationsForTransaction(Transaction transaction) {
		Object[][] data;
		Account.Totals totals;

		// Same three-column handling as the account totals, keyed by one transaction's id.
		data = CacheManager.executeQuery(Strings.formatString("Allocation.getTotalAllocationsForTransaction", SQLUtils.valueToParam(transaction.getId()), SQLUtils.valueToParam(Practice.getInstance().getId())));
		totals = new Account.Totals();

		if (data != null) {
			if (data[0][0] != null) {
				totals.amount = SQLUtils.fieldToDouble(data[0][0]);
			}
			if (data[0][1] != null) {
				totals.medicalAidAmount = SQLUtils.fieldToDouble(data[0][1]);
			}
			if (data[0][2] != null) {
				totals.patientAmount = SQLUtils.fieldToDouble(data[0][2]);
			}
		}

		return totals;

	}

	public Bill getBill() {
		// Returns null when no bill item can be found for billNo and itemNo.
		return (getBillItem() == null ? null : billItem.getBill());
	}

	public Bill getBill(Connection connection) {
		// When the item is not loaded yet, fetches the bill by number directly without loading the
		// item.
		return (billItem == null ? Bill.getBill(connection, billNo) : billItem.getBill(connection));
	}

	/**
	 * Returns null when the item has no bill, the bill has no transaction, or the query returns no
	 * rows. Otherwise only the first row is used.
	 */
	public static Allocation getBillitemAllocation(Connection connection, BillItem item) {
		Object data[][];
		Bill bill = item.getBill();
		Transaction transaction = (bill == null ? null : Transaction.getBillTransaction(connection, bill));
		Allocation allocation;

		if (bill != null && transaction != null) {
			data = CacheManager
					.executeQuery(connection, Strings.formatString("Allocation.GetBillitemAllocation", SQLUtils.valueToParam(transaction.getId()), SQLUtils.valueToParam(bill.getBillNumber()),
							SQLUtils.valueToParam(item.getItemNo()), SQLUtils.valueToParam(false)));

			if (data != null && data.length > 0) {
				allocation = new Allocation(transaction);
				allocation.readFromArray(data[0]);
				return allocation;
			}
		}
		return null;
	}

	/**
	 * Fields change before the command runs. The row is found by allocationId, so that id must
	 * already be set.
	 */
	public void updateAmounts(Connection connection, double medicalAidAmount, double patientAmount) {

		this.medicalAidAmount = medicalAidAmount;
		this.patientAmount = patientAmount;

		CacheManager.executeCommand(connection, Strings.formatString("Allocation.UpdateAmounts", SQLUtils.valueToParam(this.medicalAidAmount), SQLUtils.valueToParam(this.patientAmount),
				SQLUtils.valueToParam(allocationId)));

	}

	/**
	 * Column order must match the query's select list: transaction id, bill number, item number,
	 * amount, VAT, medical aid amount, patient amount, date, allocation id, cancelled flag.
	 */
	protected void readFromArray(Object field[]) {
		int columnNum = 0;

		// Each post-increment moves to the next column. Transaction id and the cancelled flag use
		// the utils SQLUtils; the other columns use the imported one.
		transactionId = za.co.galdafen.utils.SQLUtils.fieldToLong(field[columnNum++]);
		billNo = SQLUtils.fieldToLong(field[columnNum++]);
		itemNo = SQLUtils.fieldToInt(field[columnNum++]);
		amount = SQLUtils.fieldToDecimal(field[columnNum++]);
		vat = SQLUtils.fieldToDecimal(field[columnNum++]);
		medicalAidAmount = SQLUtils.fieldToDecimal(field[columnNum++]);
		patientAmount = SQLUtils.fieldToDecimal(field[columnNum++]);
		allocationDate = SQLUtils.fieldToDate(field[columnNum++]);
		allocationId = SQLUtils.fieldToLong(field[columnNum++]);
		cancelled = za.co.galdafen.utils.SQLUtils.fieldToBoolean(field[columnNum++]);

	}
}
