/*
 * Holds one line of a payment batch that allocates money against a bill item and splits it into
 * medical aid, patient, write-off and suspense parts. Rows are read through named SQL statements
 * run by CacheManager, and each row's typed links are loaded straight away. Account, bill and bill
 * item are loaded lazily from their ids. calculateAllocations works out the split from the item's
 * balances and then calls recalculate, which fills the outstanding fields that validate checks.
 * write inserts or updates the row and takes the generated id before it stores links, so links are
 * always keyed by the saved id.
 */
package za.co.galdafen.payments;

import com.jgoodies.validation.ValidationResult;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Debit;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;

public class PaymentBatchItem extends PaymentItem implements Cloneable {

	public static final String PROPERTYNAME_DEBIT_ITEM = "debitItem";
	public static final String PROPERTYNAME_AMOUNT = "amount";
	public static final int PAYMENT_TYPE_CASH = 1;
	public static final int PAYMENT_TYPE_CARD = 5;
	public static final int PAYMENT_TYPE_BANK_TRANSFER = 3;
	public static final int PAYMENT_TYPE_CHEQUE = 2;

	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private Long id;
	private Long batchId;
	private PaymentBatch paymentBatch;
	private Long accountId;
	private Account account;
	private Long debitId;
	private Debit debit;
	private Integer itemNo;
	private DebitItem debitItem;

	/**
	 * Builds the ORDER BY clause and stamps each loaded item with the given batch. With both flags
	 * false the order is just "pmt_item_id nulls first". With both true it becomes account, debit,
	 * item_no, then "isparent desc nulls last", then pmt_item_id, so parent rows come before their
	 * children within one bill item.
	 */
	public static PaymentBatchItem[] getItemsForBatch(
			PaymentBatch paymentBatch, boolean orderByItem, boolean expandItems) {
		String sortOrder = "";
		if (orderByItem || expandItems)
			sortOrder = "account_id  nulls last, debit_id  nulls last, item_no nulls last";
		if (expandItems) {
			// The length check adds a separator only when an earlier clause exists, so a lone
			// clause never starts with a comma.
			if (sortOrder.length() > 1)
				sortOrder += ", ";
			sortOrder += "isparent desc nulls last";
		}

		if (sortOrder.length() > 1)
			sortOrder += ", ";
		sortOrder += "pmt_item_id nulls first";

		PaymentBatchItem[] items =
			PaymentBatchItem.getAll(Strings.formatString("PaymentBatchItem.GetForBatch",
					SQLUtils.valueToParam(paymentBatch.getId()), sortOrder));

		// The query gives only ids, so the caller's batch object is attached by hand and
		// getPaymentBatch returns that same instance.
		for (PaymentBatchItem item : items) {
			item.paymentBatch = paymentBatch;
		}

		return items;
	}

	/**
	 * Builds one item per result row in query order. Each readFromArray call also runs a link
	 * query, so loading N rows costs N+1 queries.
	 */
	private static PaymentBatchItem[] getAll(String sql) {
		Object[][] data = CacheManager.executeQuery(sql);

		PaymentBatchItem[] items = new PaymentBatchItem[data.length];
		for (int index = 0; index < items.length; index++) {
			PaymentBatchItem item = new PaymentBatchItem();
			item.readFromArray(data[index]);
			items[index] = item;
		}

		return items;
	}

	/**
	 * Column positions must match the select list of the GetForBatch statement exactly, because
	 * index only moves forward. accountId, debitId and itemNo are cast directly, so those columns
	 * must come back as Long, Long and Integer, or null.
	 */
	private void readFromArray(Object[] data) {
		int index = 0;
		this.id = SQLUtils.fieldToLong(data[index++]);
		this.batchId = SQLUtils.fieldToLong(data[index++]);
		this.accountId = (Long) data[index++];
		this.debitId = (Long) data[index++];
		this.itemNo = (Integer) data[index++];
		this.description = SQLUtils.fieldToString(data[index++]);
		this.amount = Utils.primitiveToObject(SQLUtils.fieldToDouble(data[index++]));
		this.medicalAidAmount =
			Utils.primitiveToObject(SQLUtils.fieldToDouble(data[index++]));
		this.patientAmount =
			Utils.primitiveToObject(SQLUtils.fieldToDouble(data[index++]));
		this.writeOffAmount =
			Utils.primitiveToObject(SQLUtils.fieldToDouble(data[index++]));
		this.suspenseAmount = Utils.primitiveToObject(SQLUtils.fieldToDouble(data[index++]));

		this.closed = SQLUtils.fieldToBoolean(data[index++]);
		this.balanceToPatient = SQLUtils.fieldToBoolean(data[index++]);
		this.reversedDate = SQLUtils.fieldToDate(data[index++]);
		this.tranId = SQLUtils.fieldToLong(data[index++]);
		this.userId = SQLUtils.fieldToLong(data[index++]);
		this.systemGenerated = SQLUtils.fieldToBoolean(data[index++]);
		this.ignored = SQLUtils.fieldToBoolean(data[index++]);
		this.comments = SQLUtils.fieldToString(data[index++]);
		this.isparent = SQLUtils.fieldToBoolean(data[index++]);
		this.customSplit = SQLUtils.fieldToNullableBoolean(data[index++]);

		// Runs after id is set, because the link query is keyed on it.
		loadLinks();
	}

	private PaymentBatchItem() {
	}

	/**
	 * Gives an unsaved item with a null id, so a later write inserts it. A null batch leaves
	 * batchId null.
	 */
	public static PaymentBatchItem create(PaymentBatch paymentBatch) {
		PaymentBatchItem item = new PaymentBatchItem();
		item.paymentBatch = paymentBatch;
		item.batchId = (paymentBatch == null ? null : paymentBatch.getId());
		item.createDate = new Date();
		return item;
	}

	/**
	 * Returns without touching the database when the batch is null, has no id or has a negative
	 * id.
	 */
	public static void removeForBatch(Connection conn, PaymentBatch paymentBatch) {
		Long batchId = (paymentBatch == null ? null : paymentBatch.getId());
		if (batchId == null || batchId < 0)
			return;

		CacheManager.executeCommand(conn, Strings.formatString(
				"PaymentBatchItem.RemoveForBatch", SQLUtils.valueToParam(batchId)));
	}

	/**
	 * Allocation parts entered by the user. They are nullable, and recalculate and write treat
	 * null as zero or as a SQL null.
	 */
	private Double amount = null;
	private Double medicalAidAmount = null;
	private Double patientAmount = null;
	private Double writeOffAmount = null;
	private Double suspenseAmount = null;

	/**
	 * Derived by recalculate. They stay null until then, and validate uses medicalAidOutstanding
	 * being null as its cue to recalculate.
	 */
	private Double amountOutstanding;
	private Double medicalAidOutstanding;
	private Double patientOutstanding;
	private boolean closed;
	private boolean balanceToPatient = true;

	private boolean systemGenerated;
	private boolean ignored;
	/**
	 * Defaults to true, so a newly created item counts as a parent row until it is set otherwise.
	 */
	private boolean isparent = true;
	private Boolean customSplit;
	private String comments;

	private Date createDate;
	private Date dateOfService;
	private String description;
	private int paymentType;

	private Long tranId;
	private long userId;
	private User user;

	/**
	 * Loads the account once from accountId and caches it. setAccount and setDebitItem replace
	 * both fields together.
	 */
	public Account getAccount() {
		if (account == null && accountId != null) {
			account = Account.getAccount(accountId);
		}

		return account;
	}

	public PaymentBatch getPaymentBatch() {
		return paymentBatch;
	}

	public Date getCreateDate() {
		return Utils.cloneDate(createDate);
	}

	public int getPaymentType() {
		return paymentType;
	}

	/**
	 * Builds the text from the bill item once and caches it in the field, for example code "0190"
	 * gives "0190  " followed by the item text. Later calls to setDebitItem do not clear it, so
	 * the first value is kept until setDescription is called.
	 */
	@Override
	public String getDescription() {
		if (description == null && getDebitItem() != null) {
			description = debitItem.getCode() + "  " + debitItem.getDescription();
		}

		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private Date reversedDate = null;

	/**
	 * Keyed by link type. Each list holds distinct values, kept unique by loadLinks and
	 * addLinkedItem.
	 */
	private HashMap<String, ArrayList<Object>> linkedItems =
		new HashMap<String, ArrayList<Object>>();

	/**
	 * Transaction ids passed to BatchTransactionLink on every write. The list only grows, through
	 * addTransactionId.
	 */
	private ArrayList<Long> linkedTranIds = new ArrayList<Long>();

	public void addTransactionId(Long transactionId) {
		this.linkedTranIds.add(transactionId);
	}

	public void setTransactionId(Long transactionId) {
		this.tranId = transactionId;
	}

	public Long getTransactionId() {
		return tranId;
	}

	@Override
	public Double getAmount() {
		return amount;
	}

	@Override
	public Double getMedicalAidAmount() {
		return medicalAidAmount;
	}

	@Override
	public Double getPatientAmount() {
		return patientAmount;
	}

	@Override
	public Double getWriteOffAmount() {
		return writeOffAmount;
	}

	@Override
	public Double getAmountOutstanding() {
		return amountOutstanding;
	}

	@Override
	public Double getMedicalAidOutstanding() {
		return medicalAidOutstanding;
	}

	@Override
	public Double getPatientOutstanding() {
		return patientOutstanding;
	}

	/**
	 * Uses the bill item's current balances. Example: balance 500, amount 300, write-off 50,
	 * suspense 0 gives amountOutstanding 150. Medical aid outstanding 400 with medicalAidAmount
	 * 300 gives 100. Suspense raises the total and lowers the medical aid part by the same amount.
	 * With no bill item, all three values are zero.
	 */
	@Override
	public void recalculate() {
		if (getDebitItem() != null) {
			this.amountOutstanding =
				Utils.roundDecimalValue(debitItem.getBalanceOutstanding()
					- Utils.toNonNullValue(amount)
					- Utils.toNonNullValue(writeOffAmount)
					+ Utils.toNonNullValue(suspenseAmount));
			this.medicalAidOutstanding =
				Utils.roundDecimalValue(debitItem.getMedicalAidOutstanding()
					- Utils.toNonNullValue(medicalAidAmount) - Utils.toNonNullValue(suspenseAmount));
			this.patientOutstanding =
				Utils.roundDecimalValue(debitItem.getPatientOutstanding()
					- Utils.toNonNullValue(patientAmount));
		} else {
			this.patientOutstanding =
				this.medicalAidOutstanding = this.amountOutstanding = 0.0;
		}
	}

	/**
	 * Same formulas as recalculate(), but the caller supplies the starting balances instead of
	 * reading them from the bill item. A bill item must still resolve, or the results are zero.
	 * The medAidOutstanding and patientOutstanding arguments must be non-null, because they are
	 * unboxed.
	 */
	public void recalculate(Double balance, Double medAidOutstanding,
			Double patientOutstanding) {
		if (getDebitItem() != null) {
			this.amountOutstanding =
				Utils.roundDecimalValue(balance
					- Utils.toNonNullValue(amount) + -Utils.toNonNullValue(writeOffAmount)
					+ Utils.toNonNullValue(suspenseAmount));
			this.medicalAidOutstanding =
				Utils.roundDecimalValue(medAidOutstanding
					- Utils.toNonNullValue(medicalAidAmount) - Utils.toNonNullValue(suspenseAmount));
			this.patientOutstanding =
				Utils.roundDecimalValue(patientOutstanding
					- Utils.toNonNullValue(patientAmount));
		} else {
			this.patientOutstanding =
				this.medicalAidOutstanding = this.amountOutstanding = 0.0;
		}
	}

	@Override
	public Debit getDebit() {
		// Bill.getBill supplies the Debit, so getDebitItem can cast it back to Bill.
		if (debit == null && debitId != null) {
			debit = Bill.getBill(debitId);
		}

		return debit;
	}

	@Override
	public DebitItem getDebitItem() {
		// Resolves only when both the bill and itemNo are known. It goes through getDebit so the
		// bill is loaded first.
		if (debitItem == null && getDebit() != null && itemNo != null) {
			debitItem = BillItem.getItemForBill((Bill) getDebit(), itemNo);
		}

		return debitItem;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void write(Connection conn) throws ValidationException, SQLException {
		// Long.MIN_VALUE is treated as "no id" as well as null. An id that is set but not found in
		// the table is inserted again rather than updated.
		boolean isNew = id == null || id == Long.MIN_VALUE;
		if (!isNew) {
			isNew =
				!CacheManager.exists(conn, Strings.formatString(
						"PaymentBatchItem.Exists", SQLUtils.valueToParam(id)));
		}
		// A closed, ignored line is stored without its bill link or its split amounts. Only the
		// total amount, description and flags are kept.
		if (closed && ignored) {
			accountId = null;
			debitId = null;
			itemNo = null;
			medicalAidAmount = null;
			patientAmount = null;
			writeOffAmount = null;
			suspenseAmount = null;
		}

		// Both statements take the same parameter list. The description is passed with a limit of
		// 255. A null tranId is stored as -1. The user recorded is the current user, not the
		// loaded userId. A null customSplit is stored as false.
		String sql =
			Strings.formatString(isNew ? "PaymentBatchItem.Insert"
					: "PaymentBatchItem.Update", SQLUtils.valueToParamDefault(this.id),
					SQLUtils.valueToParam(this.paymentBatch == null ? batchId : paymentBatch
							.getId()), SQLUtils.valueToParam(this.accountId),
					SQLUtils.valueToParam(this.debitId), SQLUtils
							.valueToParam(this.itemNo), SQLUtils.valueToParam(
							getDescription(), 255), SQLUtils.valueToParam(this.amount),
					SQLUtils.valueToParam(this.medicalAidAmount), SQLUtils
							.valueToParam(this.patientAmount), SQLUtils
							.valueToParam(this.writeOffAmount), SQLUtils.valueToParam(
							this.suspenseAmount), SQLUtils.valueToParam(this.closed),
					SQLUtils.valueToParam(this.balanceToPatient), SQLUtils
							.valueToParam(this.reversedDate), SQLUtils
							.valueToParam(this.tranId == null ? -1L : this.tranId), SQLUtils
							.valueToParam(User.getCurrentUser().getUserId()), SQLUtils
							.valueToParam(this.systemGenerated), SQLUtils
							.valueToParam(this.ignored), SQLUtils
							.valueToParam(SQLUtils.escapeString(this.comments)), SQLUtils
							.valueToParam(this.isparent), SQLUtils.valueToParam(this.customSplit == null ? 
							false  : this.customSplit));
		Object[][] insertResult = null;

		// An insert is run as a query because its first row and column return the generated id. An
		// update returns nothing, and the id stays as it was.
		if (isNew) {
			insertResult = CacheManager.executeQuery(conn, sql);
		} else {
			CacheManager.executeCommand(conn, sql);
		}

		if (insertResult != null)
			this.id = (Long) SQLUtils.fieldToLong(insertResult[0][0]);

		// Runs after the id is known, so links written for a new row use the generated id.
		writeLinks(conn);
		BatchTransactionLink.write(conn, "REMITTANCE", id,
				linkedTranIds);
	}

	private void writeLinks(Connection conn) {
		for (String linkType : this.linkedItems.keySet()) {
			writeLinks(conn, linkType);
		}
	}

	/**
	 * Replaces the stored links of one type by deleting them and then inserting each value's
	 * toString. If the list for that type is empty or missing, the method returns early and the
	 * stored rows of that type are left in place.
	 */
	private void writeLinks(Connection conn, String type) {
		ArrayList<Object> linkedItem = this.linkedItems.get(type);
		if (linkedItem == null || linkedItem.size() <= 0)
			return;

		CacheManager.executeCommand(conn, Strings.formatString(
				"PaymentBatchItem.RemoveLinks", SQLUtils.valueToParam(id), SQLUtils
						.valueToParam(type)));
		for (Object item : linkedItem) {
			CacheManager.executeCommand(conn, Strings.formatString(
					"PaymentBatchItem.InsertLink", SQLUtils.valueToParam(id), SQLUtils
							.valueToParam(type), SQLUtils.valueToParam(item.toString())));
		}
	}

	/**
	 * Reads (type, value) pairs and groups the values by type, skipping duplicates. Values are
	 * held as Strings.
	 */
	private void loadLinks() {
		Object[][] arrayData =
			CacheManager
					.executeQuery(Strings.formatString("PaymentBatchItem.GetAllLinks",
							SQLUtils.valueToParam(this.id)));
		if (arrayData == null || arrayData.length <= 0)
			return;

		for (int count = 0; count < arrayData.length; count++) {
			String type = SQLUtils.fieldToString(arrayData[count][0]);
			String item = SQLUtils.fieldToString(arrayData[count][1]);
			ArrayList<Object> controlItems = this.linkedItems.get(type);
			if (controlItems == null) {
				this.linkedItems.put(type, controlItems = new ArrayList<Object>());
			}

			if (!controlItems.contains(item)) {
				controlItems.add(item);
			}
		}
	}

	/**
	 * A missing type gets an empty list added to the map. The returned array is a snapshot, so
	 * changing it does not change the item.
	 */
	public Object[] getLinkedItems(String type) {
		ArrayList<Object> items = this.linkedItems.get(type);
		if (items == null)
			this.linkedItems.put(type, items = new ArrayList<Object>());

		return items.toArray(new Object[items.size()]);
	}

	public void removeLinkedItems(String type) {
		this.linkedItems.remove(type);
	}

	/**
	 * Returns false when the value is already present, so repeated adds do not create duplicate
	 * link rows on write.
	 */
	public boolean addLinkedItem(String type, Object item) {
		ArrayList<Object> items = this.linkedItems.get(type);
		if (items == null)
			this.linkedItems.put(type, items = new ArrayList<Object>());

		if (!items.contains(item)) {
			return items.add(item);
		}

		return false;
	}

	public boolean removeLinkedItem(String type, Object item) {
		ArrayList<Object> items = this.linkedItems.get(type);

		if (items != null) {
			return items.remove(item);
		}

		return false;
	}

	/**
	 * Ignored items always pass. Otherwise a negative medical aid outstanding is an error unless
	 * suspense has exactly the same magnitude. For example, -20 with suspense 20 gives 20 - 20 = 0
	 * and no error, while -20 with suspense null or 15 gives an error. The reversed-bill check
	 * runs only when the outstanding check passed.
	 */
	@Override
	public ValidationResult validate() {
		if (medicalAidOutstanding == null)
			recalculate();

		EntityValidationSupport vs =
			new EntityValidationSupport(this, "paymentBatchItem");

		if (isIgnored())
			return vs.getResult();

		if (medicalAidOutstanding < 0
			&& (suspenseAmount == null || Math.abs(medicalAidOutstanding)
					- Math.abs(suspenseAmount) != 0)) {
			vs.addError(getMessage());
		} else {
			Debit debit = getDebit();
			if (debit != null && debit.isReversed()) {
				Account account = debit.getAccount();
				// The message is HTML with a %d bill number and an optional account part, which is
				// left empty when the bill has no account.
				vs.addError(String.format(
						"<html><body>Cannot allocate payments to the following <i>reversed</i> Bill:<br/><br/>Invoice: %d, Date: %s%s<br/></body></html>",
						((Bill) debit).getBillNumber(), Utils.dateToString(debit
								.getDateOfService()), account == null ? "" : String.format(
								", Account: %d %s", account.getNumber(), account.getName())));
			}
		}

		return vs.getResult();
	}

	/**
	 * Reads the debitItem field directly, so it needs the bill item and its bill's account to be
	 * loaded already.
	 */
	private String getMessage() {
		String code = debitItem.getCode();
		Account account = debitItem.getDebit().getAccount();
		Date dos = debitItem.getDebit().getDateOfService();

		return "<b>Account:</b> " + account.getNumber() + " <b>Item:</b> " + code
			+ " <b>DOS:</b> " + Utils.dateToShortString(dos)
			+ " <b>has had additional payments allocated.</b>";
	}

	/**
	 * clone copies every field by reference, so the link map, its lists, the tran-id list and the
	 * links map are rebuilt here to keep the copy's edits away from the original. Values inside
	 * links, and fields not rebuilt here such as changeSupport and the cached account and bill,
	 * are still shared. The method returns null only if clone throws, and that exception is
	 * logged.
	 */
	public PaymentBatchItem copy() {
		try {
			PaymentBatchItem copy = (PaymentBatchItem) this.clone();

			copy.linkedItems = new HashMap<String, ArrayList<Object>>();
			for (String linkType : this.linkedItems.keySet()) {
				ArrayList<Object> items =
					new ArrayList<Object>(this.linkedItems.get(linkType));
				copy.linkedItems.put(linkType, items);
			}

			copy.linkedTranIds = new ArrayList<Long>(this.linkedTranIds);

			copy.links = new HashMap<String, Object>();
			for (String linkType : this.links.keySet()) {
				Object link = this.links.get(linkType);
				copy.links.put(linkType, link);
			}

			return copy;
		} catch (CloneNotSupportedException e) {
			LogUtils.logException(e);
		}

		return null;
	}

	public void setAccount(Account account) {
		this.account = account;
		this.accountId = (account == null ? null : account.getId());
	}

	@Override
	public void setAmount(Double amount) {
		// Fires the amount event only when the value really changes, with null counted as a value.
		if (!Utils.equals(this.amount, amount)) {
			Double oldAmount = this.amount;
			this.amount = amount;
			changeSupport.firePropertyChange(PROPERTYNAME_AMOUNT, oldAmount, amount);
		}
	}

	/**
	 * Setting a bill item rewrites the debit, item number and account fields together so they stay
	 * consistent; accountId is taken from getId(), as in setAccount.
	 */
	@Override
	public void setDebitItem(DebitItem debitItem) {
		if (!Utils.equals(this.debitItem, debitItem)) {
			DebitItem oldItem = this.debitItem;
			this.debitItem = debitItem;
			debit = debitItem == null ? null : debitItem.getDebit();
			// A non-null item must have a non-null bill, because its id and account are read
			// without a check.
			debitId = debitItem == null ? null : debitItem.getDebit().getId();
			itemNo = debitItem == null ? null : debitItem.getItemNo();
			account = debitItem == null ? null : debitItem.getDebit().getAccount();
			accountId =
				debitItem == null ? null : debitItem.getDebit().getAccount() == null ? null
						: debitItem.getDebit().getAccount().getId();
			changeSupport.firePropertyChange(PROPERTYNAME_DEBIT_ITEM, oldItem, debitItem);
		}
	}

	public void setDateOfService(Date dateOfService) {
		this.dateOfService = Utils.cloneDate(dateOfService);
	}

	/**
	 * With no date set, the date comes from the bill item's bill. A set date is returned as a
	 * clone so callers cannot change the stored value.
	 */
	@Override
	public Date getDateOfService() {
		if (dateOfService == null && getDebitItem() != null) {
			return getDebitItem().getDebit().getDateOfService();
		}
		return Utils.cloneDate(dateOfService);
	}

	@Override
	public boolean isBalanceToPatient() {
		return balanceToPatient;
	}

	@Override
	public void setBalanceToPatient(boolean balanceToPatient) {
		boolean old = this.balanceToPatient;
		this.balanceToPatient = balanceToPatient;
		// Fires an event on every call. PropertyChangeSupport drops it when old and new values are
		// equal.
		changeSupport.firePropertyChange("balanceToPatient", old, balanceToPatient);
	}

	@Override
	public void setMedicalAidAmount(Double medicalAidAmount) {
		this.medicalAidAmount = medicalAidAmount;
	}

	@Override
	public void setPatientAmount(Double patientAmount) {
		this.patientAmount = patientAmount;
	}

	public Double getSuspenseAmount() {
		return suspenseAmount;
	}

	public void setSuspenseAmount(Double suspenseAmount) {
		this.suspenseAmount = suspenseAmount;
	}

	@Override
	public void setWriteOffAmount(Double writeOffAmount) {
		this.writeOffAmount = writeOffAmount;
	}

	/**
	 * Does nothing for unsaved rows or rows with no valid batch id.
	 */
	public void remove(Connection conn) {
		if (id == null || id < 0 || batchId == null || batchId < 0)
			return;

		CacheManager.executeCommand(conn, Strings.formatString(
				"PaymentBatchItem.Delete", SQLUtils.valueToParam(id)));
	}

	public Long getId() {
		return id;
	}

	/**
	 * Combines batch, bill, id, item number, description, the two flags and the account.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((batchId == null) ? 0 : batchId.hashCode());
		result = prime * result + ((debitId == null) ? 0 : debitId.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((itemNo == null) ? 0 : itemNo.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + (ignored ? 1 : 0);
		result = prime * result + (systemGenerated ? 1 : 0);
		result = prime * result + ((account == null) ? 0 : account.hashCode());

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
		PaymentBatchItem other = (PaymentBatchItem) obj;
		if (batchId == null) {
			if (other.batchId != null)
				return false;
		} else if (!batchId.equals(other.batchId))
			return false;
		if (debitId == null) {
			if (other.debitId != null)
				return false;
		} else if (!debitId.equals(other.debitId))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (itemNo == null) {
			if (other.itemNo != null)
				return false;
		} else if (!itemNo.equals(other.itemNo))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (systemGenerated && !other.systemGenerated)
			return false;
		if (ignored && !other.isIgnored())
			return false;
		if (id == null && !this.linkedItems.equals(other.linkedItems))
			return false;
		if (account == null) {
			if (other.account != null)
				return false;
		} else if (!account.equals(other.account))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PaymentBatchItem [accountId=");
		builder.append(accountId);
		builder.append(", debitId=");
		builder.append(debitId);
		builder.append(", itemNo=");
		builder.append(itemNo);
		builder.append(", amount=");
		builder.append(amount);
		builder.append(", medicalAidAmount=");
		builder.append(medicalAidAmount);
		builder.append(", patientAmount=");
		builder.append(patientAmount);
		builder.append(", writeOffAmount=");
		builder.append(writeOffAmount);
		builder.append(", suspenseAmount=");
		builder.append(suspenseAmount);
		builder.append(", amountOutstanding=");
		builder.append(amountOutstanding);
		builder.append(", medicalAidOutstanding=");
		builder.append(medicalAidOutstanding);
		builder.append(", patientOutstanding=");
		builder.append(patientOutstanding);
		builder.append(", closed=");
		builder.append(closed);
		builder.append(", dateOfService=");
		builder.append(dateOfService);
		builder.append(", description=");
		builder.append(description);
		builder.append(", paymentType=");
		builder.append(paymentType);
		builder.append(", balanceToPatient=");
		builder.append(balanceToPatient);
		builder.append(", systemGenerated=");
		builder.append(systemGenerated);
		builder.append(", ignoredMatch=");
		builder.append(ignored);
		builder.append(", comments=");
		builder.append(comments);
		builder.append(", isparent=");
		builder.append(isparent);
		builder.append(", isCustomSplit=");
		builder.append(isCustomSplit());
		builder.append("]");
		return builder.toString();
	}

	public boolean isReversed() {
		return reversedDate != null;
	}

	/**
	 * userId is a primitive long, so it defaults to 0 and is loaded like any id above -1.
	 */
	public User getUser() {
		if (this.user == null && this.userId > -1) {
			this.user = User.getUser(this.userId);
		}

		return this.user;
	}

	/**
	 * The linked transaction is reversed only if it exists and is not already cancelled. The row
	 * is marked reversed with the current time and user in every case.
	 */
	public void reverse(Connection conn, String reason) throws ValidationException,
			IOException {
		Transaction transaction = Transaction.get(this.tranId);
		if (transaction != null && !transaction.isCancelled()) {
			transaction.reverse(conn,
					"Remittance " + reason + " Reversed", User.getCurrentUser().getId());
		}

		CacheManager.executeCommand(conn, Strings.formatString(
				"PaymentBatchItem.Reverse", SQLUtils.valueToParam(id), SQLUtils
						.valueToParam(new Date()), SQLUtils.valueToParam(User
						.getCurrentUser().getUserId())));
	}

	public static void reverse(Connection conn, Transaction transaction, String reason)
			throws ValidationException, IOException {
		reverse(conn, transaction, reason, false);
	}

	/**
	 * Unless suppressLinked is set, every transaction linked under "REMITTANCE" to this one is
	 * reversed first, skipping cancelled ones. Then every batch line tied to the transaction is
	 * marked reversed.
	 */
	public static void reverse(Connection conn, Transaction transaction,
			String reason, boolean suppressLinked) throws ValidationException, IOException {
		if (!suppressLinked) {
			for (Transaction tran : BatchTransactionLink.getTransactionsForTran(conn,
					"REMITTANCE", transaction.getId())) {
				if (!tran.isCancelled()) {
					tran.reverse(conn, reason, true, User.getCurrentUser().getId());
				}
			}
		}

		CacheManager.executeCommand(conn, Strings.formatString(
				"PaymentBatchItem.TransactionReversed", SQLUtils.valueToParam(transaction
						.getId()), SQLUtils.valueToParam(new Date()), SQLUtils
						.valueToParam(User.getCurrentUser().getUserId())));
	}

	/**
	 * Free-form objects keyed by name and kept in memory only. write never stores them.
	 */
	private Map<String, Object> links = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public <T> T getLink(String key) {
		return (T) this.links.get(key);
	}

	@SuppressWarnings("unchecked")
	public <T> T putLink(String key, T value) {
		return (T) this.links.put(key, value);
	}

	public boolean isSystemGenerated() {
		return systemGenerated;
	}

	public void setSystemGenerated(boolean systemGenerated) {
		this.systemGenerated = systemGenerated;
	}

	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	public String getComments() {
		return this.comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public boolean isParent() {
		return this.isparent;
	}

	public void setIsParent(boolean parent) {
		this.isparent = parent;
	}

	/**
	 * An ignored item counts as matched. Otherwise an item is matched by a bill item, or failing
	 * that by an account.
	 */
	public Boolean isMatched() {
		return ignored ? true : getDebitItem() == null ? getAccount() != null
				: true;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Uses the debitItem field directly, so the bill item must already be loaded. It splits
	 * allocationAmount into medical aid, patient, write-off and suspense parts, stores them
	 * through the setters and then calls recalculate. A null allocation with no write-off sets all
	 * three parts to NaN and switches back to balance-to-patient.
	 */
	@Override
	public void calculateAllocations(Double allocationAmount) {
		Double mrsAmount = 0d;
		Double patientAmount = 0d;
		Double writeOffAmount = getWriteOffAmount();
		Double suspenseAmount = getSuspenseAmount();

		// Lets a write-off be applied on its own by treating a missing allocation as zero.
		if (allocationAmount == null && writeOffAmount != null) {
			allocationAmount = 0.0;
		}

		if (allocationAmount != null) {
			if (writeOffAmount != null) {
				Double total =
					Utils.roundDecimalValue(allocationAmount
							+ Math.abs(writeOffAmount));
				// If WO amount is greater than the balance then we should
				// reduce WO amount
				if (total > debitItem.getBalanceOutstanding()) {
					writeOffAmount =
						Utils.roundDecimalValue(Math.abs(writeOffAmount)
								+ (debitItem.getBalanceOutstanding() - total));
				}

				// An overpaid allocation can leave a negative write-off, which is kept. Example:
				// allocation 120 on balance 100 with write-off 10 gives -20. A negative write-off
				// is reset to zero only when the allocation fits within the balance.
				if (allocationAmount <= debitItem.getBalanceOutstanding()
						&& writeOffAmount < 0) {
					writeOffAmount = 0.0;
				}
			}
			Double writeoff = Utils.toNonNullValue(writeOffAmount);
			Double medAidBalance = debitItem.getMedicalAidOutstanding();
			// Medical aid balance left after the allocation and write-off
			Double diff =
				-Utils.roundDecimalValue(allocationAmount - medAidBalance + writeoff);
			Double newBalance =
				Utils.roundDecimalValue(debitItem.getBalanceOutstanding()
					- (allocationAmount + writeoff));
			// Balance-to-patient example: medical aid outstanding 100 with allocation 70 gives
			// diff 30, so the patient part is -30. With allocation 130 and patient outstanding 50,
			// diff is -30 and the patient part is min(30, 50) = 30. Suspense is always cleared
			// here.
			if (isBalanceToPatient()) {
				if (diff > 0.001) {
					patientAmount = -diff;
				} else {
					if (debitItem.getPatientOutstanding() > 0.001) {
						patientAmount =
							-diff > debitItem.getPatientOutstanding() ? 
								debitItem.getPatientOutstanding() : -diff;
					}
				}
				suspenseAmount = null;
			} else {
				// Example with no balance-to-patient: balance 150, medical aid 100, patient 50,
				// allocation 70. Then diff is 30 and newBalance is 80, so the patient part is 50
				// and medical aid is 100 - 80 = 20.
				if (Math.abs(diff) > 0.001) {
					if (diff > 0) {
						patientAmount = debitItem.getPatientOutstanding();
						medAidBalance =
							Utils.roundDecimalValue(medAidBalance - newBalance);
						suspenseAmount = null;
					} else {
						// When the allocation exceeds the whole balance, the suspense amount is
						// kept and the patient part is capped at the patient outstanding.
						if (newBalance < 0) {
							patientAmount =
								-diff > debitItem.getPatientOutstanding() ? 
										debitItem.getPatientOutstanding() : -diff;
						} else {
							patientAmount = debitItem.getPatientOutstanding();
							medAidBalance =
								Utils.roundDecimalValue(allocationAmount + writeoff
									- patientAmount);
							suspenseAmount = null;
						}
					}
				} else {
					//Full payment
					patientAmount = debitItem.getPatientOutstanding();
					medAidBalance -= patientAmount;
				}
			}

			// In the balance-to-patient branch medAidBalance is not changed, so the medical aid
			// part equals the item's medical aid outstanding.
			mrsAmount = medAidBalance;
		} else {
			mrsAmount = patientAmount = suspenseAmount = Double.NaN;
			setBalanceToPatient(true);
		}

		Bill bill = (Bill) debitItem.getDebit();
		// Applies when the bill's option is workmen's compensation and the practice does not make
		// patients liable on all remittances. Here whatever the allocation leaves unpaid is
		// written off, and an overpayment goes to the patient. Example: balance 100, allocation
		// 120 gives write-off 0 and patient 20. The medical aid part is not recomputed in this
		// case.
		if (bill.getMedicalAidOption() != null
				&& bill.getMedicalAidOption().isWorkmansComp()
				&& !Practice.getInstance().patLiableOnAllRemittances()
				&& allocationAmount != null) {
			Double woAmount = debitItem.getBalanceOutstanding() - allocationAmount;
			Double patAmount = 0d;

			if (woAmount < 0) {
				patAmount = -woAmount;
				woAmount = 0d;
			}

			writeOffAmount = woAmount;
			patientAmount = patAmount;
		}

		// When liability is toggled, the amount is cleared and only the split parts are stored.
		setAmount(isLiabilitytoggled ? null : allocationAmount);
		setPatientAmount(patientAmount);
		setMedicalAidAmount(mrsAmount);
		setSuspenseAmount(suspenseAmount);
		setWriteOffAmount(writeOffAmount);

		recalculate();
	}

	/**
	 * This method and the two after it read the debitItem field directly, so they need it loaded
	 * and do not load it lazily.
	 */
	@Override
	public Double getBalanceOutstanding() {
		return debitItem.getBalanceOutstanding();
	}

	@Override
	public Double getChargedAmount() throws SQLException {
		return debitItem.getAmount();
	}

	@Override
	public String getCode() {
		return debitItem.getCode();
	}

	public void setCustomSplit(Boolean customSplit) {
		this.customSplit = customSplit;
	}

	/**
	 * Reads a missing value as true. write stores a null customSplit as false.
	 */
	public boolean isCustomSplit() {
		return customSplit == null ? true  : customSplit;
	}

	@Override
	public boolean isLiabilityToggled() {
		return isLiabilitytoggled;
	}

	@Override
	public void setLiabilityToggled(boolean toggle) {
		isLiabilitytoggled = toggle;
	}

	/**
	 * Compares the outstanding values from the last recalculate with the bill item's own values,
	 * using a 0.001 tolerance. Any amount that is set also counts as a change. It loads the bill
	 * item through getDebitItem, and that item must resolve.
	 */
	@Override
	public boolean isLiabilityChanged() {
		boolean mrsChanged =
			Math.abs(getDebitItem().getMedicalAidOutstanding()
					- getMedicalAidOutstanding()) > 0.001;
		boolean patChanged =
			Math.abs(getDebitItem().getPatientOutstanding() - getPatientOutstanding()) > 0.001;

		return mrsChanged || patChanged || this.amount != null;
	}

}
