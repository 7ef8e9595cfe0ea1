package za.co.galdafen.claims.ui;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.Claim;
import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.LiabilityAdjuster;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Automatically allocates medical aid contributions from a claim response.
 */
public class ClaimAutoAllocate {
	/**
	 * does the auto-allocation
	 * @param claim is the claim the response belongs to
	 * @param billedItems are the billed items of the claim
	 * @param details are the claim response details
	 */
	public static void autoAllocate(MedicalAidClaim claim, List<BillItem> billedItems, ClaimResponseDetails details) {
		// Each missing precondition shows an error and returns without writing anything.
		if (claim == null) {
			Application.showError("Missing Claim on a Confirmed Claim Response");
			return;
		}

		if (details == null) {
			Application.showError("Claim Response Details are empty");
			return;
		}

		if (claim.getAccount() == null) {
			Application.showError("Missing Account on a Confirmed Claim Response");
			return;
		}

		if (claim.getBill() == null) {
			Application.showError("Missing Bill on a Confirmed Claim Response");
			return;
		}

		boolean ok = false;

		// First pass: if no line differs from its response by more than 0.001, only the processed
		// flag is set.
		for (BillItem billItem : billedItems) {
			if (billItem == null)
				continue;

			ClaimResponseDetails.LineItemDetails itemDetail = details.getLineItemDetails(billItem.getItemNo());
			if (itemDetail == null)
				continue;

			double lineContrib = Utils.toNonNullValue(itemDetail.getPayToProvider());
			// This read uses the shared cache connection, not the transaction opened later.
			double diff = lineContrib - getCurrentMedicalAidContribution(CacheManager.getConnection(), billItem.getBill(), billItem);
			if (Math.abs(diff) > .001) {
				ok = true;
				break;
			}
		}

		// if everything is ok, we simply mark the response as processed and
		// exit
		if (!ok) {
			updateProcessedFlag(details);
			return;
		}

		Connection connection = null;
		try {
			connection = CacheManager.createConnection();
			connection.setAutoCommit(false);

			double addAmount = 0;
			double totalReduction = 0;
			LiabilityAdjuster adjuster = new LiabilityAdjuster();

			// Second pass: totals up how far contributions must move; each line is compared within
			// a 0.001 tolerance.
			for (BillItem billItem : billedItems) {
				// no more automatic contributions for payments received from
				// medaid
				if (adjuster.medicalAidPaymentsExist(connection, billItem))
					continue;
				double totalMedicalAidPayments = billItem.getMedicalAidPaymentTotal();
				// A payment total of exactly zero skips the line; NaN does not.
				if (totalMedicalAidPayments == 0 && !Double.isNaN(totalMedicalAidPayments))
					continue;

				// As in the first pass, a missing response line is skipped.
				ClaimResponseDetails.LineItemDetails itemDetail = details.getLineItemDetails(billItem.getItemNo());
				if (itemDetail == null)
					continue;
				double currentContrib = getCurrentMedicalAidContribution(connection, billItem.getBill(), billItem);
				double diff = currentContrib - Utils.toNonNullValue(itemDetail.getPayToProvider());
				double afterOffloadDeduction = currentContrib - billItem.getAmount();
				// A null pay-to-provider counts as zero, as on the line above.
				double paytopractice = Utils.toNonNullValue(itemDetail.getPayToProvider());

				boolean contribToHigh = (diff > .001);
				boolean contribToLow = (diff < -.001);

				if (contribToHigh) {
					addAmount += diff;
					totalReduction += (0 - diff);
				}
				else if (contribToLow) {
					// Nothing can be moved when the contribution already equals the billed amount.
					if (afterOffloadDeduction == 0) {
						continue;
					}

					// we only want to adjust the contribution to less than or
					// equal to the amount paid to practice (nothing else!)
					double amount = Math.min(afterOffloadDeduction, diff);

					// Example: billed 100, current 80, paid 60 gives afterOffloadDeduction -20,
					// amount -20 + 40 = 20.
					if (billItem.getAmount() > paytopractice)
						amount = afterOffloadDeduction + (billItem.getAmount() - paytopractice);
					else if (paytopractice > billItem.getAmount())
						amount = afterOffloadDeduction;

					addAmount += amount;
					totalReduction += (0 - amount);
				}
			}

			// now redistribute the additional contribution
			if (totalReduction != 0 && addAmount != 0) {
				for (BillItem billItem : billedItems) {
					if (billItem == null)
						continue;
					if (adjuster.medicalAidPaymentsExist(connection, billItem))
						continue;

					ClaimResponseDetails.LineItemDetails itemDetail = details.getLineItemDetails(billItem.getItemNo());
					if (itemDetail == null || itemDetail.getPayToProvider() == null)
						continue;
					// Each remaining line is set to its pay-to-provider amount, capped at the billed amount.
					adjustOnclaimAMount(connection, billItem, itemDetail.getPayToProvider(), claim);
				}
			}

			// all is ok - mark the response as processed so we dont see it again
			details.updateProcessed(connection);

			connection.commit();
		}
		catch (Exception exception) {
			// Something went wrong, rollback the transaction.
			if (connection != null)
				try {
					connection.rollback();
				} catch (SQLException exception2) {
					LogUtils.logException(exception2);
				}

			Application.showException(exception);
			return;
		}
		finally {
			if (connection != null)
				try {
					connection.close();
					connection = null;
				}
				catch (SQLException exception) {
					LogUtils.logException(exception);
				}
		}
	}

	/**
	 * sets the claim response as processed so that it quietly is in the background and no longer nagging the end users
	 * @param details is the claim response details object
	 */
	private static void updateProcessedFlag(ClaimResponseDetails details) {
		Connection connection = null;
		try {
			connection = CacheManager.createConnection();
			connection.setAutoCommit(false);

			// mark the response as processed so we dont see it again
			details.updateProcessed(connection);

			connection.commit();
		}
		catch (Exception exception) {
			// Something went wrong, rollback the transaction.
			if (connection != null)
				try {
					connection.rollback();
				} catch (SQLException exception2) {
					LogUtils.logException(exception2);
				}

			Application.showException(exception);
			return;
		}
		finally {
			if (connection != null)
				try {
					connection.close();
					connection = null;
				}
				catch (SQLException exception) {
					LogUtils.logException(exception);
				}
		}
	}

	/**
	 * adjusts the medical aid contribution of a bill item to the given amount, capped at the billed amount; also used
	 * outside this class
	 */
	public static void adjustOnclaimAMount(Connection connection, BillItem billItem, Double newMedicalAidContribution, Claim claim) throws Exception {
		double amount = billItem.getAmount();
		// Caps the contribution at the billed amount; e.g. 120 on a 100 item becomes 100. A null
		// value throws on unboxing.
		newMedicalAidContribution = (newMedicalAidContribution > amount) ? amount : newMedicalAidContribution;

		LiabilityAdjuster adjuster = new LiabilityAdjuster();
		// -1L is passed as the final argument.
		adjuster.adjustMedicalAidContribution(connection, billItem, newMedicalAidContribution, Allocation.AllocationRefType.TYPE_CLAIM, claim.getNumber(), -1L);
	}

	/**
	 * gets the medical aid contribution of a bill item including its related transactions, never less than zero
	 * @param connection is the db connection to read from
	 * @param bill is the bill of the item
	 * @param billitem is the bill item
	 * @return the current contribution
	 */
	private static double getCurrentMedicalAidContribution(Connection connection, Bill bill, BillItem billitem) {
		double currentContribution = billitem.getMedicalAidContribution();

		// Related transactions are only added when the item has a positive contribution.
		if (currentContribution > 0) {

			Transaction[] transactions = Transaction.getTransactionsOfTypeForBillitem(connection, bill, billitem, 1, 3);
			for (Transaction transaction : transactions) {
				if (transaction != null) {
					currentContribution += transaction.getAmount();
				}
			}
		}

		// The result is clamped at zero, so it is never negative.
		return Math.max(0, currentContribution);
	}

	/**
	 * @param details are the claim response details
	 * @param billedItems are the billed items of the claim
	 * @return true if every item has a response line paying no more than its billed amount
	 */
	public static boolean canAutoAllocate(ClaimResponseDetails details, List<BillItem> billedItems) {
		boolean canAutoAllocate = true;

		// A count mismatch between items and response lines always refuses auto-allocation.
		if (billedItems.size() == details.getLineItemCount()) {

			for (BillItem billItem : billedItems) {
				if (billItem == null)
					continue;

				ClaimResponseDetails.LineItemDetails itemDetail = details.getLineItemDetails(billItem.getItemNo());
				// Any billed item without a response line refuses auto-allocation at once.
				if (itemDetail == null)
					return false;

				// A NaN billed amount counts as zero, so any positive payment on it refuses
				// auto-allocation.
				if (Utils.toNonNullValue(itemDetail.getPayToProvider()) > (Double.isNaN(billItem.getAmount()) ? 0 : billItem.getAmount())) {
					canAutoAllocate = false;
					break;
				}
			}
		}
		else {
			canAutoAllocate = false; // only if all is ok will we auto allocate.
		}
		return canAutoAllocate;
	}
}
