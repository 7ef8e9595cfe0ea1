/*
 * Turns a medical aid claim response into a notification that can be stored, described and acted
 * on. The response details are serialised into the parameter bytes, and a response version above
 * 11 switches the recorded class name to the line level subclass. action() runs a fixed sequence:
 * update the claim, check through canAllocateResponse() that the response may be applied, then
 * allocate. Allocation either applies automatically, records a rejection, or opens a manual
 * allocation step. Only when read ends up true is the processed flag saved together with the
 * notification in one transaction, after which the response report is shown.
 */
package za.co.galdafen.notifications;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.Claim;
import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.claims.ui.AllocateNotificationStep;
import za.co.galdafen.claims.ui.ClaimAutoAllocate;
import za.co.galdafen.claims.ui.ClaimResponseStep;
import za.co.galdafen.claims.ui.MedicalAidClaimSender;
import za.co.galdafen.data.LiabilityAdjuster;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.reporting.claims.ClaimResponseReport;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ClaimResponseNotification extends Notification {

	/**
	 * Starts as an empty details object so that setParms can read into it before any details are
	 * assigned.
	 */
	protected ClaimResponseDetails responseDetails = new ClaimResponseDetails();

	public ClaimResponseNotification() {
		notificationClassName = ClaimResponseNotification.class.getName();
	}

	/**
	 * Replaces the details, picks the notification class name from the response version, and
	 * rebuilds the stored parameter bytes to match.
	 */
	public void setClaimResponseDetails(ClaimResponseDetails responseDetails) {
		this.responseDetails = responseDetails;
		// responses newer than version 11 carry line level details
		if (responseDetails.getVersion() > 11)
			notificationClassName = LineLevelClaimResponseNotification.class.getName();
		
		buildParams();
	}

	/**
	 * Writes the details at their own version and reads the bytes back through setParameters. This
	 * keeps parms and responseDetails in the same format; a write failure is only logged.
	 */
	private void buildParams() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bout);
		try {
			responseDetails.writeToStream(responseDetails.getVersion(), os);
		} catch (IOException e) {
			LogUtils.logException(e);
		}
		setParameters(bout.toByteArray(), responseDetails.getVersion());
	}

	@Override
	public String getDescription() {
		if (description == null || description.length()==0) {
			if (responseDetails == null)
				return "Claim result received";
			// Status -1 is a rejection, 2 is initial and 3 is confirmation; any other status gets
			// no prefix.
			switch (responseDetails.getStatus()) {
			case -1:
				description = "Rejection ";
				break;
			case 2:
				description = "Initial ";
				break;
			case 3:
				description = "Confirmation ";
				break;
			default:
				description = "";
				break;
			}
			description += "Claim result received";
			
			try {
				if (responseDetails.getClaim() != null)
					if (responseDetails.getClaim().getAccount() != null)
						description = description
						+ " for "
						+ responseDetails.getClaim().getAccount().getName()
						+ " ("
						+ responseDetails.getClaim().getAccount().getNumber()
						+ ")";
					else
						description +=" claim is missing account";
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
			try {
				write();
			} catch (IOException e) {
				LogUtils.logException(e);
			}
		}
		return description;
	}

	@Override
	protected void setParms(byte[] parms) {
		if (parms == null)
			return;
		this.parms = parms;

		ByteArrayInputStream in = new ByteArrayInputStream(parms);

		try {
			responseDetails.readFromStream((short) 11, in);
		} catch (IOException e1) {
			LogUtils.logException(e1);
		}
	}

	/**
	 * Same as setParms, but decodes with the version the bytes were written in.
	 */
	private void setParameters(byte[] parms, int version) {
		if (parms == null)
			return;
		this.parms = parms;

		ByteArrayInputStream in = new ByteArrayInputStream(parms);

		try {
			responseDetails.readFromStream((short) version, in);
		} catch (IOException e1) {
			LogUtils.logException(e1);
		}
	}

	@Override
	public boolean action() {
        Connection connection = null;
		if (!read){
			MedicalAidClaim claim = (MedicalAidClaim) responseDetails.getClaim();
			try {
				if (claim != null) 
					claim.updateFromResponseDetails(responseDetails);
				
				if (canAllocateResponse()) 
					allocateResponse(this);
				
			} catch (Exception e) {
				Application.showException(e);
				LogUtils.logException(e);
			}
			// read is set inside canAllocateResponse or allocateResponse. It stays false when a
			// manual allocation step was opened or the checks stopped without marking it.
			if (read){
				try {
					connection = CacheManager.createConnection();
					// The processed flag and the notification's read state are committed together,
					// so a failure rolls back both and returns false.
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
		else{
			// already processed, only show the response
			showResponse();
		}
		return read;
		
	}

	/**
	 * Clears the bill cache before building the report so the preview shows bill data as updated
	 * by the response.
	 */
	protected void showResponse() {
		MedicalAidClaim claim = (MedicalAidClaim) responseDetails.getClaim();
		if (claim!=null){
			Bill.clearCache();                
        	ClaimResponseStep responseStep = ClaimResponseStep.createJasperPreview(new ClaimResponseReport(claim),
            		new SimpleTask("View Response"), 
            		GaldaFen.getMainFrame().getUiStep(), claim);
			GaldaFen.getMainFrame().setUiStep(responseStep);
		}
	}

	/**
	 * Only confirmation (3) and rejection (-1) responses are allocated; any other status is just
	 * marked read. A rejection is always handed to the claim sender, whether or not allocation
	 * would be allowed.
	 */
	protected void allocateResponse(ClaimResponseNotification notification) {
		if (responseDetails == null)
			return;

		int status = responseDetails.getStatus();
		boolean confirmed = status == 3;
		confirmed = (confirmed || status == -1);

		MedicalAidClaim claim = (MedicalAidClaim) responseDetails.getClaim();
		List billItems = claim.getBill().getClaimableItems();

		if (confirmed) {
			boolean allocationAllowed = true;
			boolean lineLevel = responseDetails.getVersion() > 11;
			// Line level responses may auto-allocate only if they have one detail per claimable
			// item and no item is paid more than its amount. For example, items of 100 and 50 with
			// payments of 100 and 60 fail on the second item and open the manual step.
			if (lineLevel) {
				allocationAllowed = (billItems.size() == responseDetails
						.getLineItemCount());
				if (allocationAllowed) {
					for(Object obj:billItems){
						BillItem billItem = (BillItem) obj;
						if (billItem == null)
							continue;
						ClaimResponseDetails.LineItemDetails itemDetails = responseDetails.getLineItemDetails(billItem.getItemNo());
						if (itemDetails == null) {
							allocationAllowed = false;
							break;
						}
						// A NaN item amount counts as 0, so any positive payment on that item
						// blocks auto-allocation.
						double itemAmount = Double.isNaN(billItem.getAmount()) ? 0f : billItem.getAmount();
						double toPay = Utils.toNonNullValue(itemDetails.getPayToProvider());
						if (toPay > itemAmount) {
							allocationAllowed = false;
							break;
						}
					}
				}
			} else {
				// Older responses are accepted only when the bill's total medical aid contribution
				// exactly equals the total benefit. In that case nothing is allocated here; the
				// response is only marked read.
				double contributions = claim.getBill()
						.getTotalMedAidContribution();
				allocationAllowed = (contributions == responseDetails
						.getTotalBenefit());
			}

			if (status == -1) {
				MedicalAidClaimSender.rejectedClaim(claim, billItems, responseDetails);
				read = true;
			} else if (allocationAllowed) {
				if (lineLevel) {
					ClaimAutoAllocate.autoAllocate(claim,
							billItems, responseDetails);
				}
				read = true;
			} else {
				AllocateNotificationStep allocationStep = new AllocateNotificationStep(
						new SimpleTask("Allocate"), "Allocate Response",
						GaldaFen.getMainFrame().getUiStep(), responseDetails,
						notification);
				GaldaFen.getMainFrame().setUiStep(allocationStep);
			}
		} else {
			read = true;
		}
	}

	/**
	 * Validates the response against the claim, the bill and existing payments before any
	 * allocation. Each failure shows a message and returns false. Some failures also mark the
	 * notification read and still copy the response onto the claim.
	 */
	protected boolean canAllocateResponse() throws CacheException, IOException {
		if (responseDetails == null) {
			Application
					.showException(
							null,
							"This claim response is invalid and cannot be processed",
							new Exception("Invalid Claim Response"), false);
			return false;
		}
		MedicalAidClaim claim = (MedicalAidClaim) responseDetails.getClaim();
		Bill bill = null;
		if (claim == null) {
			Application.showException(null, "The claim was not found.",
					new Exception("Invalid Claim Response"), false);
			return false;
		} else {
			bill = claim.getBill();
			if (bill == null) {
				Application.showException(null,
						"The Bill for this claim was not found.",
						new Exception("Invalid Claim Response"), false);
				claim.updateFromResponseDetails(responseDetails);
				return false;
			}
		}
		int status = responseDetails.getStatus();
		boolean validStatus = status == 3;
		validStatus = (validStatus || status == -1);
		// Statuses other than 3 and -1 need no allocation, so they are marked read without a
		// message.
		if (!validStatus) {
			read = true;
			return false;
		}

		int curstat = bill.getCurrentMedicalAidClaim().getStatus();
		// Status 3 becomes 4 and -1 becomes 0, so only a confirmation is compared with the current
		// claim status. With curstat 5, 4 < 5 means a later response was already processed.
		if (++status > 2)
			if (status < curstat) {
				Application
						.showInformation(
								"A response has already been processed for this claim.",
								"Invalid Claim status");
				read = true;
				return false;
			}
		if (curstat == -3) {
			Application.showError("This claim has been reversed and cannot be updated.", "Invalid Claim status");
			read = true;
			return false;
		}
		if (Math.abs(bill.getMedicalAidPaymentTotal()) > 0) {
			Application
					.showError(
							"A medical aid payment has already been allocated to this bill.",
							"Invalid Claim status");
			read = true;
			claim.updateFromResponseDetails(responseDetails);
			return false;
		}
        
        Connection connection = null;
		try {
			// This read-only check for allocated medical aid payments goes beyond the bill's own
			// payment total. An SQL failure here is only logged and does not block allocation.
			connection = CacheManager.createConnection();
			connection.setReadOnly(true);
			LiabilityAdjuster adjuster = new LiabilityAdjuster();
			if (adjuster.medicalAidPaymentsExist(connection, bill)) {
				Application
						.showError(
								"Payments have already been allocated to this bill.",
								"Invalid Claim status");
				read = true;
				claim.updateFromResponseDetails(responseDetails);
				return false;
			}
		} catch (SQLException e) {
			LogUtils.logException(e);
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
		if (bill.isReversed()) {
			Application
					.showError(
							"The Bill for this claim has been reversed and cannot be updated",
							"Invalid Claim status");
			read = true;
			claim.updateFromResponseDetails(responseDetails);
			return false;
		}
		if (claim.getAccount() == null) {
			Application
					.showException(
							null,
							"The Account for this claim could not be found and cannot be updated.",
							new Exception("Account not found"), false);
			return false;
		}
		return true;
	}
	
	@Override
	public boolean canDelete() {
		// A notification may be deleted once processed, or when its claim or bill can no longer be
		// found.
		return read || hasMissingClaimOrBill();
	}

	public boolean hasMissingClaimOrBill() {
		Claim claim = responseDetails.getClaim();
		if (claim == null )
			return true;
		if (claim.getBill() == null )
			return true;
		return false;
	}
	
}
