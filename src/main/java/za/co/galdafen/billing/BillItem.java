/*
 * Models one line of a medical bill, deriving its medical-aid share, patient share, write-off,
 * discount and levy from subclass-supplied prices, quantity and a medical-aid rule. Items are
 * either built empty and filled in through the setters, which rerun recalculate, or loaded from a
 * query row by BillItemFactory, which calls readFromArray. The parent Bill is shared state:
 * recalculate needs its date and place of service, and item-level lookups go through getBill,
 * which loads the bill by number when only billNo is known. Payment totals are read from the
 * database on each call, while the outstanding balances are cached in private fields until
 * calcBalances runs again.
 */
package za.co.galdafen.billing;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Logger;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

public abstract class BillItem implements Authorisable, DebitItem {

	public static final int TYPE_CONSULTATION = 0;
	public static final int TYPE_PROCEDURE = 1;
	public static final int TYPE_ANAESTHETIC_PROCEDURE = 2;
	public static final int TYPE_MATERIAL = 3;
	public static final int TYPE_ACUTE_SCRIPT = 4;
	public static final int TYPE_CHRONIC_SCRIPT = 5;
	public static final int TYPE_MODIFIER = 6;
	public static final int TYPE_FEE = 7;
	public static final int TYPE_DEBIT_NOTE = 8;
	public static final int TYPE_INTEREST = 9;

	/**
	 * Indexed by the TYPE_ constants above, so the order must match them; TYPE_FEE, for example,
	 * maps to "ADMIN FEE".
	 */
	private static final String[] TYPE_NAMES = {
		"CONSULTATION",
		"PROCEDURE",
		"ANAESTHETIC PROCEDURE",
		"MATERIAL",
		"ACUTE SCRIPT",
		"CHRONIC SCRIPT",
		"MODIFIER",
		"ADMIN FEE",
		"DEBIT NOTE",
		"INTEREST CHARGE"
	};

	protected Bill bill;
	/**
	 * Sentinels: Long.MIN_VALUE and -1 mark an item not yet stored, NaN prices mean not yet
	 * derived, and a negative quantity tells recalculate to use getDefaultQuantity.
	 */
	protected long billNo = Long.MIN_VALUE;
	protected int itemNo = -1;
	protected double defaultPrice = Double.NaN;
	protected double medAidPrice = Double.NaN;
	protected double price = Double.NaN;
	protected double quantity = -1;
	protected double writeOff = 0;
	protected double patientDue = 0;
	protected double medicalAidContribution = 0;
	protected double discount = 0;
	protected double levy = 0;
	protected String description;
	protected Diagnosis diagnosis;
	protected String authorisationNumber;
	protected boolean loaded = false;
	protected boolean dirty = false;
	protected int siblingId = Integer.MIN_VALUE;

	/**
	 * NaN until calcBalances finds a row; the outstanding getters use balanceOutstanding as the
	 * marker for all three.
	 */
	private double balanceOutstanding = Double.NaN;
	private double medicalAidOutstanding = Double.NaN;
	private double patientOutstanding = Double.NaN;

	public BillItem(Bill bill) {
		this.bill = bill;
	}

	@Override
	public abstract String getDescription();

	@Override
	public abstract String getCode();

	public abstract MedicalAidRule getRule();

	public abstract double getDefaultPrice();

	public abstract double getDefaultQuantity();

	public abstract double getMedicalAidPrice();

	public abstract int getType();

	/**
	 * Uses the shared CacheManager connection; both overloads store parentId as this item's itemNo
	 * before the subclass writes its own columns.
	 */
	public final void write(int parentId) throws ValidationException, IOException {
		write(CacheManager.getConnection(), parentId);
	}

	public final void write(Connection conn, int parentId) throws ValidationException, IOException {
		this.itemNo = parentId;
		writeExtraFields(conn);
	}

	protected abstract void writeExtraFields(Connection conn) throws ValidationException, IOException;

	public abstract BillItem copy();

	/**
	 * With includeKey false the copy keeps its own bill, billNo and itemNo, so it can be attached
	 * elsewhere; the diagnosis and the cached outstanding balances are not copied.
	 */
	protected void copyInto(BillItem copy, boolean includeKey) {
		if (includeKey) {
			copy.bill = bill;
			copy.billNo = billNo;
			copy.itemNo = itemNo;
		}
		copy.defaultPrice = defaultPrice;
		copy.description = description;
		copy.medAidPrice = medAidPrice;
		copy.price = price;
		copy.quantity = quantity;
		copy.writeOff = writeOff;
		copy.patientDue = patientDue;
		copy.medicalAidContribution = medicalAidContribution;
		copy.discount = discount;
		copy.levy = levy;
		copy.authorisationNumber = authorisationNumber;
		copy.loaded = loaded;
		copy.dirty = dirty;
		copy.siblingId = siblingId;
	}

	@Override
	public double getAuthoriseAmount() {
		return getMedicalAidContribution();
	}

	/**
	 * Record layout, in order: item number and type as 16-bit shorts, code, authorisation number
	 * (empty when null), claim quantity, discount, rounded claim price, diagnosis code (empty when
	 * none), a zero marker byte, then a flag and the description only when it differs from the
	 * default. A reader has to consume the fields in exactly this order with matching DataInput
	 * calls.
	 */
	public void writeToOutputStream(OutputStream stream) throws IOException {
		DataOutputStream dataStream = createDataOutputStream(stream);
		dataStream.writeShort(getItemNo());
		dataStream.writeUTF(getCode());
		dataStream.writeShort(getType());
		dataStream.writeUTF(getAuthorisationNumber() == null ? "" : getAuthorisationNumber());
		dataStream.writeDouble(getClaimQuantity());
		dataStream.writeDouble(getDiscount());
		dataStream.writeDouble(Utils.roundDecimalValue(getClaimPrice()));
		dataStream.writeUTF(diagnosis == null ? "" : diagnosis.getCode());
		dataStream.writeByte(0); // next is description
		boolean descChanged = hasDescriptionChanged();
		dataStream.writeBoolean(descChanged);
		if (descChanged) {
			dataStream.writeUTF(description);
		}
	}

	protected boolean hasDescriptionChanged() {
		return !getDescription().equals(getDefaultDescription());
	}

	/**
	 * Hooks for what is claimed; here they return the billed price and quantity unchanged.
	 */
	protected double getClaimPrice() {
		return getPrice();
	}

	protected double getClaimQuantity() {
		return getQuantity();
	}

	public boolean isPriceSet() {
		return !Double.isNaN(price);
	}

	/**
	 * A quantity of zero is turned back into -1 so recalculate falls back to the default quantity,
	 * and all prices are cleared so they are derived afresh.
	 */
	public void reset() {
		if (quantity == 0) {
			quantity = -1;
		}
		resetPrice();
		recalculate();
	}

	public boolean validateProcedureDate(Date d) {
		return true;
	}

	/**
	 * Nothing is derived until the bill has both a date and place of service. Example with no
	 * rule, quantity 2, default unit price 100 and medical-aid unit price 80: defaultPrice 200, no
	 * manual price so price 200, medAidPrice min(200,160)=160, writeOff 0, contribution 160,
	 * patientDue 40. Setting the price to 150 then gives writeOff 50, medAidPrice 150,
	 * contribution 150 and patientDue 0.
	 */
	protected void recalculate() {
		if (bill.getDateOfService() == null || bill.getPlaceOfService() == null) {
			return;
		}
		MedicalAidRule rule = getRule();
		if (quantity < 0) {
			quantity = getDefaultQuantity();
		}
		// defaultPrice is only computed while NaN, so it stays fixed until resetPrice clears it.
		if (Double.isNaN(defaultPrice)) {
			defaultPrice = Utils.roundDecimalValue(getDefaultPrice() * quantity);
		}
		double price = getPrice();
		medAidPrice = Utils.roundDecimalValue(Math.min(price, getMedicalAidPrice() * quantity));
		// Only a price below the default creates a write-off; a higher price gives zero.
		writeOff = Math.max(0, -(price - defaultPrice));
		discount = rule == null ? 0 : Utils.roundDecimalValue(rule.getDiscount(price));
		levy = rule == null ? 0 : Utils.roundDecimalValue(rule.getItemLevies(price));
		// An authorised item, by its own number or the bill's, carries no levy.
		if (isAuthorised()) {
			levy = 0;
		}
		// Without a rule, a positive medical-aid price is paid less the levy, floored at zero; a
		// zero or negative one is passed through as is.
		if (medAidPrice > 0) {
			medicalAidContribution = Utils.roundDecimalValue(rule == null ? Math.max(0, medAidPrice - levy) : rule.getMedicalAidContribution(this));
		} else {
			medicalAidContribution = Utils.roundDecimalValue(rule == null ? medAidPrice : rule.getMedicalAidContribution(this));
		}
		// The patient pays whatever the medical aid does not, never below zero.
		patientDue = Math.max(0, Utils.roundDecimalValue(price - medicalAidContribution));
	}

	protected boolean isAuthorised() {
		return (authorisationNumber != null && authorisationNumber.length() > 0) || bill.isAuthorised();
	}

	private void resetPrice() {
		defaultPrice = Double.NaN;
		medAidPrice = Double.NaN;
		price = Double.NaN;
	}

	public double getWriteOff() {
		return writeOff;
	}

	/**
	 * Falls back to defaultPrice when no manual price is set; both may be NaN before the first
	 * recalculate.
	 */
	public double getPrice() {
		return Utils.roundDecimalValue(isPriceSet() ? price : defaultPrice);
	}

	public void setPrice(double price) {
		// The comparison is always unequal while price is NaN, so the first call always stores the
		// value and recalculates.
		if (this.price != Utils.roundDecimalValue(price)) {
			this.price = Utils.roundDecimalValue(price);
			recalculate();
		}
	}

	@Override
	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		// A change of more than 0.0001 clears all prices, including one set by setPrice, so they
		// are rederived for the new quantity; recalculate runs either way.
		if (Math.abs(this.quantity - quantity) > 0.0001) {
			resetPrice();
		}
		this.quantity = quantity;
		recalculate();
	}

	public double getMedicalAidContribution() {
		return medicalAidContribution;
	}

	public double getPatientDue() {
		return patientDue;
	}

	@Override
	public String getAuthorisationNumber() {
		return authorisationNumber;
	}

	@Override
	public void setAuthorisationNumber(String numbers) {
		// When the current number is null every call marks the item dirty, even one passing null;
		// otherwise only a different value does.
		if (this.authorisationNumber == null || !this.authorisationNumber.equals(numbers)) {
			dirty = true;
			this.authorisationNumber = numbers;
		}
	}

	public double getDiscount() {
		return discount;
	}

	public double getLevy() {
		return levy;
	}

	/**
	 * Expected column order: bill number, item number, type (skipped), description, code
	 * (skipped), default price, price, quantity, write-off, medical-aid contribution, discount,
	 * authorisation number and an optional sibling id. The returned index lets subclasses read
	 * further columns. medAidPrice, levy and patientDue are not read and keep their current
	 * values.
	 */
	protected int readFromArray(Object[] input) {
		int i = 0;
		billNo = SQLUtils.fieldToLong(input[i++]);
		itemNo = SQLUtils.fieldToInt(input[i++]);
		i++; //type
		description = SQLUtils.fieldToString(input[i++]);
		i++; //code
		defaultPrice = SQLUtils.fieldToDecimal(input[i++]);
		price = SQLUtils.fieldToDecimal(input[i++]);
		quantity = SQLUtils.fieldToDouble(input[i++]);
		writeOff = SQLUtils.fieldToDecimal(input[i++]);
		medicalAidContribution = SQLUtils.fieldToDecimal(input[i++]);
		discount = SQLUtils.fieldToDecimal(input[i++]);
		authorisationNumber = SQLUtils.fieldToString(input[i++]);
		if (i < input.length) {
			siblingId = SQLUtils.fieldToInt(input[i++]);
		}
		loadDiagnosis();
		loaded = true;
		return i;
	}

	private void loadDiagnosis() {
		// Keeps a diagnosis already set; otherwise takes the code from the first row, and a failed
		// query is only logged.
		if (this.diagnosis != null) return;
		String sql = Strings.formatString("BillItem.GetDiagnosis", SQLUtils.valueToParam(billNo), SQLUtils.valueToParam(itemNo));
		try {
			Object[][] data = CacheManager.executeQuery(sql);
			if (data.length > 0) {
				this.diagnosis = Diagnosis.getDiagnosis(SQLUtils.fieldToString(data[0][0]));
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
	}

	public Bill getBill() {
		// Loads the bill lazily only when a non-negative billNo is known; on a cache failure it
		// logs and returns null.
		if (bill == null && billNo >= 0) {
			try {
				bill = Bill.getBill(CacheManager.getConnection(), billNo);
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
		return bill;
	}

	public Bill getBill(Connection conn) {
		if (bill == null && billNo >= 0) {
			try {
				bill = Bill.getBill(conn, billNo);
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
		return bill;
	}

	public static final BillItem[] getBillItemsAwaitingMAPayment(Bill bill) {
		String sql = Strings.formatString("BillItem.GetBillItemsAwaitingMAPayment2",
						SQLUtils.valueToParam(bill.getBillNumber()));
		BillItem[] items = null;
		try {
			Object[][] result = CacheManager.executeQuery(sql);
			// A null result gives an empty array, but a CacheException thrown by the query leaves
			// items null, so callers can receive null.
			items = new BillItem[result == null ? 0 : result.length];
			if (result != null) {
				for (int i = 0; i < items.length; i++) {
					items[i] = BillItemFactory.createBillItem(result[i]);
				}
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		return items;
	}

	public static final BillItem[] getBillItemsAwaitingMAPayment(Account account, boolean includeZeroAmounts) {
		String sqlName = "BillItem.GetBillItemsAwaitingMAPayment";
		Object[] params = new Object[]{SQLUtils.valueToParam(Practice.getInstance().getId()),
			SQLUtils.valueToParam(account.getNumber())};
		String sql = null;
		// The flag only chooses which named query runs; both take the practice id and account
		// number.
		if (includeZeroAmounts) {
			sql = Strings.formatString("BillItem.GetBillItemsIncludingZeroMAPayment", params);
		} else {
			sql = Strings.formatString(sqlName, params);
		}
		BillItem[] items = null;
		try {
			Object[][] result = CacheManager.executeQuery(sql);
			items = new BillItem[result == null ? 0 : result.length];
			if (result != null) {
				for (int i = 0; i < items.length; i++) {
					items[i] = BillItemFactory.createBillItem(result[i]);
				}
			}
		} catch (CacheException e) {
			Logger.getLogger(BillItem.class.getName()).severe(e.getLocalizedMessage());
			LogUtils.logException(e);
		}
		return items;
	}

	public double getPatientPaymentAmount() throws CacheException {
		return getPaymentTotal("BillItem.GetPatientPaymentTotal");
	}

	public final double getMedicalAidPaymentTotal() throws CacheException {
		return getPaymentTotal("BillItem.GetMAPaymentTotal");
	}

	private double getPaymentTotal(String sqlName) {
		// Binds bill number and item number; an SQLException is rethrown as CacheException, and a
		// null scalar gives NaN.
		PreparedStatement ps = CacheManager.getPreparedStatement(sqlName, Strings.getString(sqlName));
		try {
			ps.setLong(1, getBill().getBillNumber());
			ps.setInt(2, getItemNo());
		} catch (SQLException e) {
			throw new CacheException(e);
		}
		Object result = CacheManager.executePreparedScalar(ps);
		return result == null ? Double.NaN : SQLUtils.fieldToDecimal(result);
	}

	@Override
	public int getItemNo() {
		return itemNo;
	}

	public static BillItem getItemForBill(long billNumber, int itemNo) throws CacheException {
		// A negative item number returns null without querying.
		if (itemNo < 0) {
			return null;
		}
		return getItemForBill(CacheManager.getConnection(), billNumber, itemNo);
	}

	public static BillItem getItemForBill(Connection conn, long billNumber, int itemNo) {
		BillItem item = null;
		String sql = Strings.formatString("BillItem.GetItemForBill", SQLUtils.valueToParam(billNumber),
						SQLUtils.valueToParam(itemNo));
		Object[][] data = CacheManager.executeQuery(conn, sql);
		// An empty result gives null; otherwise only the first row is built by the factory.
		if (data.length > 0) {
			item = BillItemFactory.createBillItem(data[0]);
		}
		return item;
	}

	public static BillItem getItemForBill(Bill bill, int itemNo) throws CacheException {
		return getItemForBill(bill.getBillNumber(), itemNo);
	}

	protected static final DataOutputStream createDataOutputStream(OutputStream stream) {
		// Reuses a stream that is already a DataOutputStream rather than wrapping it again.
		if (stream instanceof DataOutputStream) {
			return (DataOutputStream) stream;
		}
		return new DataOutputStream(stream);
	}

	public void setDescription(String description) {
		// Null or empty input falls back to the default description.
		if (description == null || description.length() == 0) {
			description = getDefaultDescription();
		}
		this.description = description;
	}

	protected abstract String getDefaultDescription();

	public static final String getTypeDescription(int type) {
		// Valid only for 0 to 9; other values throw ArrayIndexOutOfBoundsException.
		return TYPE_NAMES[type];
	}

	public boolean isDirty() {
		return dirty;
	}

	public Diagnosis getDiagnosis() {
		return diagnosis;
	}

	public void setDiagnosis(Diagnosis diagnosis) {
		this.diagnosis = diagnosis;
	}

	public int getSiblingId() {
		return siblingId;
	}

	@Override
	public double getAmount() {
		return getPrice();
	}

	@Override
	public void calcBalances() throws CacheException {
		BillItemTotals totals = getTotals(CacheManager.getConnection());
		// When no row comes back the cached values are left as they were, so NaN fields trigger
		// another query on the next getter call.
		if (totals != null) {
			balanceOutstanding = totals.balanceOutstanding;
			medicalAidOutstanding = totals.medicalAidOutstanding;
			patientOutstanding = totals.patientOutstanding;
		}
	}

	public BillItemTotals getTotals(Connection conn) {
		String sql = Strings.getString("BillItem.GetBalances");
		BillItemTotals result = null;
		PreparedStatement statement = null;
		try {
			// Prepares its own statement on the given connection and closes it in the finally
			// block; the row's columns are balance, medical-aid and patient outstanding, in that
			// order.
			statement = conn.prepareStatement(sql);
			statement.setLong(1, getBill().getBillNumber());
			statement.setInt(2, getItemNo());
			Object[][] data = CacheManager.executePreparedQuery(statement);
			if (data.length > 0) {
				BillItemTotals totals = new BillItemTotals();
				totals.balanceOutstanding = SQLUtils.fieldToDecimal(data[0][0]);
				totals.medicalAidOutstanding = SQLUtils.fieldToDecimal(data[0][1]);
				totals.patientOutstanding = SQLUtils.fieldToDecimal(data[0][2]);
				result = totals;
			}
		} catch (SQLException e) {
			throw new CacheException(e);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				LogUtils.logException(e);
			}
		}
		return result;
	}

	public static final class BillItemTotals {

		public double balanceOutstanding;
		public double medicalAidOutstanding;
		public double patientOutstanding;

		@Override
		public String toString() {
			return "BillItemTotals [balanceOutstanding=" + balanceOutstanding + ", medicalAidOutstanding="
					+ medicalAidOutstanding + ", patientOutstanding=" + patientOutstanding + "]";
		}
	}

	@Override
	public double getBalanceOutstanding() {
		if (Double.isNaN(balanceOutstanding)) {
			calcBalances();
		}
		return balanceOutstanding;
	}

	@Override
	public double getMedicalAidOutstanding() {
		// balanceOutstanding serves as the loaded marker for all three balances.
		if (Double.isNaN(balanceOutstanding)) {
			calcBalances();
		}
		return medicalAidOutstanding;
	}

	@Override
	public double getPatientOutstanding() {
		if (Double.isNaN(balanceOutstanding)) {
			calcBalances();
		}
		return patientOutstanding;
	}

	@Override
	public Debit getDebit() {
		return getBill();
	}

	public static DebitItem[] getOutstandingDebitItems(Account acc) throws CacheException {
		return null;
	}

	public static BillItem createFromArray(Object[] result) {
		return BillItemFactory.createBillItem(result);
	}

	public Account.Totals getPaymentTotals() {
		Account.Totals totals = new Account.Totals();
		totals.patientAmount = getPatientPaymentAmount();
		totals.medicalAidAmount = getMedicalAidPaymentTotal();
		// The amount is the rounded sum of the two totals; a NaN from either makes it NaN.
		totals.amount = Utils.roundDecimalValue(totals.patientAmount + totals.medicalAidAmount);
		return totals;
	}

	/**
	 * Retrieves this item's code from the database; returns an empty string
	 * for a bill with status 0 or when no code is found.
	 * @return String code
	 */
	protected String getCodeFromDb() {
		if (getBill().getStatus() == Bill.STATUS_NEW) return "";
		String code;
		String sql = Strings.getString("Billitem.GetCodeFromDb");
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			// Opens a fresh connection rather than using the shared one, and closes both it and
			// the statement in the finally block; an SQLException yields an empty code.
			conn = CacheManager.createConnection();
			ps = conn.prepareStatement(sql);
			ps.setLong(1, billNo);
			ps.setInt(2, itemNo);
			Object[][] data = SQLUtils.resultToArray(ps.executeQuery());
			if (ValidationUtils.isNotBlank(data)) {
				code = za.co.galdafen.utils.SQLUtils.fieldToString(data[0][0]);
			} else {
				code = "";
			}
		} catch (SQLException e) {
			LogUtils.logException(e);
			code = "";
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					LogUtils.logException(e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LogUtils.logException(e);
				}
			}
		}
		return code;
	}
}
