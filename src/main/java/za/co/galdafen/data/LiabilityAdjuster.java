package za.co.galdafen.data;

import java.sql.Connection;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.practice.User;

/**
 * Moves liability on bill items between the medical aid and the patient by writing adjusting
 * transactions whose cash amount is zero.
 */
public final class LiabilityAdjuster  {

    /**
     * Test whether there are med aid payment transactions against the
     * items of this bill
     * @param connection
     * @param bill
     */
    public boolean medicalAidPaymentsExist(final Connection connection, final Bill bill) {
        // check for med aid payments made against this bill
        for (final BillItem item : bill.getAllBillItems()) {
            // Stops at the first item that has a medical aid payment; a bill with no items gives
            // false.
            if (medicalAidPaymentsExist(connection, item)) {
                return true;
            }
        }
        return false;
    }

    public boolean medicalAidPaymentsExist(final Connection connection, final BillItem item) {
        // check for med aid payments made against this bill item
        final Transaction[] paymentTransactions =
                Transaction.getTransactionsForBilitem(connection,
                item.getBill(), item);
        for (int i = 0; i < paymentTransactions.length; i++) {
            final Transaction transaction = paymentTransactions[i];
            // Only payments with the medical aid subtype count; patient payments and other
            // transaction types are ignored.
            if (transaction.getType() == Transaction.TYPE_PAYMENT
                    && transaction.getSubType() == Transaction.PAYMENT_MEDICAL_AID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adjust med aid liability for this billItem. This will write a transaction
     * moving the difference to the med aid and the reverse to the patient.
     * @param connection
     * @param item
     * @param newMedicalAidAmount
     */
    public void manuallyAdjustOnclaimAmount(final Connection connection, final BillItem item, final Double newMedicalAidAmount) {
        // Difference between the wanted and the current outstanding medical aid amount, e.g.
        // wanting 300 with 500 outstanding gives -200. A null new amount fails when unboxed.
        final double adjMaAmount = newMedicalAidAmount - item.getTotals(connection).medicalAidOutstanding;
        // add an adjusting transaction between med aid and patient
        Transaction transaction = new Transaction(item.getBill().getAccount());
        // This type 3 / subtype 2 pair matches the one passed to getAllocationTotalsForItem in
        // adjustMedicalAidContribution.
        transaction.setType(3);
        transaction.setSubType(2);
        // No money moves: the medical aid and patient legs cancel, e.g. -200 on the medical aid
        // and +200 on the patient, so the item's balance is unchanged.
        transaction.setAmount(0D);
        transaction.setMedicalAidAmount(adjMaAmount);
        transaction.setPatientAmount(-adjMaAmount);
        transaction.setNotes("Manualy adjusted by user: "
                + User.getCurrentUser().getDisplayName());
        // The allocation below reads its amounts back from this transaction, so it records the
        // same zero amount and the same split.
        transaction.write(connection);
        // allocate to billitem
        transaction.allocateToBillItem(connection, item,
                transaction.getAmount(), 
                null,
                transaction.getMedicalAidAmount(),
                transaction.getPatientAmount(),
                Allocation.AllocationRefType.TYPE_MANUAL,
                newMedicalAidAmount);
    }

    
    // FUNCTIONS (RESERVED) - Adjusting the allocation liability
    // =========================================================
    /**
     * Change the liability allocated to the medical aid for this bill item.
     * Any excess liability shifted to the other participant is subtracted
     * from the amount of liability shifted from the medical aid- this is
     * in order to maintain the balance of the billitem.
     * 
     * @param amount ..the new amount of liability on the medical aid
     * @param refType ..the type of adjustment to register
     * @param refId ..the id of the entity generating this change
     * @param userId ..the user on whose account the change will be written
     */
    public void adjustMedicalAidContribution(final Connection connection, final BillItem item, final double amount,
            final Allocation.AllocationRefType refType, final Long refId, final long userId) {
        // controller for temporary allocation adjustments
        final AllocationController controller =
                new AllocationController();
        
        // find difference in adjustment amount and apply it to the gross
        // allocated diff, i.e. anything done by earlier adjustments as well
        // as the net adjustments performed by add. adjustments
        final double adjustment = amount - 
                // gross allocated diff
                (Allocation.getBillitemAllocation(connection, item).getMedicalAidAmount() + 
                    // net adjustments
                    controller.shiftLiablility(connection, item,
                        -controller.getAllocationTotalsForItem(connection, item, 3,
                        2).medicalAidOutstanding, null,
                        refType, refId, userId));
        
        // write allocation adjustment
        controller.writeAllocationAdjustment(connection, null, Allocation.getBillitemAllocation(connection, item), adjustment, refType, refId, userId);
    }

    // INNER CLASSES
    // =============
    public static enum Direction {
        Medical_Aid, Patient;
    }
}
