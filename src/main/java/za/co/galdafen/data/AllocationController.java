package za.co.galdafen.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.practice.User;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/**
 * Allocate Transactions to bill items.
 */
public final class AllocationController {
    // FUNCTIONS (MAIN) - Allocating a transaction to a billitem
    // ===========================================================
    /**
     * Allocate a transaction to a billitem
     * @param connection
     * @param transaction
     * @param item
     * @param amount
     * @param medicalAidAmount
     * @param patientAmount
     * @param vat
     * @param type
     */
    public void allocateTransaction(final Connection connection,
            final Transaction transaction, final BillItem item,
            final double amount, final double medicalAidAmount,
            final double patientAmount,
            final Double vat,
            final Allocation.AllocationRefType type) {
        // A null target means no target adjustment runs; only the credit shift may apply.
        allocateTransaction(connection, transaction, item, amount,
                medicalAidAmount, patientAmount, vat,
                type, null);
    }

    /**
     * Allocate a transaction to a billitem.
     * @param connection
     * @param transaction
     * @param item
     * @param amount
     * @param medicalAidAmount
     * @param patientAmount
     * @param vat 
     * @param type the reference type of the allocation
     * @param targetAmount the new total med aid liability for the item
     */
    public void allocateTransaction(final Connection connection,
            final Transaction transaction, final BillItem item,
            final double amount, final double medicalAidAmount,
            final double patientAmount,
            final Double vat,
            final Allocation.AllocationRefType type, final Double targetAmount) {
        // The check runs only with assertions enabled. Otherwise a split that does not add up to
        // amount is written as given.
        assert Math.abs(amount - (medicalAidAmount + patientAmount)) < 0.001;
        // writeAllocation runs first as an argument. The new allocation therefore already counts
        // in the totals that adjustMedicalAidAmount reads, and its ID becomes the source of any
        // adjustment.
        adjustAllocation(connection, transaction, item, medicalAidAmount, patientAmount,
            writeAllocation(connection, transaction, item, amount, vat, medicalAidAmount, patientAmount, type), targetAmount);
    }


    // FUNCTIONS (RESERVED) - Adjusting the allocation liability
    // =========================================================
    
    /**
     * 
     * @param connection
     * @param transaction
     * @param item
     * @param medicalAidAmount
     * @param patientAmount
     * @param allocationId
     * @param targetAmount
     */
    private void adjustAllocation(final Connection connection,
            final Transaction transaction, final BillItem item,
            final double medicalAidAmount,
            final double patientAmount,
            final Long allocationId, final Double targetAmount) {
        // Adjustments from a new allocation always use TYPE_ADJUSTMENT with no reference ID.
        // Whether the credit shift applies depends only on the transaction.
        adjustMedicalAidAmount(connection, item, medicalAidAmount, patientAmount,
                allocationId, Allocation.AllocationRefType.TYPE_ADJUSTMENT, null, targetAmount,
                transaction.isCredit());
    }


    /**
     * Adjust the medical aid amount of the item's allocations, shifting
     * liability between medical aid and patient where needed, on behalf of
     * the current user.
     * @param connection
     * @param item
     * @param medicalAidAmount
     * @param patientAmount
     * @param srcId ..the allocation id generating this change
     * @param type
     * @param refId
     * @param targetAmount
     * @param isCredit
     */
    protected void adjustMedicalAidAmount(
            final Connection connection, 
            final BillItem item, 
            final double medicalAidAmount, final double patientAmount,
            final Long srcId,
            final Allocation.AllocationRefType type,
            final Long refId,
            final Double targetAmount,
            final boolean isCredit) {
        // The change is recorded against the current user's ID.
        adjustMedicalAidAmount(connection, item, medicalAidAmount, patientAmount,
                srcId, targetAmount, isCredit,
                type, refId, User.getCurrentUser().getId());
    }

    /**
     * 
     * @param connection
     * @param item
     * @param medicalAidAmount
     * @param patientAmount
     * @param srcId
     * @param targetAmount
     * @param isCredit
     * @param type
     * @param refId
     * @param userId ..the user on whose account the change will be written
     */
    protected void adjustMedicalAidAmount(
            final Connection connection, 
            final BillItem item, 
            final double medicalAidAmount, final double patientAmount,
            final Long srcId, final Double targetAmount,
            final boolean isCredit,
            final Allocation.AllocationRefType type,
            final Long refId,
            final Long userId) {
        
        // These totals are taken before any shift is written.
        final BillItem.BillItemTotals totals = 
                item.getTotals(connection);
        // Despite its name, this sums what shiftLiablility could not place on existing
        // allocations. The total is written against the item's own allocation at the end.
        double shiftedAmount = 0D;
        // Calculate liability shift - will this shift liability from the
        // medical aid to the patient or vice versa?
        double liabilityShift = 0;
        // credit transactions only
        if (isCredit) {
            // For example, medicalAidAmount -100 with patientOutstanding 30 gives -(-100 - min(0,
            // -70)) = 30. With patientOutstanding 150 it gives 100. The shift is the smaller of
            // the two sizes, and positive.
            if (totals.medicalAidOutstanding < -0.001D) {
                if (medicalAidAmount < -0.001D
                        && totals.patientOutstanding > 0.001D) {
                    // shift from med aid to patient
                    liabilityShift = -(medicalAidAmount - Math.min(0D, medicalAidAmount
                       + totals.patientOutstanding));
                }
            } else if (totals.patientOutstanding < -0.001D) {
                if (patientAmount < -0.001D
                     && totals.medicalAidOutstanding > 0.001D) {
                    // shift from patient to med aid
                    liabilityShift = patientAmount - Math.min(0D, patientAmount
                       + totals.medicalAidOutstanding);
                }
            }
            if (Math.abs(liabilityShift) > 0.001D) {
                shiftedAmount += shiftLiablility(connection, item,
                                liabilityShift,
                                srcId, type, refId, userId);
            }
        }
        
        if (targetAmount != null) {
            // Totals are read again so the target is measured after the credit shift. The unplaced
            // remainder is added because it is only written at the end. For example, target 500,
            // outstanding 450 and remainder 20 give a shift of 30.
            final BillItem.BillItemTotals newTotals =
                    item.getTotals(connection);
            shiftedAmount += shiftLiablility(connection, item,
                    // new amount of med aid changes denotes a negative shift
                    targetAmount - 
                        (newTotals.medicalAidOutstanding
                        // any shifted amount will be applied
                        + shiftedAmount),
                    srcId, type, refId, userId);
        }
        // register generated shift
        if (Math.abs(shiftedAmount) > 0.001D) {
            // One adjustment covers the whole remainder and is written to the allocation returned
            // by getBillitemAllocation.
            writeAllocationAdjustment(connection, srcId, Allocation.getBillitemAllocation(connection, item),
                    shiftedAmount, type, refId, userId);
        }
    }
    
    
    /**
     * Shift liability between medical aid and patient across the item's
     * medical aid expenditure allocations.
     * 
     * @param connection
     * @param item
     * @param amount - amount to adjust liability by
     * @return the part of the amount that could not be shifted
     */
    protected double shiftLiablility(final Connection connection, 
            final BillItem item, final double amount,
            final Long srcId,
            final Allocation.AllocationRefType type, final Long refId, final Long userId) {
        // The sign decides which allocations can take the shift: only those whose medical aid
        // amount has the opposite sign.
        final double sign = Math.signum(amount);
        final double absAmount = Math.abs(amount);
        double remaining = 0;
        if (Math.abs(absAmount) > 0.001D) {
            // Only allocations of category 3 and subcategory 2 take part, in the order the query
            // returns them.
            final Allocation[] allocationsForItem =
                    getAllocationsForItem(connection, item,
                    3, 2);
            double unshifted = absAmount;
            // process amount needing adjustment
            for (int i = 0; i < allocationsForItem.length
                    && (unshifted > 0.001D); i++) {
                final Allocation allocation = allocationsForItem[i];
                // only allocations whose med aid amount has the opposite sign
                // of the shift can absorb it; shift as much of it as possible
                if ((sign * allocation.getMedicalAidAmount()) < -0.001D) {
                    // No allocation's medical aid amount is moved past zero. For example, a shift
                    // of 50 against a medical aid amount of -30 moves 30, leaving it at 0, and 20
                    // goes on to the next allocation.
                    final double moved = Math.min(unshifted,
                            -(sign * allocation.getMedicalAidAmount()));
                    unshifted -= moved;
                    // write allocation adjustment
                    writeAllocationAdjustment(connection, srcId, allocation, sign * moved, type,
                            refId, userId);
                }
            }
            // The remainder keeps the sign of amount. It is 0 when amount is within 0.001 of zero
            // or is fully placed.
            remaining = sign * unshifted;
        }
        return remaining;
    }
    
    // FUNCTIONS (UTIL) - Reading/ Writing to DB
    // =========================================
    /**
     * Get an array of allocations for a billitem that are allocated to
     * the given category and subcategory
     * @param connection
     * @param item
     * @param category
     * @param subCategory
     * @throws CacheException
     */
    protected Allocation[] getAllocationsForItem(final Connection connection,
            final BillItem item,
            final Integer category, final Integer subCategory) throws CacheException {
        try {
            final PreparedStatement stmt =
                    connection.prepareStatement(Strings.getString("AllocationController.GetAllocationsForItem"));
            // The four values must follow the placeholder order of the named query. A null
            // category or subcategory throws NullPointerException on unboxing.
            stmt.setInt(1, category);
            stmt.setInt(2, subCategory);
            stmt.setLong(3, item.getBill().getBillNumber());
            stmt.setInt(4, item.getItemNo());
            final Object[][] values = CacheManager.executePreparedQuery(stmt);
            final Allocation[] allocations =
                    new Allocation[values.length];
            for (int i = 0; i < allocations.length; i++) {
                allocations[i] =
                        new Allocation();
                allocations[i].readFromArray(values[i]);
            }
            return allocations;
        } catch (SQLException ex) {
            throw new CacheException(ex);
        }
    }
    
    protected BillItem.BillItemTotals getAllocationTotalsForItem(final Connection connection,
            final BillItem billItem,
            final Integer category, final Integer subCategory) throws CacheException {
        try {
            final PreparedStatement stmt =
                    connection.prepareStatement(Strings.getString("AllocationController.GetAllocationTotalsForItem"));
            stmt.setInt(1, category);
            stmt.setInt(2, subCategory);
            stmt.setLong(3, billItem.getBill().getBillNumber());
            stmt.setInt(4, billItem.getItemNo());
            final Object[][] values = CacheManager.executePreparedQuery(stmt);
            final BillItem.BillItemTotals totals = new BillItem.BillItemTotals();
            // This assumes the query always returns one row, with balance, medical aid and patient
            // outstanding in that column order. An empty result throws
            // ArrayIndexOutOfBoundsException.
            totals.balanceOutstanding = Utils.toNonNullValue(SQLUtils.fieldToDouble(values[0][0]));
            totals.medicalAidOutstanding = Utils.toNonNullValue(SQLUtils.fieldToDouble(values[0][1]));
            totals.patientOutstanding = Utils.toNonNullValue(SQLUtils.fieldToDouble(values[0][2]));
            return totals;
        } catch (SQLException ex) {
            throw new CacheException(ex);
        }
    }
    
    /**
     * When de-allocating an allocation, mark it as cancelled and create an
     * allocation with the opposite amounts to reduce the amount outstanding
     * to zero.
     * 
     * @param connection
     * @param allocation
     * @param userId
     */
    public void deAllocate(final Connection connection,
            final Allocation allocation, final long userId) {

        // The bill is read before the original is marked cancelled.
        final Bill bill = allocation.getBill(connection);

        // mark original allocation as cancelled
        CacheManager.executeCommand(connection, Strings.formatString("Allocation.SetCancelled", 
                        SQLUtils.valueToParam(allocation.getAllocationId())));

        // add an opposing allocation to reduce all amounts to zero
        final long newAllocationId = SQLUtils.fieldToLong(
                CacheManager.executeCommand(connection, Strings.formatString("Allocation.InsertReversal", 
                SQLUtils.valueToParam(allocation.getTransaction(connection).getId()),
                SQLUtils.valueToParam(bill.getBillNumber()),
                SQLUtils.valueToParam(allocation.getItemNo()),
                    SQLUtils.valueToParam(-allocation.getAmount()),
                    // the allocation may have no VAT
                    allocation.getVat() == null ? null : SQLUtils.valueToParam(-allocation.getVat()),
                    SQLUtils.valueToParam(-allocation.getMedicalAidAmount()),
                    SQLUtils.valueToParam(-allocation.getPatientAmount()),
                SQLUtils.valueToParam(userId),
                SQLUtils.valueToParam(true))));

        // Only the reversal is audited, as an insert from zero; marking the original cancelled
        // writes no audit entry here.
        final AllocationAudit audit =
                new AllocationAudit();
        audit.setAction(AllocationAudit.Action.INSERT);
        audit.setAllocationId(newAllocationId);
        audit.setSrcid(null);
        audit.setAmount(-allocation.getAmount());
        audit.setMaAmount(-allocation.getMedicalAidAmount());
        audit.setPlAmount(-allocation.getPatientAmount());
        audit.setOldAmount(0D);
        audit.setOldMaAmount(0D);
        audit.setOldPlAmount(0D);
        audit.setNewAmount(-allocation.getAmount());
        audit.setNewMaAmount(-allocation.getMedicalAidAmount());
        audit.setNewPlAmount(-allocation.getPatientAmount());
        audit.setRefType(Allocation.AllocationRefType.TYPE_TRANSACTION);
        audit.setRefId(null);
        audit.setUserid(userId);
        audit.write(connection);
    }
    

    /**
     * Undo the allocation adjustments registered for the given reference
     * @param connection
     * @param refType
     * @param refId
     * @param userId
     */
    public void undoAdjustmentsForRefType(final Connection connection, final Allocation.AllocationRefType refType, final long refId, final long userId) {
        undoAllocationAdjustmentsForType(connection, refType, refId, userId);
    }
    
    private void undoAllocationAdjustmentsForType(final Connection connection, final Allocation.AllocationRefType refType,
            final long refId, final long userId) {
        // get adjusted amounts per allocation for the given refType/ refId
        final Object[][] adjustments =
                CacheManager.executeQuery(connection, Strings.formatString("Allocation.GetAdjustmentsForType", 
                    SQLUtils.valueToParam(refId),
                    SQLUtils.valueToParam(refType.ordinal())));
        // A null or empty result leaves nothing to undo.
        if (adjustments != null && adjustments.length > 0) {
            for (int i = 0; i < adjustments.length; i++) {
                final long allocationId =
                        SQLUtils.fieldToLong(adjustments[i][0]);
                // The recorded amount is negated so that writing it moves the liability back.
                final double amount =
                        -SQLUtils.fieldToDouble(adjustments[i][1]);
                // Unlike elsewhere, only an exact zero is skipped here, with no 0.001 tolerance.
                if (Math.abs(amount) > 0D) {
                    // write an allocation adjustment to undo this change
                    final Allocation allocation =
                        getAllocation(connection, allocationId);
                    // The undo carries no source ID but keeps the reference type and ID.
                    writeAllocationAdjustment(connection, null, allocation, amount, refType,
                        refId, userId);
                }
            }
        }
    }
        
    /**
     * Moves amount from patient to medical aid on both the source transaction and the allocation,
     * leaving the allocation total unchanged; a negative amount moves it the other way. For
     * example, medical aid 100 and patient 50 with amount -30 become 70 and 80.
     */
    protected void writeAllocationAdjustment(final Connection connection, final Long srcId,
            final Allocation allocation, final double amount,
            final Allocation.AllocationRefType type, final Long refId, final Long userId) {
        // adjust transaction that was source of allocation
        final Transaction transaction =
                allocation.getTransaction(connection);
        transaction.setMedicalAidAmount(Utils.roundDecimalValue(transaction.getMedicalAidAmount() + amount));
        transaction.setPatientAmount(Utils.roundDecimalValue(transaction.getPatientAmount() - amount));
        // The transaction is written before the allocation, so if the allocation update fails, the
        // transaction change has already gone to the connection.
        transaction.write(connection);
        // adjust allocation amount
        final double oldMaAmount =
                allocation.getMedicalAidAmount();
        final double oldPlAmount =
                allocation.getPatientAmount();
                
        final double newMaAmount = Utils.roundDecimalValue(allocation.getMedicalAidAmount() + amount);
        final double newPlAmount = Utils.roundDecimalValue(allocation.getPatientAmount() - amount);
        
        // update amounts: add to med aid, subtract from patient
        allocation.setMedicalAidAmount
            (newMaAmount);
        allocation.setPatientAmount
            (newPlAmount);
        allocation.updateAmounts
            (connection, allocation.getMedicalAidAmount(),
            allocation.getPatientAmount());
        
        // audit this
        final AllocationAudit audit =
                new AllocationAudit();
        audit.setAction(AllocationAudit.Action.UPDATE);
        audit.setAllocationId(allocation.getAllocationId());
        audit.setSrcid(srcId);
        // The audit amount is 0 because the total does not change; only the split moves.
        audit.setAmount(0D);
        audit.setMaAmount(amount);
        audit.setPlAmount(-amount);
        audit.setOldAmount
            (allocation.getAmount());
        audit.setOldMaAmount(oldMaAmount);
        audit.setOldPlAmount(oldPlAmount);
        audit.setNewAmount(allocation.getAmount());
        audit.setNewMaAmount(newMaAmount);
        audit.setNewPlAmount(newPlAmount);
        audit.setRefType(type);
        audit.setRefId(refId);
        audit.setUserid(userId);
        audit.write(connection);
    }

    /**
     * The item's debit ID is stored as the bill reference, and vat may be null. The row and its
     * audit both record the current user.
     */
    protected long writeAllocation
        (final Connection connection, final Transaction transaction, final DebitItem item,
            final double amount, final Double vat,
            final double medicalAidAmount, final double patientAmount, 
            final Allocation.AllocationRefType type) throws CacheException {
        // create allocation and return the ID
        final long allocationId =
                SQLUtils.fieldToLong(
                CacheManager.executeCommand(connection, Strings.formatString("Transaction.AllocateToBillItem",
                SQLUtils.valueToParam(transaction.id),
                SQLUtils.valueToParam(item.getDebit().getId()),
                SQLUtils.valueToParam(item.getItemNo()),
                SQLUtils.valueToParam(amount),
                SQLUtils.valueToParam(vat),
                SQLUtils.valueToParam(medicalAidAmount),
                SQLUtils.valueToParam(patientAmount),
                // record who alloted the money
                SQLUtils.valueToParam(User.getCurrentUser().getUserId()))
                ));
        // audit the new allocation
        final AllocationAudit audit =
                new AllocationAudit();
        audit.setAction(AllocationAudit.Action.INSERT);
        audit.setAllocationId(allocationId);
        audit.setSrcid(null);
        audit.setAmount(amount);
        audit.setMaAmount(medicalAidAmount);
        audit.setPlAmount(patientAmount);
        audit.setOldAmount(0D);
        audit.setOldMaAmount(0D);
        audit.setOldPlAmount(0D);
        audit.setNewAmount(amount);
        audit.setNewMaAmount(medicalAidAmount);
        audit.setNewPlAmount(patientAmount);
        audit.setRefType(type);
        audit.setRefId(null);
        audit.setUserid(User.getCurrentUser().getUserId());
        audit.write(connection);
        
        return allocationId;
    }

    /**
     * Get the allocation from the DB, by ID. Returns null if nothing is found.
     * @param connection
     * @param allocationId
     * @throws CacheException
     */
    public Allocation getAllocation(final Connection connection, final long allocationId) {
        // Only the first row is used if the query returns more than one.
        try {
            final PreparedStatement stmt =
                    connection.prepareStatement(Strings.getString("Allocation.GetAllocation"));
            stmt.setLong(1, allocationId);
            final Object[][] arr =
                    CacheManager.executePreparedQuery(stmt);
            Allocation allocation = null;
            if (arr.length > 0) {
                allocation = new Allocation();
                allocation.readFromArray(arr[0]);
            }
            return allocation;
        } catch (SQLException ex) {
            throw new CacheException(ex);
        }
    }
}
