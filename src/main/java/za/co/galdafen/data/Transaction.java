/*
 * Represents one row of the tran table: a money movement on an account with its type and subtype
 * codes, amount, optional VAT, split between medical aid and patient, a reference, notes, a
 * cancelled flag and an optional link to another transaction. The static finders fill named query
 * strings through Strings.formatString, run them through CacheManager and build each instance with
 * readFromArray, so every query's column order must match that method. write inserts or updates a
 * row through a fifteen-parameter prepared statement and then adds an audit row. reverse cancels a
 * transaction by writing a negating journal, undoing its allocations and saving the cancelled
 * flag. Allocation to bill items is handed to a per-instance AllocationController.
 */
package za.co.galdafen.data;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.journals.ui.PrintJournalSlip;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

@Copyright("2004 - 2013 Example Billing Ltd. All rights reserved")
public class Transaction {

    /**
     * Top-level type codes stored in the type column; each group of constants below gives the
     * subtypes for one type, so a numeric value such as 0 means BILL, WRITEOFF, PAYMENT_MES and so
     * on depending on the type it is paired with.
     */
    public static final int TYPE_BILL = 0;
    public static final int TYPE_WRITEOFF = 1;
    public static final int TYPE_PAYMENT = 2;
    public static final int TYPE_ADJUSTMENT = 3;
    public static final int TYPE_FEE = 4;
    public static final int TYPE_JOURNAL = 5;

    /**
     * Subtype codes used when type is TYPE_BILL.
     */
    public static final int BILL = 0;
    public static final int BILL_DEBIT_NOTE = 1;
    public static final int BILL_INTEREST = 2;
    public static final int BILL_DEBIT_NOTE_NO_VAT = 3;
    public static final int BILL_ADMIN_FEE = 4;

    /**
     * Subtype codes for TYPE_WRITEOFF; reverse maps every writeoff, whatever its subtype, to a
     * JOURNAL_DISCOUNT_REVERSAL journal.
     */
    public static final int WRITEOFF = 0;
    public static final int WRITEOFF_BAD_DEBT = 1;
    public static final int WRITEOFF_PATIENT_DISCOUNT = 2;
    public static final int WRITEOFF_MEDICAL_AID_DISCOUNT = 3;
    public static final int WRITEOFF_SETTLEMENT_DISCOUNT = 4;
    public static final int WRITEOFF_REALLOCATED_DISCOUNT = 5;
    public static final int WRITEOFF_FEE_REDUCTION = 6;

    /**
     * Subtype codes for TYPE_PAYMENT; reversing a PAYMENT_MEDICAL_AID payment also calls
     * PaymentBatchItem.reverse before the journal is written.
     */
    public static final int PAYMENT_MES = 0;
    public static final int PAYMENT_CASH = 1;
    public static final int PAYMENT_CHEQUE = 2;
    public static final int PAYMENT_BANK_TRANSFER = 3;
    public static final int PAYMENT_MEDICAL_AID = 4;
    public static final int PAYMENT_CC = 5;
    public static final int PAYMENT_REALLOCATION = 6;

    /**
     * Subtype codes for TYPE_ADJUSTMENT; ADJUSTMENT_ON_CLAIM_CHANGED is the one subtype whose
     * reversal keeps type TYPE_ADJUSTMENT and the same subtype instead of becoming a plain
     * journal.
     */
    public static final int ADJUSTMENT = 0;
    public static final int ADJUSTMENT_MEDAID_SHORT_PAYMENT = 1;
    public static final int ADJUSTMENT_ON_CLAIM_CHANGED = 2;
    public static final int ADJUSTMENT_CC_NON_PAYMENT = 3;
    public static final int ADJUSTMENT_BANKACC_NON_PAYMENT = 4;

    /**
     * Subtype code for TYPE_FEE.
     */
    public static final int FEE_SERVICE = 0;

    /**
     * Subtype codes for TYPE_JOURNAL; reverse picks one of these for the negating entry, and
     * canCancel refuses only JOURNAL_REVERSAL among journals.
     */
    public static final int JOURNAL_DEBIT = 0;
    public static final int JOURNAL_CREDIT = 1;
    public static final int JOURNAL_BILL_REVERSAL = 2;
    public static final int JOURNAL_RD_CHEQUE = 3;
    public static final int JOURNAL_PAYMENT_REVERSAL = 4;
    public static final int JOURNAL_DISCOUNT_REVERSAL = 5;
    public static final int JOURNAL_BAD_DEBT = 6;
    public static final int JOURNAL_REVERSAL = 7;

    /**
     * Long.MIN_VALUE marks an unsaved transaction; write treats any negative id as new and
     * replaces it with a fresh number, and equals falls back to identity while the id is negative.
     */
    protected long id = Long.MIN_VALUE;
    protected Account account;
    /**
     * Account number read from a row by readFromArray; getAccount uses it to load the Account on
     * first use when no Account object was supplied.
     */
    private long accNo = Long.MIN_VALUE;
    protected Date date;
    protected int type;
    protected int subType;
    private String description;
    /**
     * Cached allocated total, NaN until buildTransactions, getUnallocatedPayments,
     * getAllocatedAmount or deallocate assigns it.
     */
    private double allocatedAmount = Double.NaN;

    protected double amount;
    /**
     * Nullable VAT; write stores null or NaN as SQL NULL, and setVat forces null when the practice
     * is not VAT registered.
     */
    protected Double vat;
    protected double medicalAidAmount;
    protected double patientAmount;
    protected String referenceNumber;
    /**
     * Nullable reference type code; write binds SQL NULL when it is null, while readFromArray
     * always fills it from the row's last column.
     */
    protected Integer refType;
    protected boolean loaded = false;
    protected boolean dirty = false;
    private boolean cancelled = false;
    private String notes;
    /**
     * Id of another transaction this one points to; getLinkedTransaction follows it forward and
     * getInverseLinkedTransactions finds rows pointing back at a given id.
     */
    private Long linkId;
    /**
     * Each transaction has its own controller; allocateToBillItem is the only caller here.
     */
    private AllocationController allocationController = new AllocationController();

    /**
     * Used by finders that already hold the Account, so getAccount returns it without reloading by
     * number.
     */
    public Transaction(final Account account) {
        this.account = account;
    }

    /**
     * Used by finders that only have the row; the account is then loaded lazily from accNo by
     * getAccount.
     */
    protected Transaction() {

    }

    /**
     * Loads the account once from accNo and keeps it; returns null when no Account was supplied
     * and no account number was read.
     */
    public final Account getAccount() throws CacheException {
        if (account == null && accNo > Long.MIN_VALUE) {
            account = Account.getAccount(accNo);
        }
        return account;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Inserts when the id is negative, otherwise updates, binding the same fifteen parameters in
     * the same order for both statements with the id last, so both Transaction.Insert and
     * Transaction.Update must take the id as parameter 15. For a new row it keeps drawing
     * NEXT_TRANNO numbers until one is absent from tran.tranid, so a counter that lags behind the
     * table cannot cause a duplicate key. After the statement is closed an audit row is written on
     * the same connection, with action 0 for an insert and 1 for an update.
     */
    public void write(final Connection connection) throws CacheException {
        // Decided before the loop below, because the loop overwrites id with a positive number.
        final boolean isNew = id < 0;

        if (isNew) {
            boolean exists = true;
            while (exists) {
                id = CacheManager.getNextNumber("NEXT_TRANNO");
                exists = CacheManager.exists(connection, "tran", "tranid", SQLUtils.valueToParam(id));
            }
        }
        final String sql = isNew ? Strings.getString("Transaction.Insert") : Strings.getString("Transaction.Update");

        PreparedStatement st = null;

        try {
            st = connection.prepareStatement(sql);

            // Parameter 1 is always the current practice, not a value held by the transaction.
            st.setLong(1, Practice.getInstance().getId());
            if (getAccount() == null) {
                st.setNull(2, Types.BIGINT);
            } else {
                st.setLong(2, getAccount().getNumber());
            }
            // A null date is stored as the current time; the field itself stays null in memory.
            st.setTimestamp(3, new Timestamp((date == null ? new Date() : date).getTime()));
            st.setInt(4, type);
            st.setInt(5, subType);
            st.setDouble(6, amount);
            // NaN is treated like null, so an unset numeric VAT is never written as a number.
            if (vat == null || Double.isNaN(vat)) {
                st.setNull(7, Types.DOUBLE);
            } else {
                st.setDouble(7, vat);
            }
            st.setDouble(8, medicalAidAmount);
            st.setDouble(9, patientAmount);
            // The reference is escaped through SQLUtils even though it is bound as a parameter.
            st.setString(10, SQLUtils.escapeString(referenceNumber));
            st.setBoolean(11, cancelled);

            if (linkId == null) {
                st.setNull(12, Types.BIGINT);
            } else {
                st.setLong(12, linkId);
            }

            if (notes == null) {
                st.setNull(13, Types.VARCHAR);
            } else {
                st.setString(13, notes);
            }

            if (refType == null) {
                st.setNull(14, Types.INTEGER);
            } else {
                st.setInt(14, refType);
            }


            // The id is bound last so it can serve as the key of the update statement.
            st.setLong(15, id);

            CacheManager.executePreparedCommand(st);
        } catch (final SQLException ex) {
            throw new CacheException(ex);
        } finally {
            // Close failures are only logged so they cannot replace an SQLException already being
            // turned into a CacheException.
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    LogUtils.logException(e);
                }
                st = null;
            }
        }

        // audit the insert or update
        CacheManager.executeCommand(connection,
                Strings.formatString("Audit.Insert",
                SQLUtils.valueToParam(0L),
                SQLUtils.valueToParam(new Date()),
                SQLUtils.valueToParam(User.getCurrentUser().getId()),
                SQLUtils.valueToParam(id),
                SQLUtils.valueToParam(isNew ? 0 : 1),
                SQLUtils.valueToParam("Transaction")));
    }

    /**
     * Goes through Utils.cloneDate in both the getter and the setter rather than handing out the
     * stored Date field directly.
     */
    public Date getDate() {
        return Utils.cloneDate(date);
    }

    public void setDate(final Date date) {
        this.date = Utils.cloneDate(date);
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    /**
     * Looks the description up once from type and subtype and keeps it; a failed lookup is logged
     * and leaves it null, so the next call tries again.
     */
    public String getDescription() {
        if (description == null && type >= 0) {
            final Object[] params = {SQLUtils.valueToParam(type),
                SQLUtils.valueToParam(subType)};
            try {
                description = (String) CacheManager.executeScalar(Strings
                        .formatString("Transaction.GetDescription", params));
            } catch (CacheException e) {
                LogUtils.logException(e);
            }
        }
        return description;
    }

    public double getAmount() {
        return amount;
    }

    public Double getVat() {
        return this.vat;
    }

    /**
     * Only the amount is rounded through Utils.roundDecimalValue; the VAT, medical-aid and patient
     * setters store values as given.
     */
    public void setAmount(final double value) {
        this.amount = Utils.roundDecimalValue(value);
    }

    /**
     * For a practice that is not VAT registered any VAT passed in is dropped, so a reversal there
     * always writes SQL NULL for VAT.
     */
    public void setVat(final Double vat) {
        if (Practice.getInstance().isVATRegistered()) {
            this.vat = vat;
        } else {
            this.vat = null;
        }
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(final int subType) {
        this.subType = subType;
    }

    /**
     * Convenience overload using CacheManager's default connection.
     */
    public static Transaction[] getTransactionsForBill(final Bill bill) throws CacheException {
        return getTransactionsForBill(CacheManager.getConnection(), bill);
    }

    /**
     * Returns null for a null bill, otherwise one transaction per row, possibly an empty array;
     * each is built without an Account and loads it lazily.
     */
    public static Transaction[] getTransactionsForBill(final Connection connection, final Bill bill)
            throws CacheException {
        if (bill == null) {
            return null;
        }

        final Object[][] items = CacheManager.executeQuery(
                Strings.formatString("Transaction.GetTransactionsForBill", SQLUtils.valueToParam(bill
                        .getBillNumber())));

        final Transaction[] results = new Transaction[items.length];

        for (int i = 0; i < results.length; i++) {
            results[i] = new Transaction();
            results[i].readFromArray(items[i]);
        }

        return results;
    }

    /**
     * Filters by bill number, type, subtype, item number and the RefType ordinal, so the order of
     * the RefType constants must match the stored reference-type codes.
     */
    public static Transaction[] getTransactionsForBilitem(final Connection connection, final BillItem item, final int transType, int subtype, RefType refType) {
        if (item == null) {
            return null;
        }

        final Object[][] items = CacheManager.executeQuery(
                Strings.formatString("Transaction.GetTransactionsForBillItemForTypes", SQLUtils
                        .valueToParam(item.getBill().getBillNumber()), SQLUtils
                        .valueToParam(transType), SQLUtils
                        .valueToParam(subtype), SQLUtils
                        .valueToParam(item.getItemNo()),  SQLUtils
                        .valueToParam(refType.ordinal())));

        final Transaction[] results = new Transaction[items.length];

        for (int i = 0; i < results.length; i++) {
            results[i] = new Transaction();
            results[i].readFromArray(items[i]);
        }

        return results;
    }

    public static Transaction[] getTransactionsForBilitem(final BillItem item, final int transType, int subtype, RefType refType) {
        return getTransactionsForBilitem(CacheManager.getConnection(), item, transType, subtype, refType);
    }

    /**
     * Convenience overload using CacheManager's default connection.
     */
    public static Transaction[] getTransactionsForBilitem(final Bill bill, final BillItem item) {
        return getTransactionsForBilitem(CacheManager.getConnection(), bill, item);
    }

    /**
     * Returns null when the bill or the item is null; otherwise every transaction tied to that
     * bill number and item number.
     */
    public static Transaction[] getTransactionsForBilitem(final Connection connection, final Bill bill,
            final BillItem item) {
        if (bill == null || item == null) {
            return null;
        }

        final Object[][] items = CacheManager.executeQuery(
                Strings.formatString("Transaction.GetTransactionsForBillItem", SQLUtils
                        .valueToParam(bill.getBillNumber()), SQLUtils
                        .valueToParam(item.getItemNo())));

        final Transaction[] results = new Transaction[items.length];

        for (int i = 0; i < results.length; i++) {
            results[i] = new Transaction();
            results[i].readFromArray(items[i]);
        }

        return results;
    }

    /**
     * Like the bill-item lookup but also filtered on transaction type and subtype; null bill or
     * item gives null rather than an empty array.
     */
    public static Transaction[] getTransactionsOfTypeForBillitem(final Connection connection, final Bill bill,
            final BillItem item, final int transType, int subType) {
        if (bill == null || item == null) {
            return null;
        }

        final Object[][] items = CacheManager.executeQuery(
                Strings.formatString("Transaction.GetTransactionsOfTypeForBillitem", SQLUtils
                        .valueToParam(bill.getBillNumber()), SQLUtils.valueToParam(transType), SQLUtils.valueToParam(subType), SQLUtils
                        .valueToParam(item.getItemNo())));

        final Transaction[] results = new Transaction[items.length];

        for (int i = 0; i < results.length; i++) {
            results[i] = new Transaction();
            results[i].readFromArray(items[i]);
        }

        return results;
    }

    /**
     * Reads columns by position in the same order write binds them, except that column 1, the
     * practice id, is skipped. The fifteen columns run from id at index 0 to refType at index 14,
     * so it returns 15, letting a caller carry on reading any extra columns that follow.
     */
    protected int readFromArray(final Object[] items) {
        int index = 0;

        id = SQLUtils.fieldToLong(items[index++]);

        // read the practice no
        index++;

        accNo = SQLUtils.fieldToLong(items[index++]);
        date = SQLUtils.fieldToDate(items[index++]);
        type = SQLUtils.fieldToInt(items[index++]);
        subType = SQLUtils.fieldToInt(items[index++]);
        amount = SQLUtils.fieldToDouble(items[index++]);
        vat = SQLUtils.nullableFieldToDouble(items[index++]);
        medicalAidAmount = SQLUtils.fieldToDouble(items[index++]);
        patientAmount = SQLUtils.fieldToDouble(items[index++]);
        referenceNumber = SQLUtils.fieldToString(items[index++]);
        cancelled = SQLUtils.fieldToBoolean(items[index++]);
        linkId = SQLUtils.nullableFieldToLong(items[index++]);
        notes = SQLUtils.nullableFieldToString(items[index++]);
        refType = SQLUtils.fieldToInt(items[index++]);

        return index;
    }

    /**
     * Any payment counts as a credit whatever its sign; other types are credits only when the
     * amount is below -0.001, so -0.0005 is a debit and -0.01 a credit.
     */
    public final boolean isCredit() {
        return amount < -0.001 || type == TYPE_PAYMENT;
    }

    public final boolean isDebit() {
        return !isCredit();
    }

    /**
     * allocAmount = amount of the credit that you want to allocate to the charge
     * vat = amount of vat you want to allocate to the charge
     * medAidAmt = amount that the medical aid (or whatever is responsible for billing) is paying towards
     * patientPortion = amount that the patient is paying towards
     **/
    public void allocateToBillItem(final Connection conn, final DebitItem item, final double allocAmount,
            final Double vat, final double medAidAmt, final double patientPortion, final Allocation.AllocationRefType refType)
            throws CacheException {
        // Passes null for remainingPrev; see the javadoc above for the meaning of each amount.
        this.allocateToBillItem(conn, item, allocAmount, vat, medAidAmt, patientPortion, refType, null);
    }

    public void allocateToBillItem(final Connection conn, final DebitItem item, final double allocAmount,
            final Double vat, final double medAidAmt, final double patientPortion, final Allocation.AllocationRefType refType, Double remainingPrev)
            throws CacheException {

        // The controller takes patientPortion before vat, an order different from this method's
        // parameters, so arguments must be mapped by name when either signature changes.
        allocationController.allocateTransaction(conn, this, (BillItem) item, allocAmount, medAidAmt, patientPortion, vat, refType, remainingPrev);
    }

    /**
     * The flag chooses between the query for all unallocated credits and the query for patient
     * credits only; rows are turned into transactions by buildTransactions.
     */
    public static Transaction[] getUnallocatedCreditsForAccount(final Account accNo, boolean allIsNotPatient) throws CacheException {
        final Object[] p = new Object[]{
            SQLUtils.valueToParam(Practice.getInstance().getId()),
            SQLUtils.valueToParam(accNo.getNumber())};

        final String param = allIsNotPatient ? "Transaction.GetUnallocatedCreditsForAccount" : "Transaction.GetUnallocatedPatientCreditsForAccount";
        final Object[][] items = CacheManager.executeQuery(Strings
                .formatString(param, p));
        return buildTransactions(accNo, items);
    }

    /**
     * Each row carries a transaction id in column 0 and an allocated amount in column 1; the full
     * transaction is loaded again by id with get, one query per row, and the allocated amount is
     * stored on it.
     */
    private static Transaction[] buildTransactions(final Account accId, final Object[][] items) {
        final ArrayList a = new ArrayList(items.length);
        for (int i = 0; i < items.length; i++) {
            final Transaction trans = Transaction.get(SQLUtils.fieldToLong(items[i][0]));
            trans.allocatedAmount = SQLUtils.fieldToDouble(items[i][1]);
            a.add(trans);
        }
        return (Transaction[]) a.toArray(new Transaction[a.size()]);
    }

    /**
     * A true flag selects the not-reversed credits query and false selects all account credits;
     * each result is built with the given Account, so no lazy account load follows.
     */
    public static Transaction[] getCreditsForAccount(final Account accInfo, boolean allIsNotPatient) throws CacheException {
        final Object[] params = {
            SQLUtils.valueToParam(Practice.getInstance().getId()),
            SQLUtils.valueToParam(accInfo.getNumber())};
        String param = null;
        if (allIsNotPatient) {
            param = Strings.formatString("Transaction.GetNotReversedAccountCredits", params);
        } else {
            param = Strings.formatString("Transaction.GetAccountCredits", params);
        }
        final Object[][] items = CacheManager.executeQuery(param);
        final Transaction[] r = new Transaction[items.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = new Transaction(accInfo);
            r[i].readFromArray(items[i]);
        }
        return r;
    }

    /**
     * Same flag handling as getCreditsForAccount but over the payment queries: true selects the
     * not-reversed payments query, false all payments.
     */
    public static Transaction[] getPaymentsForAccount(final Account accInfo, boolean allIsNotPatient) throws CacheException {
        final Object[] params = {
            SQLUtils.valueToParam(Practice.getInstance().getId()),
            SQLUtils.valueToParam(accInfo.getNumber())};
        String param = null;
        if (allIsNotPatient) {
            param = Strings.formatString("Transaction.GetNotReversedAccountPayments", params);
        } else {
            param = Strings.formatString("Transaction.GetAccountPayments", params);
        }
        final Object[][] items = CacheManager.executeQuery(param);
        final Transaction[] r = new Transaction[items.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = new Transaction(accInfo);
            r[i].readFromArray(items[i]);
        }
        return r;
    }

    /**
     * Runs a scalar query over the practice, account and date and converts the result with the
     * utils SQLUtils class, not the core.old one imported at the top.
     */
    public static double getMedAidPaymentsForAccountDoneAfter(Account account, Date date) {
        final Object params[] = {
            SQLUtils.valueToParam(Practice.getInstance().getId()),
            SQLUtils.valueToParam(account.getNumber()),
            SQLUtils.valueToParam(date)};

        Object amount = CacheManager.executeScalar(Strings.formatString(
                "Transaction.MedAidPaymentsForAccountDoneAfter", params));
        return za.co.galdafen.utils.SQLUtils.fieldToDouble(amount);
    }

    /**
     * Same shape as the medical-aid version but over the patient payments query.
     */
    public static double getPatientPaymentsForAccountDoneAfter(Account account, Date date) {
        final Object params[] = {
            SQLUtils.valueToParam(Practice.getInstance().getId()),
            SQLUtils.valueToParam(account.getNumber()),
            SQLUtils.valueToParam(date)};

        Object amount = CacheManager.executeScalar(Strings.formatString(
                "Transaction.PatientPaymentsForAccountDoneAfter", params));
        return za.co.galdafen.utils.SQLUtils.fieldToDouble(amount);
    }

    /**
     * Always queries the database rather than trusting the cached field, and overwrites that
     * field; a failed query is logged and its null result is still passed to fieldToDecimal.
     */
    public double getAllocatedAmount() {
        String query = Strings.formatString("Transaction.GetAllocatedAmount", SQLUtils.valueToParam(getId()));
        Object allocations = null;
        try {
            allocations = CacheManager.executeScalar(query);
        } catch (CacheException e) {
            LogUtils.logException(e);
        }
        allocatedAmount = SQLUtils.fieldToDecimal(allocations);
        return allocatedAmount;
    }

    /**
     * Uses absolute values so credits and debits compare the same way: an amount of -500 with 200
     * allocated gives 300; a cancelled transaction always reports 0.
     */
    public double getUnallocatedAmount() {
        return isCancelled() ? 0 : Utils.roundDecimalValue(Math.abs(getAmount()) - Math.abs(getAllocatedAmount()));
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(final String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    /**
     * Unboxes the Integer field, so refType must have been set by readFromArray or setRefType
     * before this is called.
     */
    public int getRefType() {
        return refType;
    }

    public void setRefType(final int refType) {
        this.refType = refType;
    }

    /**
     * Convenience overload using CacheManager's default connection.
     */
    public Allocation[] getAllocations() throws CacheException {
        return getAllocations(CacheManager.getConnection());
    }

    /**
     * Passes false as the query's second parameter and binds each Allocation to this transaction
     * before it reads its row.
     */
    public Allocation[] getAllocations(final Connection connection)
            throws CacheException {
        final Object[][] items = CacheManager.executeQuery(connection, Strings.formatString(
                "Transaction.GetAllocations", SQLUtils.valueToParam(id), SQLUtils.valueToParam(false)));

        final Allocation[] results = new Allocation[items.length];

        for (int i = 0; i < results.length; i++) {
            results[i] = new Allocation(this);
            results[i].readFromArray(items[i]);
        }

        return results;
    }

    /**
     * Limits the allocations to one bill within the current practice, again passing false as the
     * last query parameter.
     */
    public Allocation[] getAllocationsForBill(final long billNo)
            throws CacheException {
        final Object[][] items = CacheManager
                .executeQuery(Strings.formatString("Transaction.GetAllocationsForBill",
                                SQLUtils.valueToParam(Practice.getInstance().getId()),
                                SQLUtils.valueToParam(id),
                                SQLUtils.valueToParam(billNo),
                                SQLUtils.valueToParam(false)));

        final Allocation[] results = new Allocation[items.length];

        for (int i = 0; i < results.length; i++) {
            results[i] = new Allocation(this);
            results[i].readFromArray(items[i]);
        }

        return results;
    }

    /**
     * When includeReversals is false the not-reversed query is used; otherwise every transaction
     * on the account is returned, each built with the given Account.
     */
    public static Transaction[] getTransactionsForAccount(final Account accInfo, boolean includeReversals) throws CacheException {
        final Object[] params = {
            SQLUtils.valueToParam(Practice.getInstance().getId()),
            SQLUtils.valueToParam(accInfo.getNumber())};
        String param = null;
        if (!includeReversals) {
            param = Strings.formatString("Transaction.GetNotReversedAccountTransactions", params);
        } else {
            param = Strings.formatString("Transaction.GetAccountTransactions", params);
        }
        final Object[][] items = CacheManager.executeQuery(param);
        final Transaction[] r = new Transaction[items.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = new Transaction(accInfo);
            r[i].readFromArray(items[i]);
        }
        return r;
    }

    /**
     * Prepares the statement on the given connection and closes it in finally; returns null when
     * no row has the id.
     */
    public static final Transaction get(Long id, Connection connection) throws CacheException {
        PreparedStatement statement = null;
        final Object[][] results;

        try {
            statement = connection.prepareStatement(Strings.getString("Transaction.Get"));
            statement.setLong(1, id);
            results = CacheManager.executePreparedQuery(statement);
        } catch (SQLException e) {
            throw new CacheException(e);
        } finally {
            closeStatement(statement);
        }

        Transaction trans = null;

        if (results.length > 0) {
            trans = new Transaction();

            trans.readFromArray(results[0]);
        }

        return trans;
    }

    /**
     * Takes a prepared statement from CacheManager under the Transaction.Get key and does not
     * close it, unlike the connection overload; returns null when no row matches.
     */
    public static final Transaction get(final Long id) throws CacheException {
        final PreparedStatement statement = CacheManager.getPreparedStatement("Transaction.Get", Strings
                .getString("Transaction.Get"));

        try {
            statement.setLong(1, id);
        } catch (final SQLException ex) {
            throw new CacheException(ex);
        }

        final Object[][] results = CacheManager.executePreparedQuery(statement);

        Transaction trans = null;

        if (results.length > 0) {
            trans = new Transaction();

            trans.readFromArray(results[0]);
        }

        return trans;
    }

    /**
     * Close failures are logged and swallowed so they never replace the result or exception of the
     * query.
     */
    private static void closeStatement(final PreparedStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                LogUtils.logException(e);
            }
        }
    }

    /**
     * Finds transactions whose link points at the given id; returns an empty array, never null,
     * when there are none.
     */
    public static Transaction[] getInverseLinkedTransactions(Long linkId) throws CacheException {
        final Object[][] results = CacheManager.executeQuery(Strings.formatString("Transaction.GetInverseLinked", new Object[]{SQLUtils.valueToParam(linkId)}));
        List<Transaction> transactions = new ArrayList<Transaction>();
        if (results != null && results.length > 0) {
            for (int i = 0; i < results.length; i++) {
                Transaction transaction = new Transaction();
                transaction.readFromArray(results[i]);
                transactions.add(transaction);
            }
        }
        return transactions.toArray(new Transaction[transactions.size()]);
    }

    /**
     * Convenience overload using CacheManager's default connection.
     */
    public static final Transaction getBillTransaction(final Bill bill) throws CacheException {
        return getBillTransaction(CacheManager.getConnection(), bill);
    }

    /**
     * Binds the bill number as the only parameter; a missing row gives null, and the statement is
     * closed whatever the outcome.
     */
    public static final Transaction getBillTransaction(final Connection connection, final Bill bill) throws CacheException {
        PreparedStatement statement = null;
        final Object[][] results;
        try {
            statement = connection.prepareStatement(Strings.getString("Transaction.GetBillTransaction"));
            statement.setLong(1, bill.getBillNumber());
            results = CacheManager.executePreparedQuery(statement);
        } catch (final SQLException ex) {
            throw new CacheException(ex);
        } finally {
            closeStatement(statement);
        }

        Transaction trans = null;

        if (results.length > 0) {
            trans = new Transaction();

            trans.readFromArray(results[0]);
        }

        return trans;
    }

    /**
     * Passes the bill number twice, once as a number and once as text, to fill two different
     * placeholders in the query, alongside the practice id.
     */
    public static final Transaction getBillReversalTransaction(final Bill bill)
            throws CacheException {
        final Object[][] results = CacheManager
                .executeQuery(Strings
                        .formatString("Transaction.GetBillReversalTransaction",
                                SQLUtils.valueToParam(Practice.getInstance().getId()),
                                SQLUtils.valueToParam(bill.getBillNumber()),
                                SQLUtils.valueToParam(bill.getBillNumber() + "")));

        Transaction trans = null;

        if (results.length > 0) {
            trans = new Transaction();

            trans.readFromArray(results[0]);
        }

        return trans;
    }

    /**
     * Convenience overload using CacheManager's default connection.
     */
    public static final Transaction[] getTransactionsForReceipt(final Account acct, final String receiptNo) throws CacheException {
        return getTransactionsForReceipt(CacheManager.getConnection(), acct, receiptNo);
    }

    /**
     * Looks up by practice, account number and receipt number; results carry the given Account.
     */
    public static final Transaction[] getTransactionsForReceipt(final Connection connection, final Account acct,
            final String recipetNo) throws CacheException {
        final Object[][] results = CacheManager
                .executeQuery(connection,
                        Strings.formatString("Transaction.getTransactionsForReceipt", SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(acct
                                .getNumber()), SQLUtils.valueToParam(recipetNo)));

        final Transaction[] trans = new Transaction[results.length];

        for (int i = 0; i < results.length; i++) {
            trans[i] = new Transaction(acct);
            trans[i].readFromArray(results[i]);
        }

        return trans;
    }

    /**
     * Undoes only allocations whose bill item and bill can both still be loaded, skipping the
     * rest, and then sets the cached allocated amount to 0 whether or not any allocation was
     * undone.
     */
    public void deallocate(final Connection conn, final long userId) throws CacheException {
        final Allocation[] currentAllocations = this.getAllocations(conn);
        // undo every allocation that still points at an existing bill item
        if (currentAllocations != null && currentAllocations.length > 0) {
            for (int a = 0; a < currentAllocations.length; a++) {
                final Allocation curAlloc = currentAllocations[a];
                final BillItem it = curAlloc.getBillItem(conn);
                if (it != null && curAlloc.getBill(conn) != null) {
                    curAlloc.deAllocate(conn, userId);
                }
            }
        }
        allocatedAmount = 0;
    }

    public long getId() {
        return id;
    }

    /**
     * Does nothing for an already cancelled transaction, otherwise marks it cancelled first. A
     * bill is reversed through the bill of its first allocation; every other type gets a new
     * journal that negates the amount, VAT, medical-aid and patient amounts, references this id
     * and is itself marked cancelled so canCancel rejects it. For example a payment of -300
     * produces a +300 journal with subtype JOURNAL_PAYMENT_REVERSAL.
     */
    public void reverse(final Connection conn, final String reason, boolean journal ,final long userId)
            throws ValidationException, IOException {

        if (cancelled) {
            return;
        }

        setCancelled(true);

        if (this.getType() == Transaction.TYPE_BILL) {
            final Allocation[] bills = this.getAllocations(conn);
            if (bills.length > 0) {
                bills[0].getBill().reverse(conn, reason, journal);
            }
        } else {

            if (getType() == TYPE_PAYMENT && getSubType() == PAYMENT_MEDICAL_AID) {
                PaymentBatchItem.reverse(conn, this, reason, true);
            }
            // getAccount may load the account lazily, so the journal always carries this
            // transaction's account.
            final Transaction t = new Transaction(getAccount());
            t.setType(Transaction.TYPE_JOURNAL);

            // Claim-changed adjustments are reversed as adjustments; the switch below also keeps
            // their subtype.
            if (getType() == TYPE_ADJUSTMENT && getSubType() == Transaction.ADJUSTMENT_ON_CLAIM_CHANGED) {
                t.setType(Transaction.TYPE_ADJUSTMENT);
            }

            // Going through setAmount rounds the negated amount; the medical-aid and patient
            // amounts below are negated without rounding.
            t.setAmount(-amount);
            // setVat may still store null when the practice is not VAT registered.
            if (vat != null) {
                t.setVat(-vat);
            }
            t.setReferenceNumber(Long.toString(this.getId()));
            t.setCancelled(true);
            t.setNotes(reason);
            t.setMedicalAidAmount(-this.getMedicalAidAmount());
            t.setPatientAmount(-this.getPatientAmount());
            t.setDate(new Date());
            switch (getType()) {
                case Transaction.TYPE_WRITEOFF:
                    t.setSubType(JOURNAL_DISCOUNT_REVERSAL);
                    break;
                case Transaction.TYPE_PAYMENT:
                    t.setSubType(JOURNAL_PAYMENT_REVERSAL);
                    break;
                case Transaction.TYPE_JOURNAL:
                    t.setSubType(JOURNAL_REVERSAL);
                    break;
                default:
                    // Reached for adjustments and fees; isCredit is checked on the original, so
                    // reversing a credit is labelled JOURNAL_CREDIT.
                    t.setSubType(isCredit() ? JOURNAL_CREDIT : JOURNAL_DEBIT);
                    if (getType() == Transaction.TYPE_ADJUSTMENT && getSubType() == Transaction.ADJUSTMENT_ON_CLAIM_CHANGED) {
                        t.setSubType(Transaction.ADJUSTMENT_ON_CLAIM_CHANGED);
                    }
                    break;
            }

            // The journal is saved before this transaction is updated, so its new id exists before
            // any slip is printed.
            t.write(conn);

            // A zero journal prints no slip even when the practice prints journal slips.
            if (Practice.getInstance().isPrintJournalSlips() && t.getAmount() != 0) {
                PrintJournalSlip.printLabels(this.getAccount(), t, null);
            }

            // Allocations are undone before the cancelled flag is written, so the saved row is
            // never cancelled while still allocated.
            this.deallocate(conn, userId);
            this.write(conn);
        }
    }

    /**
     * Reverses with journal set to false; that flag is only used when reversing a bill.
     */
    public void reverse(final Connection conn, final String reason, final long userId)
            throws ValidationException, IOException {
        reverse(conn, reason, false, userId);
    }

    /**
     * Only an uncancelled writeoff, payment, adjustment or non-reversal journal can be cancelled;
     * bills and fees always give false.
     */
    public boolean canCancel() {
        if (!isCancelled()) {
            switch (type) {
                case Transaction.TYPE_WRITEOFF:
                case Transaction.TYPE_PAYMENT:
                case Transaction.TYPE_ADJUSTMENT:
                    return true;
                case Transaction.TYPE_JOURNAL:
                    return subType != JOURNAL_REVERSAL;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Covers the whole current practice; each row has the standard columns followed by the
     * allocated amount in its last column, which is stored in the cached field.
     */
    public static Transaction[] getUnallocatedPayments() throws CacheException {
        final Object[][] items = CacheManager.executeQuery(Strings
                .formatString("Transaction.GetUnallocatedCredits",
                        new Object[]{SQLUtils.valueToParam(Practice.getInstance().getId())}));

        final Transaction[] trans = new Transaction[items.length];

        for (int i = 0; i < items.length; i++) {
            trans[i] = new Transaction();
            trans[i].readFromArray(items[i]);
            trans[i].allocatedAmount = SQLUtils.fieldToDouble(items[i][items[i].length - 1]);
        }

        return trans;
    }

    /**
     * Convenience overload using CacheManager's default connection.
     */
    public Transaction getLinkedTransaction() throws CacheException {
        return getLinkedTransaction(CacheManager.getConnection());
    }

    /**
     * Returns null without a query when no link is set, otherwise the linked row or null if it no
     * longer exists.
     */
    public Transaction getLinkedTransaction(Connection connection) throws CacheException {
        return linkId == null ? null : get(linkId, connection);
    }

    /**
     * Returns the chain of non-cancelled transactions linked from this one, not including this one.
     */
    public Transaction[] getLinkedTransactions(Connection connection) throws CacheException {
        Transaction link = getLinkedTransaction(connection);
        if (link == null) {
            return new Transaction[0];
        }
        List<Transaction> transList = new ArrayList<Transaction>();
        if (link.isCancelled()) {
            return transList.toArray(new Transaction[transList.size()]);
        }
        transList.add(link);
        // A cancelled first link ends the chain with an empty result; otherwise the walk continues
        // only while each link points to an uncancelled transaction.
        boolean canContinue = link.hasLinkedTransaction(connection);
        //stop when the chain links straight back to this transaction
        if (canContinue && link.getLinkedTransaction(connection).equals(this)) {
            return transList.toArray(new Transaction[transList.size()]);
        }
        // Stops on a cancelled link, at the end of the chain, or when a transaction already
        // collected comes round again, which equals detects by id, so a cycle cannot loop forever.
        while (canContinue) {
            link = link.getLinkedTransaction(connection);
            if (!link.isCancelled()) {
                if (transList.contains(link)) {
                    canContinue = false;
                    continue;
                }
                transList.add(link);
                canContinue = link.hasLinkedTransaction(connection);
            } else {
                canContinue = false;
            }
        }
        return transList.toArray(new Transaction[transList.size()]);
    }

    /**
     * Returns the chain of non-cancelled transactions linked from this one, not including this one.
     */
    public Transaction[] getLinkedTransactions() throws CacheException {
        return getLinkedTransactions(CacheManager.getConnection());
    }

    /**
     * True only when a link is set and the linked transaction is not cancelled.
     */
    public boolean hasLinkedTransaction(Connection connection) {
        return linkId != null && !get(linkId, connection).isCancelled();
    }

    /**
     * Convenience overload using CacheManager's default connection.
     */
    public boolean hasLinkedTransaction() {
        return hasLinkedTransaction(CacheManager.getConnection());
    }

    /**
     * Convenience overload using CacheManager's default connection.
     */
    public boolean hasInversedLinkedTransactions() {
        return hasInversedLinkedTransactions(CacheManager.getConnection());
    }

    /**
     * Checks whether any row links back to this transaction's id.
     */
    public boolean hasInversedLinkedTransactions(Connection connection) {
        return CacheManager.exists(connection,
                Strings.formatString("Transaction.HasReverseLinkedTransactions", SQLUtils.valueToParam(id)));
    }

    public String getNotes() throws CacheException {
        return notes;
    }

    public void setNotes(final String note) {
        this.notes = note;
    }

    /**
     * Updates only the notes column of an already saved row, with the notes escaped, and writes no
     * audit row, unlike write.
     */
    public void writeNotes(final Connection conn) throws IOException {
        CacheManager.executeCommand(conn, Strings
                .formatString("Transaction.UpdateNotes", SQLUtils.valueToParam(id),
                        SQLUtils.valueToParam(SQLUtils.escapeString(notes))));
    }

    public double getMedicalAidAmount() {
        return medicalAidAmount;
    }

    public void setMedicalAidAmount(final double value) {
        this.medicalAidAmount = value;
    }

    public double getPatientAmount() {
        return patientAmount;
    }

    public void setPatientAmount(final double value) {
        this.patientAmount = value;
    }

    /**
     * A negative id counts as new only when the database also has no row with that id.
     */
    public boolean isNew(final Connection conn) {
        boolean isNew = id == Long.MIN_VALUE || id < 0;
        if (isNew) {// double check with db
            isNew = !CacheManager.exists(conn, "tran", "tranid", SQLUtils.valueToParam(id));
        }
        return isNew;
    }

    public void setLinkId(final Long linkId) {
        this.linkId = linkId;
    }

    public Long getLinkId() {
        return this.linkId;
    }

    public Account.Totals getAllocationTotals() {
        return Allocation.getTotalAllocationsForTransaction(this);
    }

    /**
     * Unsaved transactions compare by identity; saved ones are equal when their ids match,
     * whatever their other fields hold.
     */
    @Override
    public boolean equals(final Object o) {
        if (id < 0) {
            return super.equals(o);
        }
        return o == null || !(o instanceof Transaction) ? false : ((Transaction) o).getId() == id;
    }

    @Override
    public int hashCode() {
        return (int) id;
    }

    /**
     * Reference kinds whose ordinal is passed to queries, so inserting or reordering constants
     * changes the values matched in the database.
     */
    public static enum RefType {
        REFTYPE_BILL, REFTYPE_CLAIM, REFTYPE_REMITTANCE, REFTYPE_RECEIPT, REFTYPE_JOURNAL, REFTYPE_MANUAL, REFTYPE_DEALLOC;
    }
}
