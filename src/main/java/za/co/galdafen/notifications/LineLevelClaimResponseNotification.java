/*
 * Handles claim responses that carry per-line details, decoding parameters in the version 12
 * layout. It reuses the parent's validation in canAllocateResponse() and the parent's report
 * display. Processing follows the parent's sequence: update the claim, validate, allocate, then
 * commit the processed flag and read state together. There are three differences. The claim is
 * updated only when its account is present. Failures during update or allocation are logged but
 * not shown. Allocation is always done line by line.
 */
package za.co.galdafen.notifications;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.claims.ui.AllocateNotificationStep;
import za.co.galdafen.claims.ui.ClaimAutoAllocate;
import za.co.galdafen.claims.ui.MedicalAidClaimSender;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class LineLevelClaimResponseNotification extends ClaimResponseNotification {

	@Override
	protected void setParms(byte[] parms) {
		if (parms == null)
			return;
		this.parms = parms;

		ByteArrayInputStream in = new ByteArrayInputStream(parms);

		try {
			responseDetails.readFromStream((short) 12,in);
		} catch (IOException e1) {
			LogUtils.logException(e1);
		}
	}

	@Override
	public boolean action() {
		Connection connection = null;
		if (!read){
			try {
				MedicalAidClaim claim = (MedicalAidClaim) responseDetails.getClaim();
				// The claim is updated from the response only when it has an account; otherwise it
				// is left unchanged before validation.
				if (claim != null && claim.getAccount() != null)
					claim.updateFromResponseDetails(responseDetails);

				if (canAllocateResponse())
					allocateResponse(this);

			} catch (Exception e) {
				LogUtils.logException(e);
			}
			// read is false when a manual allocation step was opened, so nothing is committed
			// until that step completes.
			if (read){
				try {
					connection = CacheManager.createConnection();
					connection.setAutoCommit(false);
					responseDetails.updateProcessed(connection);
					setRead(true);
					write(connection);
					connection.commit();
				} catch (Exception e) {
					try {
						if (connection != null) connection.rollback();
					} catch (SQLException e1) {
						LogUtils.logException(e1);
					}
					Application.showException(e);
					return false;
				} finally {
					try {
						if (connection != null) {
							connection.close();
							connection = null;
						}
					} catch (SQLException e) {
						LogUtils.logException(e);
					}
				}
				showResponse();
			}
			return read;
		}
		else
		{
			showResponse();
		}
		return read;
	}

	/**
	 * Private, so action() here calls this version rather than the parent's. A count mismatch
	 * between claimable items and response lines rules out auto-allocation immediately. Each item
	 * must then have matching details and a provider payment no greater than its amount, with NaN
	 * counted as 0. A rejection is always recorded through the claim sender.
	 */
	private void allocateResponse(LineLevelClaimResponseNotification notification) {
		if (responseDetails == null)
			return;

		int status = responseDetails.getStatus();
		MedicalAidClaim claim = (MedicalAidClaim) responseDetails.getClaim();
		List<BillItem> billItems = claim.getBill().getClaimableItems();

		if (status == 3 || status == -1) {
			boolean allocationAllowed = true;
			if (billItems.size() == responseDetails.getLineItemCount()) {
				for(BillItem billItem: billItems){
					if (billItem == null)
						continue;
					ClaimResponseDetails.LineItemDetails itemDetails = responseDetails.getLineItemDetails(billItem.getItemNo());
					if (itemDetails == null) {
						allocationAllowed = false;
						break;
					}
					double itemAmount = Double.isNaN(billItem.getAmount()) ? 0f : billItem.getAmount();
					double toPay = Utils.toNonNullValue(itemDetails.getPayToProvider());
					if (toPay > itemAmount) {
						allocationAllowed = false;
						break;
					}
				}
			} else {
				allocationAllowed = false;
			}

			if (status == -1) {
				MedicalAidClaimSender.rejectedClaim(claim, billItems, responseDetails);
				read = true;
			} else {
				if (allocationAllowed) {
					ClaimAutoAllocate.autoAllocate(claim, billItems, responseDetails);
					read = true;
				} else {
					AllocateNotificationStep allocationStep = new AllocateNotificationStep(
							new SimpleTask("Allocate"), "Allocate Response",
							GaldaFen.getMainFrame().getUiStep(), responseDetails,
							notification);
					GaldaFen.getMainFrame().setUiStep(allocationStep);
				}
			}
		} else {
			// Statuses other than confirmation and rejection need no allocation, so they are
			// simply marked read.
			read = true;
		}
	}
	
	@Override
	public boolean canDelete() {
		return read || hasMissingClaimOrBill();
	}
	
}
