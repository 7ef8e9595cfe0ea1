/*
 * Models a batch of payments received, either a medical aid remittance or a receipt batch. It
 * loads and saves the batch through CacheManager queries scoped to the current practice, and posts
 * its items as account transactions when it is closed. A batch is either built with create and
 * filled with addItem, or read by a static get that fills its fields through readFromArray, with
 * items loaded lazily on first need. close validates with the closing rules, snapshots state into
 * a Memento, sets auto write-offs on items, writes transactions and allocations per item, then
 * saves the batch with write; a failure restores the snapshot in memory. The items list is the
 * shared state behind totals, validation, write-offs and posting.
 */
package za.co.galdafen.payments;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Debit;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.billing.DebitNoteBillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Object representation of a payment batch and related operations.
 * <p>
 * New PaymentBatch objects should be created using the static PaymentBatch#create factory method and a new PaymentBatchItem for each Invoice or Patient being paid.<br>
 * Existing PaymentBatch objects can be retrieved using one of the static get methods e.g. <code>PaymentBatch#get(Long batchId)</code>.<br>
 * To retrieve the PaymentBatchItems in this batch, use the <code>getItems()</code> method.
 * </p><p>
 * <b>Closing a batch</b>
 * <br>closing the batch allocates the payments against the charges in the bill.
 * <ul>
 * <li>Payments that are marked as <i>ignored</i> are <b>NOT</b> written.
 * <li>The batch total must match the check total indicated by the user.
 * <li>Payments which relate to accounts only - <i>no invoice</i> - are not allocated against invoices.
 * If the payment refers to an invoice, the payment is allocated against charges on the bill and small under- or over-payments within the
 * practice's auto write-off amounts are written off.
 * </ul>
 */
public class PaymentBatch {

    /**
     * The PaymentBatch.Type differentiates between different kinds of PaymentBatch - typically a remittances from a Medical Aid, cash or EFT received from an account client.
     */
    public enum Type {
        REMITTANCE,
        RECEIPT_BATCH;
        /**
         * Maps a stored ordinal back to a constant by linear search. write stores type.ordinal(),
         * so reordering or inserting constants changes what existing rows mean. An ordinal with no
         * constant, e.g. 2, raises IllegalArgumentException.
         */
        public static final Type get(int ordinal) {
            for (Type t : Type.values()) {
                if (t.ordinal() == ordinal) {
                    return t;
                }
            }
            throw new IllegalArgumentException(ordinal + " is not a valid Type");
        }
    }

    /**
     * Snapshot of the batch's fields and its items, built by createMemento and applied by
     * restoreFromMemento so close can undo in-memory changes when posting fails. createDate,
     * userId, user, dirty and links are not captured.
     */
    public static final class Memento {

        /**
         * Filled with item.copy() results by createMemento; null when the batch had not loaded its
         * items.
         */
        public List<PaymentBatchItem> items;

        public Long id;
        public double batchTotal;
        public Double checkTotal;
        public boolean closed;
        public String description;
        public String linkId;
        public Date paymentDate;
        public String referenceNumber;
        public Date reversedDate;
        public boolean systemGenerated;
        public Type type;
        public String funderRef;
        public PaymentInfo paymentInfo;

    }

    /**
     * Null until the first write of a new batch assigns the next remittance number; write treats
     * null or a negative value as new and inserts a row.
     */
    private Long id = null;
    private Type type;

    private String description;
    private String referenceNumber;
    private String funderRef;
    private Date paymentDate;
    private Date createDate;
    /**
     * Total the user expects; closing requires it to match batchTotal within half a cent after
     * rounding.
     */
    private Double checkTotal;
    /**
     * Sum of item amounts, recomputed and rounded by calculateTotals and adjusted incrementally by
     * addItem and removeItem.
     */
    private double batchTotal;
    /**
     * In-memory flag only; isClosed asks the store instead. validate() reads this flag to decide
     * whether the closing rules apply.
     */
    private boolean closed = false;
    private boolean systemGenerated;
    /**
     * Read from the row's user column; getUser loads the User from it on first call.
     */
    private long userId;
    private User user;

    private Date reversedDate = null;

    private String linkId;

    private PaymentInfo paymentInfo = null;

    /**
     * Null until create or loadItems fills it. getItemCount, getItemsForAccount,
     * calculateAutowriteoffs and validateItems iterate it directly, so it must be filled before
     * they run.
     */
    private List<PaymentBatchItem> items = null;

    /**
     * Set only by setReferenceNumber, setFunderRef and setPaymentDate when the value changes, and
     * cleared at the end of a successful write; description and check-total edits do not set it.
     */
    private boolean dirty;

    /**
     *
     * @param batchId
     * @return an existing batch for the given batch Id.
     */
    public static PaymentBatch get(Long batchId) {
        // Returns null when no row matches the batch id within the current practice; otherwise
        // only the first row is read.
        PaymentBatch p = null;
        Object[][] o = CacheManager.executeQuery(Strings.formatString("PaymentBatch.Get", SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(batchId)));
        if (o.length > 0) {
            p = new PaymentBatch();
            p.readFromArray(o[0]);
        }
        return p;
    }

    /**
     * Looks up a batch by reference number within the current practice; returns null when no row
     * matches, and reads only the first row if several do.
     */
    public static PaymentBatch get(String referenceNumber) throws CacheException {
        PaymentBatch p = null;
        Object[][] o = CacheManager.executeQuery(Strings.formatString("PaymentBatch.GetByRefNo", SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(referenceNumber)));
        if (o.length > 0) {
            p = new PaymentBatch();
            p.readFromArray(o[0]);
        }
        return p;
    }

    /**
     * Reads the first row the query returns for the account number and practice, or returns null
     * when there is none; which batch counts as last is decided by the query text.
     */
    public static PaymentBatch getLastRemittanceForAccount(Account account) throws CacheException {
        PaymentBatch p = null;
        Object[][] o = CacheManager.executeQuery(Strings.formatString("PaymentBatch.GetLastForAccount", SQLUtils.valueToParam(account.getNumber()), SQLUtils.valueToParam(Practice.getInstance().getId())));
        if (o.length > 0) {
            p = new PaymentBatch();
            p.readFromArray(o[0]);
        }
        return p;
    }

    /**
     *
     * @return all existing open batches for the current practice.
     */
    public static PaymentBatch[] getOpenBatches() {
        // Builds one batch per returned row, in query order, and returns an empty array when there
        // are none; items are not loaded here.
        Object[][] o = CacheManager.executeQuery(Strings.formatString("PaymentBatch.GetOpenRemittances", SQLUtils.valueToParam(Practice.getInstance().getId())));
        PaymentBatch[] batches = new PaymentBatch[o.length];
        for (int i = 0; i < o.length; i++) {
            batches[i] = new PaymentBatch();
            batches[i].readFromArray(o[i]);
        }
        return batches;
    }

    /**
     * Creates a new Remittance.
     *
     * @param type
     * @return a new PaymentBatch object
     */
    public static PaymentBatch create(Type type) {
        // New batches have a null id, so their first write inserts a row and assigns an id; the
        // payment date defaults to now.
        PaymentBatch b = new PaymentBatch(type);
        b.setPaymentDate(new Date());
        // An empty list here means loadItems will not query the store for this batch.
        b.items = new ArrayList<PaymentBatchItem>();
        return b;
    }

    /**
     * Used by the static get methods, which fill the fields through readFromArray afterwards.
     */
    private PaymentBatch() {
    }

    private PaymentBatch(Type type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getFunderRef() {
        return funderRef;
    }

    public Date getPaymentDate() {
        return Utils.cloneDate(paymentDate);
    }

    public Double getCheckTotal() {
        return checkTotal;
    }

    public double getBatchTotal() {
        return batchTotal;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReferenceNumber(String referenceNumber) {
        // Updates and flags the change only when Utils.equals reports a different value;
        // setFunderRef and setPaymentDate follow the same rule.
        if (!Utils.equals(this.referenceNumber, referenceNumber)) {
            this.referenceNumber = referenceNumber;
            dirty = true;
        }
    }

    public void setFunderRef(String funderRef) {
        if (!Utils.equals(this.funderRef, funderRef)) {
            this.funderRef = funderRef;
            dirty = true;
        }
    }

    public void setPaymentDate(Date paymentDate) {
        if (!Utils.equals(this.paymentDate, paymentDate)) {
            this.paymentDate = paymentDate;
            dirty = true;
        }
    }

    public void setCheckTotal(Double checkTotal) {
        // Does not set dirty.
        this.checkTotal = checkTotal;
    }

    public com.jgoodies.validation.ValidationResult validate() {
        // Applies the closing rules only when the in-memory closed flag is set, which close does
        // before calling this.
        return validate(closed);
    }

    /**
     * Collects errors and warnings instead of throwing; only errors stop close. With closing set,
     * the check total must match and the batch must hold at least one item.
     */
    public com.jgoodies.validation.ValidationResult validate(boolean closing) {

        EntityValidationSupport support = new EntityValidationSupport(this, "paymentBatch");
        //validate the batch details
        if (ValidationUtils.isBlank(description)) {
            support.addError("description", "Description cannot be blank");
        }
        if (paymentDate == null) {
            support.addError("batchDate", "Payment Date missing or invalid");
        }

        if (checkTotal == null) {
            support.addError("checkTotal", "Check Total is missing or invalid");
        }

        // A future payment date within two months of now is only a warning, and beyond that it is
        // an error: a date three months ahead fails, while one three weeks ahead warns.
        if (paymentDate != null && ValidationUtils.isFutureDay(paymentDate)) {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.MONTH, 2);
            Date twoMonthsAway = now.getTime();
            if (paymentDate.after(twoMonthsAway)) {
                support.addError("batchDate", "Payment Date cannot be more than 2 months in the future");
            } else {
                support.addWarning("batchDate", "Payment Date is in the future.");
            }
        }

        if (getBatchTotal() == 0) {
            support.addWarning("entryTotal", "Remittance Total is zero.");
        }
        if (closing || closed) {
            // Both totals are rounded before comparing, and a difference above 0.005 fails: a
            // check total of 100.00 against a batch total of 99.99 differs by 0.01 and is an
            // error.
            if (checkTotal != null && Math.abs(Utils.roundDecimalValue(checkTotal) - Utils.roundDecimalValue(getBatchTotal())) > 0.005) {
                support.addError("checkTotal", "The remittance total does not match the check total provided");
            }
            if (getItemCount() == 0) {
                support.addError("batchTotal", "The remittance contains no items");
            }
        } else if (checkTotal != null && checkTotal < 0.001) {
            support.addWarning("checkTotal", "Check Total is zero.");
        }
        // Item results are merged even when the batch itself has no errors; this needs items
        // loaded.
        support.addAll(validateItems());
        return support.getResult();
    }

    public PaymentBatchItem[] getItems() {
        return getItems(false);
    }

    /**
     * Returns a new array built from the cached list, so changing the array does not add or remove
     * batch items.
     */
    public PaymentBatchItem[] getItems(boolean bUnallocatedItemsOnly) {
        loadItems(bUnallocatedItemsOnly);
        return items.toArray(new PaymentBatchItem[items.size()]);
    }

    /**
     * Fills the list only once: the flag matters only on the call that loads it, and later calls
     * return the cached list whatever flag they pass. A batch without an id gets an empty list
     * without a query.
     */
    private void loadItems(boolean bUnallocatedItemsOnly) {
        if (items == null) {
            if (id == null) {
                items = new ArrayList<PaymentBatchItem>();
            } else {
                PaymentBatchItem[] itemArray = PaymentBatchItem.getItemsForBatch(this, bUnallocatedItemsOnly, isSystemGenerated());
                items = new ArrayList<PaymentBatchItem>(Arrays.asList(itemArray));
            }
        }
    }

    public Long getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public Date getCreateDate() {
        return Utils.cloneDate(createDate);
    }

    public void setCreateDate(Date createDate) {
        this.createDate = Utils.cloneDate(createDate);
    }

    /**
     * Deletes the items first, then the batch row only when the id is non-negative; both commands
     * run on the given connection.
     */
    public void remove(Connection con) {
        PaymentBatchItem.removeForBatch(con, this);
        if (id != null && id >= 0L) {
            CacheManager.executeCommand(con, Strings.formatString("PaymentBatch.Delete", SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(id)));
        }
    }

    /**
     * Closing the batch allocates the payments against the charges in the bill.
     *
     * @param con
     * @throws ValidationException if any of the payments in the batch are invalid.
     * @throws IOException if writing the transactions or the batch fails.
     */
    public void close(Connection con) throws ValidationException, IOException {
        // A batch already flagged closed in memory returns without doing anything.
        if (closed) {
            return;
        }
        // Set before validating so the closing rules (matching check total, at least one item) are
        // applied.
        closed = true;
        ValidationResult validationResult = validate();
        if (validationResult.hasErrors()) {
            closed = false;
            throw new ValidationException(validationResult);
        }
        // Snapshot taken after validation but before write-offs change the items, so a failure can
        // put items and fields back.
        Memento memento = createMemento();
        try {
            // Write-off amounts must be on the items before writeTransactions reads them.
            calculateAutowriteoffs();
            validate();
            writeTransactions(con);
            try {
                write(con);
            } catch (ValidationException ex) {
                closed = false;
                memento.closed = false;
                restoreFromMemento(memento);
                throw new ValidationException(ex);
            }
        } catch (Exception ex) {
            // Any failure in write-offs, posting or saving restores the snapshot with closed
            // cleared and rethrows as IOException. Transactions already written on con are not
            // undone here; that depends on whoever controls the connection.
            memento.closed = false;
            restoreFromMemento(memento);
            throw new IOException(ex);
        }
    }

    /**
     * Reads the practice-wide limits once and applies them to each item that points at a debit
     * item; payments to an account alone get no automatic write-off.
     */
    private void calculateAutowriteoffs() {
        //calculate autowriteoffs:        
        double underPaymentAutoWriteOffAmount = Practice.getInstance().getUnderPaymentAutoWriteOffAmount();
        double overPaymentAutoWriteOffAmount = Practice.getInstance().getOverPaymentAutoWriteOffAmount();
        for (PaymentBatchItem item : items) {
            if (item.getDebitItem() != null) { //don't write off payments which have no corresponding debit item.
                processWriteOff(underPaymentAutoWriteOffAmount, overPaymentAutoWriteOffAmount, item);
            }
        }
    }

    /**
     * In a system-generated batch several items can share one debit item, so only the parent item
     * triggers a group calculation over all of them; other batches work item by item.
     */
    private void processWriteOff(double underPaymentAutoWriteOffAmount, double overPaymentAutoWriteOffAmount, PaymentBatchItem item) {
        if (item.getPaymentBatch().isSystemGenerated()) {
            if (item.isParent()) {
                doGroupWriteOff(underPaymentAutoWriteOffAmount, overPaymentAutoWriteOffAmount, item);
            }
        } else {
            doItemWriteOff(underPaymentAutoWriteOffAmount, overPaymentAutoWriteOffAmount, item);
        }
    }

    /**
     * Writes off the whole outstanding amount when it is within the limits and the item has no
     * write-off yet. With limits of 5 under and 2 over: outstanding 2.50 becomes a write-off of
     * 2.50, and -1.00 becomes -1.00. Outstanding 6 or -3 is left alone, and zero is never written
     * off.
     */
    private static void doItemWriteOff(double underPaymentAutoWriteOffAmount, double overPaymentAutoWriteOffAmount, PaymentBatchItem item) {
        double amountOutstanding = item.getAmountOutstanding();
        boolean bAmountWithinUnderPaymentRange = amountOutstanding > 0 && amountOutstanding <= underPaymentAutoWriteOffAmount;
        boolean bAmountWithinOverPaymentRange = amountOutstanding < 0 && Math.abs(amountOutstanding) <= overPaymentAutoWriteOffAmount;
        boolean bNoWriteOff = Math.abs(Utils.toNonNullValue(item.getWriteOffAmount())) > 0 ? false : true;
        if (bNoWriteOff && (bAmountWithinUnderPaymentRange || bAmountWithinOverPaymentRange)) {
            item.setWriteOffAmount(amountOutstanding);
        }
    }

    /**
     * Works on all items sharing the parent's debit item. The totals loop adds each item's amounts
     * until it meets one that already carries a write-off; that item is still added, and then the
     * group gets no automatic write-off.
     */
    private void doGroupWriteOff(double underPaymentAutoWriteOffAmount, double overPaymentAutoWriteOffAmount, PaymentBatchItem item) {
        boolean bNoWriteOff = true;
        Double totalAppliedToItem = 0.0, medAidAmt = 0.0, patAmt = 0.0, suspAmt = 0.0, writeOffAmt = 0.0;
        DebitItem di = item.getDebitItem();
        for (PaymentBatchItem otherItem : getItemsForDebitItem(di)) {
            if (bNoWriteOff) {
                bNoWriteOff = Math.abs(Utils.toNonNullValue(otherItem.getWriteOffAmount())) > 0 ? false : true;
                totalAppliedToItem += Utils.toNonNullValue(otherItem.getAmount());
                medAidAmt += Utils.toNonNullValue(otherItem.getMedicalAidAmount());
                patAmt += Utils.toNonNullValue(otherItem.getPatientAmount());
                suspAmt += Utils.toNonNullValue(otherItem.getSuspenseAmount());
                writeOffAmt += Utils.toNonNullValue(otherItem.getWriteOffAmount());
            }
        }
        if (bNoWriteOff) {
            // Remaining balance after this batch: the debit balance minus the amounts applied and
            // the write-offs, plus suspense, rounded. For example, a balance of 100 with 98
            // applied and no write-off or suspense gives 2.
            double amountOutstanding = Utils.roundDecimalValue(di.getBalanceOutstanding() - Utils.toNonNullValue(totalAppliedToItem) - Utils.toNonNullValue(writeOffAmt) + Utils.toNonNullValue(suspAmt));
            boolean bAmountWithinUnderPaymentRange = amountOutstanding > 0 && amountOutstanding <= underPaymentAutoWriteOffAmount;
            boolean bAmountWithinOverPaymentRange = amountOutstanding < 0 && Math.abs(amountOutstanding) <= overPaymentAutoWriteOffAmount;
            if (bAmountWithinUnderPaymentRange) {
                // An under-payment is written off on the parent only, less its medical aid
                // outstanding; outstanding 2 with medical aid outstanding 0 gives a write-off of
                // 2.
                item.setWriteOffAmount(amountOutstanding - item.getMedicalAidOutstanding());
            }
            // Spreads an over-payment across the items in list order, so each item that pushes the
            // allocation past the debit balance is written off by its own excess. With a balance
            // of 100 and items of 60 and 45, 40 remains after 60, so there is no write-off; after
            // 45 it is -5, so the second item gets -5. A third item of 10 would get -15 + 5 = -10.
            if (bAmountWithinOverPaymentRange) {                
                Double amountAllocated = 0.0;
                Double paymentOutstanding = di.getBalanceOutstanding();
                Double writeOffTotal = 0.0;
                for (PaymentBatchItem otherItem : getItemsForDebitItem(di)) {
                    amountAllocated += Utils.toNonNullValue(otherItem.getAmount());
                    double outstandingAfterPayment = paymentOutstanding - amountAllocated;
                    Double writeOff = outstandingAfterPayment + writeOffTotal;
                    if (outstandingAfterPayment < 0) {
                        //this means the last item is partially written off or fully written off
                        writeOffTotal += Math.abs(Utils.toNonNullValue(writeOff));
                        otherItem.setWriteOffAmount(writeOff);
                    }
                }
            }
            
        }
    }

    /**
     * Matches with Utils.equals on the debit item and keeps list order, which the over-payment
     * spreading depends on.
     */
    private List<PaymentBatchItem> getItemsForDebitItem(DebitItem di) {
        ArrayList<PaymentBatchItem> itemsForDebitItem = new ArrayList<PaymentBatchItem>();
        for (PaymentBatchItem otherItem : items) {
            if (Utils.equals(otherItem.getDebitItem(), di)) {
                itemsForDebitItem.add(otherItem);
            }
        }
        return itemsForDebitItem;
    }

    /**
     * Validates every item, ignored ones included, and merges their results.
     */
    private ValidationResult validateItems() {
        ValidationResult vr = new ValidationResult();
        for (PaymentBatchItem item : items) {
            vr.addAllFrom(item.validate());
        }
        return vr;
    }

    public boolean isClosed() {
        // Asks the store rather than reading the closed field, so it reflects what was last
        // written.
        return CacheManager.exists(Strings.formatString("PaymentBatch.isClosed", SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(id)));
    }

    /**
     * Posts each item that has an amount and is not ignored. An item without a debit item becomes
     * a single payment transaction. One with a debit item gets a payment allocated to the bill
     * item, then an over-payment debit note, a suspense entry or an under-payment write-off as its
     * amounts require, all on the same connection.
     */
    private void writeTransactions(Connection con) throws IOException, ValidationException {
        for (PaymentBatchItem item : items) {
            if (item.getAmount() != null && !item.isIgnored()) {
                DebitItem debitItem = item.getDebitItem();
                // Suspense case: the whole amount is credited to the item's account, with no
                // allocation.
                if (debitItem == null) {
                    //Suspense txn - no corresponding debit item from bill.
                    createPaymentTransaction(con, item, item.getAmount(), item.getAccount());
                } else {
                    double totalAmountToAllocate = Utils.toNonNullValue(item.getAmount());
                    double suspenseAmount = Utils.toNonNullValue(item.getSuspenseAmount());
                    double writeOffAmount = Utils.roundDecimalValue(Utils.toNonNullValue(item.getWriteOffAmount()));
                    // The bill item's outstanding balance is read on this connection, and the
                    // amount allocated to it is capped at that balance: paying 105 against a
                    // balance of 100 allocates 100.
                    BillItem.BillItemTotals totals = debitItem == null ? null : ((BillItem) debitItem).getTotals(con);
                    double debitItemBalance = totals == null ? 0.0 : Utils.toNonNullValue(totals.balanceOutstanding);
                    double amountToAllocateToDebitItem = debitItem == null ? (totalAmountToAllocate - suspenseAmount) : Math.min(totalAmountToAllocate, debitItemBalance);
                    // The medical aid share allocated just below is also capped at that balance; a
                    // medical aid outstanding of 120 against a balance of 100 gives 100.
                    Account account = item.getAccount();
                    //create a txn for each item.
                    Transaction txn = null;
                    //make sure we don't allocate more than the MedAid balance to the med aid:
                    Double allocateToMedicalAid = (item.getMedicalAidOutstanding().doubleValue() > totals.balanceOutstanding) ? totals.balanceOutstanding : item.getMedicalAidOutstanding();
                    if (Math.abs(totalAmountToAllocate) >= 0.0) {
                        if (!account.isSystemAccount() && Math.abs(totalAmountToAllocate) > -0.001) {
                            // The payment is credited with the full item amount;
                            // createPaymentTransaction already adds its id to the item, and
                            // setTransactionId makes it the item's main transaction.
                            txn = createPaymentTransaction(con, item, totalAmountToAllocate, account);
                            item.setTransactionId(txn.getId());
                            if (debitItem != null) {
                                // Allocations are negative because payments are credits, and they
                                // use the capped amount rather than the full payment.
                                txn.allocateToBillItem(con, debitItem, -amountToAllocateToDebitItem, null, -amountToAllocateToDebitItem, 0, Allocation.AllocationRefType.TYPE_TRANSACTION, allocateToMedicalAid);
                            }
                            // A negative write-off is an over-payment. A debit note of the same
                            // positive size is raised on the account, and the payment is rewritten
                            // net of it: allocating 100 with a write-off of -5 gives a debit note
                            // of 5 and a payment of -105, with -5 allocated to the debit note
                            // item.
                            if (writeOffAmount < -0.001) {
                                writeOffAmount = Utils.roundDecimalValue(writeOffAmount);
                                DebitNoteBillItem debitNoteDebitItem = createDebitNote(con, account, -writeOffAmount, getMedicalAidOption(debitItem.getDebit()));
                                //reduce the payment transaction by the write-off
                                double netReceipt = amountToAllocateToDebitItem - writeOffAmount;
                                txn.setAmount(-netReceipt);
                                txn.setMedicalAidAmount(-netReceipt);
                                txn.write(con);
                                item.addTransactionId(txn.getId());
                                txn.allocateToBillItem(con, debitNoteDebitItem, writeOffAmount, null, writeOffAmount, 0, Allocation.AllocationRefType.TYPE_TRANSACTION);
                            }
                        }
                        // A suspense amount above a tenth of a cent either way gets a linked pair
                        // of entries.
                        if (Math.abs(suspenseAmount) > 0.001) {
                            createLinkedSuspenseEntry(con, item, account, suspenseAmount);
                        }
                    }
                    // A positive write-off is an under-payment carried on the patient side. A
                    // write-off transaction of the negated amount has its patient amount set, a
                    // zero medical aid amount and a link from the payment. A write-off of 2 gives
                    // a -2 transaction allocated to the patient portion of the debit item, with
                    // its VAT.
                    if (writeOffAmount > 0.001) {
                        // If no payment transaction was made for this item, a zero-amount one is
                        // created and allocated so the write-off still has a payment to link from.
                        if (txn == null) {
                            txn = createPaymentTransaction(con, item, 0.0, item.getAccount());
                            txn.allocateToBillItem(con, item.getDebitItem(), 0.0, null, 0.0, 0, Allocation.AllocationRefType.TYPE_TRANSACTION, allocateToMedicalAid);
                        }
                        //the flip: treat this amount like suspense but reflect it for patient 
                        writeOffAmount = -Utils.roundDecimalValue(writeOffAmount);
                        Transaction patientWriteOff = new Transaction(account);
                        patientWriteOff.setType(Transaction.TYPE_WRITEOFF);
                        patientWriteOff.setSubType(Transaction.WRITEOFF);
                        patientWriteOff.setAmount(writeOffAmount);
                        patientWriteOff.setMedicalAidAmount(0.0);
                        patientWriteOff.setPatientAmount(writeOffAmount);
                        patientWriteOff.setVat(Practice.getInstance().getVat(writeOffAmount));
                        patientWriteOff.setDate(new Date());
                        patientWriteOff.setReferenceNumber(referenceNumber);
                        patientWriteOff.setRefType(Transaction.RefType.REFTYPE_REMITTANCE.ordinal());
                        patientWriteOff.write(con);
                        // The payment is written again so it carries the write-off's id, which
                        // exists only after that write.
                        txn.setLinkId(patientWriteOff.getId());
                        txn.write(con);
                        item.addTransactionId(patientWriteOff.getId());
                        if (debitItem != null) {
                            patientWriteOff.allocateToBillItem(con, debitItem, writeOffAmount, Practice.getInstance().getVat(writeOffAmount), 0.0, writeOffAmount, Allocation.AllocationRefType.TYPE_TRANSACTION);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes two transactions: a zero-amount medical aid payment on the patient account that
     * records the item, and a journal credit of -suspenseAmount on the suspense account. The
     * journal is linked to the patient entry unless the account is a system account, and both ids
     * are added to the item.
     */
    private void createLinkedSuspenseEntry(Connection con, PaymentBatchItem item, Account account, double suspenseAmount) {
        //create a credit transaction - zero-amount
        //which will be linked to the suspense transaction created below.
        Transaction patientSuspense = new Transaction(account);
        patientSuspense.setType(Transaction.TYPE_PAYMENT);
        patientSuspense.setSubType(Transaction.PAYMENT_MEDICAL_AID);
        patientSuspense.setAmount(0.0);
        patientSuspense.setMedicalAidAmount(0.0);
        patientSuspense.setPatientAmount(0.0);
        patientSuspense.setNotes(item.getDescription());
        patientSuspense.setDate(new Date());
        patientSuspense.setReferenceNumber(referenceNumber);
        patientSuspense.setRefType(Transaction.RefType.REFTYPE_REMITTANCE.ordinal());
        patientSuspense.write(con);
        item.addTransactionId(patientSuspense.getId());
        Transaction txn = new Transaction(Account.getSuspenseAccount());
        txn.setType(Transaction.TYPE_JOURNAL);
        txn.setSubType(Transaction.JOURNAL_CREDIT);
        txn.setReferenceNumber(referenceNumber);
        txn.setRefType(Transaction.RefType.REFTYPE_REMITTANCE.ordinal());
        txn.setAmount(-suspenseAmount);
        txn.setNotes(item.getDescription());
        if (!account.isSystemAccount()) {
            txn.setLinkId(patientSuspense.getId());
        }
        txn.write(con);
        item.addTransactionId(txn.getId());
    }

    /**
     * Credits the amount to the account as a medical aid payment, stored as -amount and dated now
     * with the batch reference, then writes it and adds its id to the item. A zero amount still
     * produces a transaction.
     */
    private Transaction createPaymentTransaction(Connection con, PaymentBatchItem item, double amount, Account account) throws ValidationException {
        Transaction txn = new Transaction(account);
        txn.setType(Transaction.TYPE_PAYMENT);
        txn.setSubType(Transaction.PAYMENT_MEDICAL_AID);
        txn.setAmount(-amount);
        txn.setMedicalAidAmount(-amount);
        txn.setPatientAmount(0.0);
        txn.setNotes(item.getDescription());
        txn.setDate(new Date());
        txn.setReferenceNumber(referenceNumber);
        txn.setRefType(Transaction.RefType.REFTYPE_REMITTANCE.ordinal());
        txn.write(con);
        item.addTransactionId(txn.getId());
        return txn;
    }

    /**
     * Only a Bill carries a medical aid option; any other debit gives null, which createDebitNote
     * passes on unchanged.
     */
    private static Option getMedicalAidOption(Debit d) {
        if (d instanceof Bill) {
            return ((Bill) d).getMedicalAidOption();
        }
        return null;
    }

    /**
     * Raises a bill with a single debit note item for writeOffAmt, marks it claimed, then posts a
     * matching bill transaction allocated wholly to the medical aid side of that item. It returns
     * the item so the payment can be allocated against it.
     */
    private DebitNoteBillItem createDebitNote(Connection con, Account account, Double writeOffAmt, Option medicalAidOption) throws ValidationException, IOException {
        Bill debitNote = Bill.createBill(account);
        debitNote.setMedicalAidOption(medicalAidOption);
        DebitNoteBillItem debitNoteItem = new DebitNoteBillItem(debitNote);
        debitNoteItem.setDescription("Write-off for Medical Aid over-payment");
        debitNoteItem.setPrice(writeOffAmt);
        debitNoteItem.setMedicalAidPrice(writeOffAmt);
        debitNote.setDebitNoteItem(debitNoteItem);
        debitNote.write(con);
        // The status is set after the first write and saved by a second write.
        debitNote.setStatus(Bill.STATUS_CLAIMED);
        debitNote.write(con);
        Transaction invoiceTxn = new Transaction(account);
        invoiceTxn.setType(Transaction.TYPE_BILL);
        invoiceTxn.setSubType(Transaction.BILL_DEBIT_NOTE_NO_VAT);
        invoiceTxn.setReferenceNumber(referenceNumber);
        invoiceTxn.setRefType(Transaction.RefType.REFTYPE_REMITTANCE.ordinal());
        invoiceTxn.setAmount(writeOffAmt);
        invoiceTxn.setMedicalAidAmount(writeOffAmt);
        invoiceTxn.setPatientAmount(0.0);
        invoiceTxn.write(con);
        invoiceTxn.allocateToBillItem(con, debitNoteItem, writeOffAmt.doubleValue(), null, writeOffAmt.doubleValue(), 0.0, Allocation.AllocationRefType.TYPE_BILL);
        return debitNoteItem;
    }

    public void write(Connection con) throws ValidationException {
        write(con, true);
    }

    /**
     * Inserts a new batch or updates an existing one after checking the stored closed flag, the
     * items and any reversed bills. PaymentInfo is written before the batch row, and the batch row
     * before its items.
     */
    public void write(Connection con, boolean validate) throws ValidationException {
        // New means no id yet, or a negative id.
        boolean newRemit = id == null || id.longValue() < 0;

        // Refuses to save a batch the store already has as closed, and sets the in-memory flag to
        // match.
        if (!newRemit && isClosed()) {
            closed = true;
            ValidationResult vr = new ValidationResult();
            vr.addError("This Remittance has already been closed.\\");
            throw new ValidationException(vr);
        }

        // Validation needs a loaded item list; an empty list passes this check.
        if (items == null && validate) {
            throw new ValidationException(Strings.getString("PaymentBatch.RemittanceHasNoPayments"));
        }

        if (validate) {
            validateItems();
        }

        //validate the debit item on the payment item is not part of a reversed bill:
        for (PaymentBatchItem pi : items) {
            // Each non-ignored item whose debit is a reversed bill stops the save with an HTML
            // message giving the bill number, the service date and, when known, the account.
            if (validate && !pi.isIgnored()) {
                Debit debit = pi.getDebit();
                if (debit != null && debit.isReversed()) {
                    Account a = debit.getAccount();
                    String message = String.format(
                            "<html><body>Cannot allocate payments to the following <i>reversed</i> Bill:<br/><br/>"
                            + "Invoice: %d, Date: %s%s<br/></body></html>",
                            ((Bill) debit).getBillNumber(),
                            Utils.dateToString(debit.getDateOfService()),
                            a == null ? "" : String.format(", Account: %d %s", a.getNumber(), a.getName()));
                    throw new ValidationException(message);
                }
            }
        }

        // The id comes from the practice's remittance counter and is set on PaymentInfo before it
        // is written, so both rows carry the same id.
        if (newRemit) {
            //set batch Id from the practice's next remittance number
            id = Practice.getInstance().getNextRemittanceNumber();
            getPaymentInfo().setBatchId(id);
        }
        // PaymentInfo is written on every save, new or existing.
        getPaymentInfo().write(con);
        //calculate remittance total
        calculateTotals();
        //write the batch and its items
        try {
            // The parameter order must match the Insert and Update statements. createDate is set
            // to now on the first save, and the user column takes the current user on every save.
            Object[] params = new Object[]{
                SQLUtils.valueToParam(Practice.getInstance().getId()),
                SQLUtils.valueToParam(id),
                SQLUtils.valueToParam(paymentDate),
                SQLUtils.valueToParam(createDate == null ? (createDate = new Date()) : createDate),
                SQLUtils.valueToParam(referenceNumber),
                SQLUtils.valueToParam(batchTotal),
                SQLUtils.valueToParam(checkTotal),
                SQLUtils.valueToParam(closed),
                SQLUtils.valueToParam(description),
                SQLUtils.valueToParam(reversedDate),
                SQLUtils.valueToParam(User.getCurrentUser().getUserId()),
                SQLUtils.valueToParam(getLinkId()),
                SQLUtils.valueToParam(isSystemGenerated()),
                SQLUtils.valueToParam(funderRef),
                SQLUtils.valueToParam(type.ordinal()),    
            };
            CacheManager.executeCommand(con, Strings.formatString(newRemit ? "PaymentBatch.Insert" : "PaymentBatch.Update", params));
            ArrayList<Long> validItemIds = new ArrayList<Long>(items.size());
            for (int i = 0; i < items.size(); i++) {
                PaymentBatchItem item = items.get(i);
                // Each item takes the batch's closed flag before being written, so closing the
                // batch marks its items closed too.
                item.setClosed(closed);
                item.write(con);
                validItemIds.add(item.getId());
            }
            // For an existing batch, the ids of the items just written go to RemoveItems as a
            // comma-separated list, e.g. 12,15, together with the batch id.
            if (!newRemit && validItemIds.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < validItemIds.size(); i++) {                    
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(Long.toString(validItemIds.get(i)));
                }
                CacheManager.executeCommand(con, Strings.formatString("PaymentBatch.RemoveItems", SQLUtils.valueToParam(getId()), sb.toString()));
            }
        } catch (SQLException ex) {
            // SQLException is rethrown as CacheException, which write does not declare, so it is
            // unchecked.
            throw new CacheException(ex);
        }
        dirty = false;
    }

    /**
     * Recomputes from scratch, loading the items if needed, counting null amounts as zero and
     * rounding: items of 60, null and 45 give 105.
     */
    public void calculateTotals() {
        batchTotal = 0;
        loadItems(false);
        for (PaymentBatchItem item : items) {
            batchTotal += Utils.toNonNullValue(item.getAmount());
        }
        batchTotal = Utils.roundDecimalValue(batchTotal);
    }

    /**
     * Keeps batchTotal current without a reload; it is not rounded here, and write recomputes it
     * anyway. Needs items loaded.
     */
    public void addItem(PaymentBatchItem item) {
        if (items.add(item)) {
            if (item != null) {
                batchTotal += Utils.toNonNullValue(item.getAmount());
            }
        }
    }

    /**
     * Subtracts only when the item was in the list and had an amount.
     */
    public void removeItem(PaymentBatchItem item) {
        if (items.remove(item)) {
            if (item.getAmount() != null) {
                batchTotal -= item.getAmount();
            }
        }
    }

    /**
     * Matches with Utils.equals on the account, in list order; needs items loaded.
     */
    public PaymentBatchItem[] getItemsForAccount(Account account) {
        List<PaymentBatchItem> itemsForAccnt = new ArrayList<PaymentBatchItem>();
        for (PaymentBatchItem pbi : items) {
            if (Utils.equals(pbi.getAccount(), account)) {
                itemsForAccnt.add(pbi);
            }
        }
        return itemsForAccnt.toArray(new PaymentBatchItem[itemsForAccnt.size()]);
    }

    /**
     * Column 0 is skipped, and the other columns must follow the query's column order. The type
     * comes last through Type.get, so an unknown ordinal throws.
     */
    private void readFromArray(Object[] o) {
        int i = 1;
        id = SQLUtils.fieldToLong(o[i++]);
        paymentDate = SQLUtils.fieldToDate(o[i++]);
        createDate = SQLUtils.fieldToDate(o[i++]);
        referenceNumber = SQLUtils.fieldToString(o[i++]);
        batchTotal = SQLUtils.fieldToDouble(o[i++]);
        checkTotal = SQLUtils.fieldToDouble(o[i++]);
        closed = SQLUtils.fieldToBoolean(o[i++]);
        description = SQLUtils.fieldToString(o[i++]);
        reversedDate = SQLUtils.fieldToDate(o[i++]);
        userId = SQLUtils.fieldToLong(o[i++]);
        setLinkId(SQLUtils.fieldToString(o[i++]));
        setSystemGenerated(SQLUtils.fieldToBoolean(o[i++]));
        funderRef = SQLUtils.fieldToString(o[i++]);
        type = Type.get(SQLUtils.fieldToInt(o[i++]));
    }

    /**
     * Counts only loaded items, so the list must be filled first.
     */
    public int getItemCount() {
        return items.size();
    }

    /**
     * A batch counts as reversed once it has a reversal date, set by reverse or read from the row.
     */
    public boolean isReversed() {
        return reversedDate != null;
    }

    public User getUser() {
        // Loads the user once and caches it; a negative userId leaves it null.
        if (user == null && userId > -1) {
            user = User.getUser(userId);
        }
        return user;
    }

    /**
     * Reverses each item that was posted, meaning it has a transaction id, and is not already
     * reversed, using the batch reference. It then records the reversal date and the current user
     * on the row, updates the field only after that command, and returns true.
     */
    public boolean reverse(Connection con) throws ValidationException, IOException {
        if (items == null) {
            loadItems(false);
        }
        for (PaymentBatchItem pi : items) {
            if (!pi.isReversed() && pi.getTransactionId() != null) {
                pi.reverse(con, referenceNumber);
            }
        }
        Date reversedDate = null;
        CacheManager.executeCommand(con, 
                Strings.formatString("PaymentBatch.Reverse", 
                SQLUtils.valueToParam(Practice.getInstance().getId()), 
                SQLUtils.valueToParam(id), 
                SQLUtils.valueToParam(reversedDate = new Date()), 
                SQLUtils.valueToParam(User.getCurrentUser().getUserId())));
        this.reversedDate = reversedDate;
        return true;
    }

    /**
     * Builds a reference from up to three leading characters of the description, the payment date
     * as yyMMdd and the next remittance number, leaving out a missing description or date; a
     * description of "Cash" contributes "Cas".
     */
    public String generateRemittanceRef() {
        StringBuffer sb = new StringBuffer();
        String description = getDescription();
        if (description != null && description.length() > 0) {
            int length = description.length() >= 3 ? 3 : description.length();
            sb.append(this.description.substring(0, length));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        if (paymentDate != null) {
            sb.append(sdf.format(paymentDate));
        }
        sb.append(Practice.getInstance().getNextRemittanceNumber());
        return sb.toString();
    }

    /**
     * Objects attached to the batch by name; they are not saved and not part of the Memento.
     */
    private Map<String, Object> links = new HashMap<String, Object>();

    /**
     * The cast is unchecked, so asking for the wrong type gives a ClassCastException where the
     * result is assigned.
     */
    public <T> T getLink(String objectName) {
        return (T) links.get(objectName);
    }

    /**
     * Returns the object previously stored under that name, or null.
     */
    public <T> T putLink(String objectName, T object) {
        return (T) links.put(objectName, object);
    }

    public boolean isSystemGenerated() {
        return systemGenerated;
    }

    public void setSystemGenerated(boolean systemGenerated) {
        this.systemGenerated = systemGenerated;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public PaymentInfo getPaymentInfo() {
        // For a saved batch, loads the stored PaymentInfo once. If none is found, or the batch is
        // new, it makes one carrying the current id; write sets the assigned id on it for a new
        // batch.
        if (paymentInfo == null && id != null) {
            paymentInfo = PaymentInfo.get(0, id);
        }
        if (paymentInfo == null) {
            paymentInfo = new PaymentInfo(0);
            paymentInfo.setBatchId(id);
        }
        return paymentInfo;
    }

    public void setPaymentInfo(PaymentInfo paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public boolean isDirty() {
        return dirty;
    }
    
    /**
     * Captures the fields and item copies for close's rollback; PaymentInfo and the dates are kept
     * as the same references.
     */
    public Memento createMemento() {
        Memento memento = new Memento();        
        if (items == null) {
            memento.items = null;
        } else {
            memento.items = new ArrayList<PaymentBatchItem>(items.size());
            for (PaymentBatchItem item : items) {
                memento.items.add(item.copy());
            }
        }
        
        memento.id = id;
        memento.batchTotal = batchTotal;
        memento.checkTotal = checkTotal;
        memento.closed = closed;
        memento.description = description;
        memento.linkId = linkId;
        memento.paymentDate = paymentDate;
        memento.referenceNumber = referenceNumber;
        memento.reversedDate = reversedDate;
        memento.systemGenerated = systemGenerated;
        memento.type = type;
        memento.funderRef = funderRef;
        memento.paymentInfo = paymentInfo;                
        return memento;
    }

    public void restoreFromMemento(Memento memento) {
        // Replaces the live list with a new list over the snapshot's items, so the batch then
        // holds the copies rather than the item objects callers had.
        items = new ArrayList<PaymentBatchItem>(memento.items);
        
        id = memento.id;
        batchTotal = memento.batchTotal;
        checkTotal = memento.checkTotal;
        closed = memento.closed;
        description = memento.description;
        linkId = memento.linkId;
        paymentDate = memento.paymentDate;
        referenceNumber = memento.referenceNumber;
        reversedDate = memento.reversedDate;
        systemGenerated = memento.systemGenerated;
        type = memento.type;
        funderRef = memento.funderRef;
        paymentInfo = memento.paymentInfo;           
    }

}
