/*
 * Wraps an allocation for display and can add amounts from related adjustments. With roll-up on, a
 * bill or debit-note allocation reports its own patient and medical-aid amounts plus those of
 * every on-claim-changed adjustment allocation on the same bill that has the same item number.
 * setRollUp computes these totals once, so they reflect the bill's transactions at the moment of
 * that call.
 */
package za.co.galdafen.account.ui;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;

public class WrappedAllocation {
	private Allocation allocation;

	private boolean rollUp;

	private double rolledPatAmount;

	private double rolledMedAidAmount;

	/**
	 * @return the allocation
	 */
	public Allocation getAllocation() {
		return allocation;
	}

	/**
	 * @param allocation
	 *            the allocation to set
	 */
	public void setAllocation(Allocation allocation) {
		this.allocation = allocation;
	}

	/**
	 * @return the patientAmount
	 */
	public double getPatientAmount() {
		// A missing allocation reads as zero.
		if (allocation == null) {
			return 0.0D;
		}
		if (rollUp) {
			return getRollUpPatientAmount();
		}
		return allocation.getPatientAmount();
	}

	private double getRollUpPatientAmount() {
		if (allocation == null) {
			return 0.0D;
		}
		Transaction transaction = allocation.getTransaction();
		// Other types and subtypes, including the debit note without VAT, return the allocation's
		// own amount.
		if (transaction.getType() == Transaction.TYPE_BILL
				&& (transaction.getSubType() == Transaction.BILL || transaction
						.getSubType() == Transaction.BILL_DEBIT_NOTE)) {
			return allocation.getPatientAmount() + rolledPatAmount;
		}

		return allocation.getPatientAmount();
	}

	/**
	 * @return the medicalAidAmount
	 */
	public double getMedAidAmount() {
		if (allocation == null) {
			return 0.0D;
		}
		if (rollUp) {
			return getRollUpMedAidAmount();
		}
		return allocation.getMedicalAidAmount();
	}

	private double getRollUpMedAidAmount() {
		if (allocation == null) {
			return 0.0D;
		}
		Transaction transaction = allocation.getTransaction();
		if (transaction.getType() == Transaction.TYPE_BILL
				&& (transaction.getSubType() == Transaction.BILL || transaction
						.getSubType() == Transaction.BILL_DEBIT_NOTE)) {
			return allocation.getMedicalAidAmount() + rolledMedAidAmount;
		}

		return allocation.getMedicalAidAmount();
	}

	/**
	 * Passing false turns roll-up on and recomputes the totals; passing true turns it off. The
	 * allocation must be set before roll-up is enabled.
	 */
	public void setRollUp(boolean noRollUp) {
		rollUp = !noRollUp;
		if (rollUp) {
			rollUp();
		}
	}

	/**
	 * Example: if two on-claim-changed adjustments on the bill hold allocations for this item with
	 * medical-aid amounts -50 and 20, the rolled medical-aid amount is -30, and a bill allocation
	 * of 300 then reports 270.
	 */
	private void rollUp() {
		rolledMedAidAmount = 0.0D;
		rolledPatAmount = 0.0D;
		Bill bill = allocation.getBill();
		for (Transaction transaction : bill.getTransactions()) {
			if (transaction.getType() != Transaction.TYPE_ADJUSTMENT
					|| transaction.getSubType() != Transaction.ADJUSTMENT_ON_CLAIM_CHANGED) {
				continue;
			}
			for (Allocation tran_alloc : transaction.getAllocations()) {
				if (tran_alloc.itemNo == allocation.itemNo) {
					rolledMedAidAmount += tran_alloc.getMedicalAidAmount();
					rolledPatAmount += tran_alloc.getPatientAmount();
				}
			}
		}
	}
}
