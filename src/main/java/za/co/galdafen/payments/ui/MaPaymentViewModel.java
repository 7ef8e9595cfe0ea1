package za.co.galdafen.payments.ui;

import java.awt.Component;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Debit;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.LiabilityAdjuster;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.payments.PaymentItem;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * All allocation operations on a medical aid payment (ie., a remittance advice) are handled by this class.
 */
public class MaPaymentViewModel extends PaymentAllocationViewModel {

    private PaymentBatchItem[] medicalAidPayments;

    /**
     * The method to run when the cell editor changes a payment amount
     *
     * @param entry THe entry which was edited
     * @param row The row, being of entry, which was edited
     * @param value The new value
     * @return true if the edit is allowed, false otherwise
     */
    @Override
    boolean setAmount(PaymentAllocationTableModel.PaymentEntry entry, int row, Double value) {
        try {
            PaymentItem item = entry.getPaymentItem();
            if (item.getDebitItem() == null) {
                return false;
            } else if ((value != null) && (value < 0.00)) {
                Application.showValidationError("Cannot enter negative amounts");
                return false;
            }

            // exit immediately if there was no change to the value...
            if (Utils.equals(value, item.getAmount())) {
                return true;
            }

            // A null value clears the allocation: its old amount leaves totalAllocated and any
            // write-off on the item is dropped too.
            if (value == null) {
                // deduct the existing value from the totalAllocated
                totalAllocated -= nonNullValue(item.getAmount());
                item.setWriteOffAmount(null);
            } else if (!Double.isNaN(availableFunds)) {
                if (Double.isNaN(totalAllocated)) {
                    totalAllocated = 0.00;
                }
                if (Double.isNaN(value)) {
                    value = 0.00;
                }

                // we first need to recalculate the totalAllocated value, and then calculate
                // how much the new total will be - if we exceed the allowed total, we get the message (see next step)
                double newTotal = Utils.roundDecimalValue(
                        totalAllocated - nonNullValue(item.getAmount()) + value);

                // On rejection neither totalAllocated nor the item is changed, so the cell editor
                // keeps the old amount.
                if (newTotal > availableFunds) {
                    Application.showValidationError("Amount allocated exceeds the amount available");
                    return false;
                } else {
                    // all well - so update the totalAllocated to the new total...
                    totalAllocated = newTotal;
                }
            }

            // The toggle is read from the amount before calculateAllocations sets the new one, so
            // it stays on only if the item already held an amount.
            if (item.isLiabilityToggled()) {
                item.setLiabilityToggled(item.getAmount() != null);
            }
            // The item must be recalculated before fireUpdate so listeners see the new allocation.
            item.calculateAllocations(value); // make change before bubbling thru...
            fireUpdate(entry);
            return true;
        } catch (SQLException e) {
            LogUtils.logException(e);
        }
        return false;
    }

    /**
     * Treats null and NaN as zero so they never poison the running total.
     */
    private double nonNullValue(Double value) {
        return value == null || Double.isNaN(value) ? 0.00 : value;
    }

    /**
     * The method to run when the cell editor changes a write-off amount
     *
     * @param entry THe entry which was edited
     * @param row The row, being of entry, which was edited
     * @param value The new value
     * @return true if the edit is allowed, false otherwise
     */
    @Override
    boolean setWriteOff(PaymentAllocationTableModel.PaymentEntry entry, int row, Double value) {
        if (writeOffChanged(entry, value)) {
            PaymentItem item = entry.getPaymentItem();
            item.setWriteOffAmount(value);
            try {
                // Only the write-off moved, so the allocations are recalculated with the unchanged
                // amount.
                item.calculateAllocations(item.getAmount()); // pass in Amount - it has not changed!
            } catch (SQLException e) {
                LogUtils.logException(e);
            }
            fireUpdate(entry);
        }
        // else - allow the user to be rid of the cell editor!
        return true;
    }

    private boolean writeOffChanged(PaymentAllocationTableModel.PaymentEntry entry, Double value) {
        // Null and NaN write-offs both count as 0.00, so clearing a 0.00 write-off or setting it
        // to null is not a change and no recalculation follows. Double.equals is used, so 0.0 and
        // -0.0 differ.
        boolean writeOffChanged = !Double.valueOf((entry.getPaymentItem().getWriteOffAmount() != null && !Double.isNaN(entry.getPaymentItem().getWriteOffAmount())) ? entry.getPaymentItem().getWriteOffAmount() : 0.00).equals(value == null ? 0.00 : value.doubleValue());
        return writeOffChanged;
    }

    @Override
    void allocateToMedicalAid(int index) {
        // If is currently allocated to patient then un-allocate
        try {
            if (index < 0) {
                return;
            }
            PaymentAllocationTableModel.PaymentEntry entry = paymentItems.getObservableList().get(index);
            if (entry.getDebitItem() == null) {
                return;
            }

            PaymentItem item = entry.getPaymentItem();
            // This only undoes a patient allocation; an item already on the medical aid is left
            // alone.
            if (item.isBalanceToPatient()) {
                item.setBalanceToPatient(false);
                // With no amount set, the liability toggle is raised so the move still shows up
                // when the items are written.
                if (item.getAmount() == null) {
                    item.setLiabilityToggled(true);
                }
                item.calculateAllocations(Utils.toNonNullValue(item.getAmount()));
                fireUpdate(entry);
            }
        } catch (SQLException e) {
            LogUtils.logException(e);
        }
    }

    @Override
    void allocateToPatient(int index) {
        // If not yet allocated to patient, or no amount is set, then allocate the balance to the patient
        try {
            if (index < 0) {
                return;
            }
            PaymentAllocationTableModel.PaymentEntry entry = paymentItems.getObservableList().get(index);
            if (entry.getDebitItem() == null) {
                return;
            }

            PaymentItem item = entry.getPaymentItem();
            // This also runs when the item is already on the patient but has no amount, so the
            // liability toggle gets set.
            if (!item.isBalanceToPatient() || item.getAmount() == null) {
                if (item.getAmount() == null) {
                    item.setLiabilityToggled(true);
                }
                item.setBalanceToPatient(true);
                item.calculateAllocations(Utils.toNonNullValue(item.getAmount()));
                fireUpdate(entry);
            }
        } catch (SQLException e) {
            LogUtils.logException(e);
        }
    }

    @Override
    boolean allocateDefaultAmount(int index, int column) {
        boolean allocationChanged = false;
        if (index < 0) {
            return allocationChanged;
        }
        try {
            PaymentAllocationTableModel.PaymentEntry entry = paymentItems.getObservableList().get(index);
            if (entry.getDebitItem() == null) {
                return allocationChanged;
            }

            // The amount column takes the medical aid outstanding as the paid amount; any other column
            // books the same figure as a write-off.
            if (column == PaymentAllocationTableModel.COLUMN_AMOUNT) {
                // allocate the medical aid outstanding amount...
                allocationChanged = setAmount(entry, index, entry.getDebitItem().getMedicalAidOutstanding());
            } else {
                // allocate to write-off
                allocationChanged = setWriteOff(entry, index, entry.getDebitItem().getMedicalAidOutstanding());
            }

            if (allocationChanged) {
                fireUpdate(entry);
            }

        } catch (Exception e) {
            LogUtils.logException(e);
        }

        return allocationChanged;
    }

    @Override
    int allocateDefaultBillAmount(int index, int column) {
        // take the AmountAvailable - AmountAllocated, and spread it over the items of the same bill
        if (index < 0) {
            return 0;
        }
        int count = 0;
        ObservableList list = paymentItems.getObservableList();  // the whole entry list
        PaymentItem item = ((PaymentAllocationTableModel.PaymentEntry) list.get(index)).getPaymentItem();  // this payment item
        try {
            if (item.getDebit() == null) {
                return count;
            }

            // Whatever is left unallocated, with what those lines already hold, is shared out over
            // the lines of the clicked item's debit, in list order, until it runs out. For
            // example, 300.00 left over lines owing 200.00 and 150.00 gives 200.00 and then 100.00.
            double availableAmount = availableFunds - totalAllocated;

            for (int i = 0; i < list.size(); i++) {
                PaymentItem pi = ((PaymentAllocationTableModel.PaymentEntry) list.get(i)).getPaymentItem();
                if (Utils.equals(pi.getDebit(), item.getDebit())) {
                    double amount = pi.getDebitItem().getMedicalAidOutstanding(); // this is the max we can allocate...
                    if (!Double.isNaN(availableAmount)) {
                        availableAmount += nonNullValue(pi.getAmount()) - amount;  // free what this payment item holds, deduct its total
                        if (availableAmount < 0) {
                            amount += availableAmount;
                            availableAmount = 0;
                        }
                        // Once the funds are used up the loop stops, so later lines of the bill
                        // keep their current amounts.
                        if (amount <= 0) {
                            // nothing left to allocate
                            return count;
                        }
                    } else {
                        // Without a funds ceiling each matching line adds two to the count.
                        count++;
                    }
                    count++;
                    if (!Double.isNaN(amount)) {
                        // this should take care of setting the liability...
                        setAmount((PaymentAllocationTableModel.PaymentEntry) list.get(i), i, amount);
                    }
                }
            } // for
        } catch (Exception e) {
            LogUtils.logException(e);
        }

        return count;
    }

    @Override
    int fillOutstandingAmountAll(int column) {
        int count = 0;
        try {
            // first pass, iterate thru the complete list, remove allocations
            ObservableList list = paymentItems.getObservableList();  // the whole entry list
            // The first pass clears every amount and adjusts totalAllocated, so the second pass
            // starts from an empty allocation.
            for (int i = 0; i < list.size(); i++) {
                setAmount((PaymentAllocationTableModel.PaymentEntry) list.get(i), i, null);
            }

            // The leftover is taken after the clear above, so the cleared amounts are added back
            // to it.
            double availableAmount = availableFunds - totalAllocated;  // the total available...

            for (int i = 0; i < list.size(); i++) {
                PaymentAllocationTableModel.PaymentEntry entry = (PaymentAllocationTableModel.PaymentEntry) list.get(i);
                if (entry.getDebitItem() == null) {
                    continue;
                }
                // This fill uses the whole balance outstanding, not just the medical aid share
                // used by the other fill methods.
                double amount = entry.getDebitItem().getBalanceOutstanding();
                if (!Double.isNaN(availableAmount)) {
                    availableAmount -= amount;  // deduct the total for this payment item
                    // The running figures are rounded at every step so that cent errors do not
                    // build up across many lines.
                    availableAmount = Utils.roundDecimalValue(availableAmount);
                    if (availableAmount < 0) {
                        amount += availableAmount;
                        amount = Utils.roundDecimalValue(amount);
                        availableAmount = 0;
                    }
                    // A line that gets nothing is marked NaN so it is skipped, and it is counted.
                    if (amount <= 0) {
                        amount = Double.NaN;
                        count++;
                    }
                } else {
                    count++;
                }
                if (!Double.isNaN(amount)) {
                    // this should take care of setting the liability...
                    setAmount(entry, i, amount);
                }
            } // for

        } catch (Exception e) {
            LogUtils.logException(e);
        }

        return count;
    }

    @Override
    int fillDefaultAmountAll(int unused) {
        int count = 0;
        try {
            ObservableList list = paymentItems.getObservableList();

            for (int i = 0; i < list.size(); i++) {
                setAmount((PaymentAllocationTableModel.PaymentEntry) list.get(i), i, null);
            }

            // This starts from all the available funds, because every allocation has just been
            // cleared.
            double availableAmount = availableFunds;
            for (int i = 0; i < list.size(); i++) {
                PaymentAllocationTableModel.PaymentEntry entry = (PaymentAllocationTableModel.PaymentEntry) list.get(i);
                if (entry.getDebitItem() == null) {
                    continue;
                }
                double amount = entry.getDebitItem().getMedicalAidOutstanding();
                if (!Double.isNaN(availableAmount)) {
                    availableAmount -= amount;  // deduct the total for this payment item
                    if (availableAmount < 0) {
                        amount += availableAmount;
                        availableAmount = 0;
                    }
                    if (amount <= 0) {
                        amount = Double.NaN;
                        count++;
                    }
                } else {
                    count++;
                }
                count++;

                if (!Double.isNaN(amount)) {
                    // This guards against negative outstanding amounts that got past the NaN
                    // marking when there is no funds ceiling.
                    if (amount > 0) {
                        // this should take care of setting the liability...
                        setAmount(entry, i, amount);
                    }
                }
            } // for

        } catch (Exception e) {
            LogUtils.logException(e);
        }
        return count;
    }

    /**
     * Builds the payment entries for allocation. Invoked when an account is first viewed
     */
    @Override
    void buildEntries() {
        medicalAidPayments = null;
        if (account != null) {
            try {
                ArrayList<PaymentBatchItem> entries = new ArrayList<PaymentBatchItem>();
                // get all the outstanding items first
                DebitItem[] items = getPayableItems();
                for (int i = 0; items != null && i < items.length; i++) {
                    PaymentBatchItem pItem = PaymentBatchItem.create(null);
                    pItem.setAccount(account);
                    pItem.setDebitItem(items[i]);
                    pItem.recalculate();
                    entries.add(pItem);
                }
                medicalAidPayments = entries.toArray(new PaymentBatchItem[entries.size()]);
                // sort on date of service, then on debit and debit item number
                Arrays.sort(medicalAidPayments, new Comparator<PaymentBatchItem>() {
                    @Override
                    public int compare(PaymentBatchItem o1, PaymentBatchItem o2) {
                        int mCompare = 0;
                        try {
                            Date date1 = o1.getDateOfService();
                            Date date2 = o2.getDateOfService();
                            if (date1 == null && date2 == null) {
                                mCompare = 0;
                            } else if (date1 == null) {
                                // When date1 is null this returns straight away, so the tie-break
                                // on debit and item is skipped.
                                return -1;
                            } else if (date2 == null) {
                                return 1;
                            } else {
                                mCompare = date1.compareTo(date2);
                            }

                            // attempt to sort on debit and debit items too...
                            Debit debit1 = o1.getDebit();
                            Debit debit2 = o2.getDebit();
                            if (mCompare == 0 && debit1 != null) {
                                if (debit2 == null) {
                                    mCompare = -1;
                                } else {
                                    mCompare = Long.valueOf(debit1.getId()).compareTo(
                                            Long.valueOf(debit2.getId()));
                                }
                            }

                            DebitItem debitItem1 = o1.getDebitItem();
                            DebitItem debitItem2 = o2.getDebitItem();
                            if (mCompare == 0 && debitItem1 != null) {
                                if (debitItem2 == null) {
                                    mCompare = -1;
                                } else {
                                    mCompare = Integer.valueOf(debitItem1.getItemNo()).compareTo(
                                            Integer.valueOf(debitItem2.getItemNo()));
                                }
                            }
                        } catch (Exception e) {
                            // If a getter throws, the comparison up to that point is returned, so
                            // the sort can still finish.
                            LogUtils.logException(e);
                        }
                        return mCompare;
                    }
                });
                setPaymentItems(medicalAidPayments);
            } catch (Exception e) {
                Application.showException(e);
            }
        }
    }

    private void setPaymentItems(PaymentBatchItem[] items) {
        buildPaymentEntries(items);
        paymentPanel.refresh();
    }

    private void buildPaymentEntries(PaymentBatchItem[] items) {
        paymentItems.getObservableList().clear();
        int ordinal = 0;
        DebitItem prevDebit = null;
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                PaymentAllocationTableModel.PaymentEntry entry = new PaymentAllocationTableModel.PaymentEntry();
                entry.setPaymentItem(items[i]);
                // The ordinal goes up each time the debit changes from the previous line, so lines
                // of the same bill share a number: debits A, A, B, A give 1, 1, 2, 3.
                if (!Utils.equals(items[i].getDebitItem() == null ? null : items[i].getDebitItem().getDebit(),
                        prevDebit == null ? null : prevDebit.getDebit())) {
                    prevDebit = items[i].getDebitItem();
                    ordinal++;
                }
                entry.setDocumentOrdinal(ordinal);
                paymentItems.getObservableList().add(entry);
            }
        }
    }

    /**
     * This returns null if the lookup fails; the caller then lists no items.
     */
    private DebitItem[] getPayableItems() {
        DebitItem[] items = null;
        try {
            items = account.getOutstandingItems();
        } catch (Exception e) {
            Application.showException(e);
        }
        return items;
    }

    @Override
    /*
     * Sets the 'highlighters' for this viewmodel. For Med aid payments, only the balance payable column
     * will be highlighted (blue).
     *
     */
    Highlighter[] getHighlighters() {
        HighlightPredicate payablePredicate = new HighlightPredicate() {
            @Override
            public boolean isHighlighted(Component cmpnt, ComponentAdapter ca) {
                // The column index is converted to the model, so the highlight stays on model
                // column 9 even if the user reorders the columns.
                if (paymentPanel.getPaymentsTable().convertColumnIndexToModel(ca.column) == PaymentAllocationTableModel.COLUMN_MED_AID) {
                    return true;
                }
                return false;
            }
        };

        ColorHighlighter cellHighlighter = new ColorHighlighter(payablePredicate, null, BLUE_HIGHLIGHT,
                BLUE_HIGHLIGHT, null);
        return new Highlighter[]{cellHighlighter};
    }

    @Override
    boolean commit() {

        Connection con = null;
        Savepoint sp = null;
        try {
            // wrap everything inside a transaction!
            con = CacheManager.createConnection();
            con.setAutoCommit(false);
            // The savepoint is set first so that a failure in any write rolls back everything
            // written for this commit.
            sp = con.setSavepoint("AllocateMACredits.accept");

            // write the allocations for all items...
            writeTransactions(con);
            con.commit();
        } catch (Exception e) {
            if (con != null) {
                try {
                    if (sp != null) {
                        con.rollback(sp);
                    } else {
                        con.rollback();
                    }
                } catch (SQLException se) {
                    LogUtils.logException(se);
                }
            }
            Application.showException(e);
            return false;
        } finally {
            if (con != null) {
                try {
                    con.close();
                    con = null;
                } catch (SQLException e) {
                    LogUtils.logException(e);
                }
            }
        }
        return true;
    }

    private void writeTransactions(Connection con) throws SQLException, CacheException, ValidationException {
        // Every allocation and write-off is booked against the first credit transaction.
        Transaction transaction = credits[0];
        for (Iterator it = paymentItems.getObservableList().iterator(); it.hasNext();) {
            PaymentAllocationTableModel.PaymentEntry entry = (PaymentAllocationTableModel.PaymentEntry) it.next();
            PaymentItem item = entry.getPaymentItem();
            Double allocAmount = Utils.toNonNullValue(item.getAmount());
            Double writeOff = Utils.roundDecimalValue(Utils.toNonNullValue(item.getWriteOffAmount()));
            BillItem billItem = (BillItem) entry.getDebitItem();
            // Amounts are passed negated, so a positive entry lowers what the bill item owes.
            if (allocAmount > 0) {
                transaction.allocateToBillItem(con, billItem, -allocAmount, null,
                        -allocAmount, 0.00,
                        Allocation.AllocationRefType.TYPE_TRANSACTION,
                        item.getMedicalAidOutstanding());
            } else if (item.getAmount() == null) {
                // allocation was removed from this item... so we reverse it to the liability
                if (item.isLiabilityChanged()) {
                    LiabilityAdjuster adjuster = new LiabilityAdjuster();
                    // An amount cleared after it was allocated sends the medical aid outstanding
                    // back to the on-claim liability.
                    adjuster.manuallyAdjustOnclaimAmount(con, billItem, item.getMedicalAidOutstanding());
                }
            } else if (item.isLiabilityChanged()) {
                // special case - allocation of zero, but liability is toggled...
                transaction.allocateToBillItem(con, billItem, 0.0, null,
                        0.0, 0.0,
                        Allocation.AllocationRefType.TYPE_TRANSACTION,
                        item.getMedicalAidOutstanding()); // passing the real MA amount
            }
            // A write-off is written separately from the amount, so one line can carry both.
            if (writeOff > 0) {
                createWriteOffTransaction(con, transaction, writeOff, billItem);
            }
        }
    }

    private void createWriteOffTransaction(Connection con, Transaction transaction, Double writeOff, BillItem billItem) throws ValidationException {
        // The write-off is negated and fully charged to the patient portion, and it is linked to
        // the remittance by its reference and id.
        writeOff = -Utils.roundDecimalValue(writeOff);
        Transaction adjustments = new Transaction(account);
        adjustments.setType(Transaction.TYPE_WRITEOFF);
        adjustments.setSubType(Transaction.WRITEOFF);
        adjustments.setAmount(writeOff);
        adjustments.setMedicalAidAmount(0.00);
        adjustments.setPatientAmount(writeOff);
        // The VAT is worked out from the already negated write-off, so the VAT is negative as
        // well.
        adjustments.setVat(Practice.getInstance().getVat(writeOff));
        adjustments.setDate(new Date());
        adjustments.setReferenceNumber(transaction.getReferenceNumber());
        adjustments.setRefType(Transaction.RefType.REFTYPE_REMITTANCE.ordinal());
        adjustments.setLinkId(transaction.getId());
        adjustments.write(con);

        adjustments.allocateToBillItem(con, billItem, writeOff.doubleValue(), Practice.getInstance().getVat(writeOff.doubleValue()), 0.0, writeOff.doubleValue(), Allocation.AllocationRefType.TYPE_TRANSACTION);
    }
}
