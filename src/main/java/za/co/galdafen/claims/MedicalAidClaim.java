package za.co.galdafen.claims;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.logging.Logger;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.comms.old.ReverseClaimRequest;
import za.co.galdafen.comms.old.ReverseClaimResponse;
import za.co.galdafen.comms.old.SubmitClaimRequest;
import za.co.galdafen.comms.old.SubmitClaimResponse;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.AllocationController;
import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Represents a medical aid claim
 */
public class MedicalAidClaim extends Claim {

	public static final int STATUS_SENT_TO_SWITCH = 2;
	public static final int STATUS_INITIAL_RESPONSE_RECEIVED = 3;
	public static final int STATUS_CONFIRMATION_RECEIVED = 4;

	public static final int STATUS_RECIPIENT_NOT_SUPPORTED = -4;

	private static Logger logger = Logger.getLogger(MedicalAidClaim.class
			.getName());
	private ClaimResponseDetails responseDetails;

	// ref no at funder
	private String funderReference;

	// ref no at switch
	private String switchReference;

	// medical aid details

	protected String medicalAidNumber;
	protected String dependantNumber;

	private boolean referencesLoaded = false;

	/**
	 * Creates a new MedicalAidClaim using the bill provided
	 *
	 * @param bill
	 *            The Bill to associate the Medical Aid Claim with
	 */
	public MedicalAidClaim(Bill bill) {
		super(bill, TYPE_MEDICAL_AID);
	}

	/**
	 * Updates this medical aid claim with details from the Response Details
	 * object provided (typically from the switch or the response from the
	 * interface when the claim is rejected)
	 *
	 * @param details
	 *            The details to use when updating.
	 * @throws CacheException
	 * @throws IOException
	 */
	public void updateFromResponseDetails(ClaimResponseDetails details)
			throws CacheException, IOException {
		updateFromResponseDetails(CacheManager.getConnection(), details);
	}

	/**
	 * Updates this medical aid claim with details from the Response Details
	 * object provided (typically from the switch or the response from the
	 * interface when the claim is rejected)
	 *
	 * @param connection
	 *            The sql connection to use when updating data
	 * @param details
	 *            The details to use when updating.
	 * @throws IOException
	 *             if there is a problem updating
	 */
	public void updateFromResponseDetails(Connection connection,
			ClaimResponseDetails details) throws IOException {
		// determine status of this response
		int newStatus = this.status; // new status to set to

		// The response status and the claim status use different numbering: response 0 becomes
		// claim 1 (submitted), 1 becomes 2, 2 becomes 3 and 3 becomes 4, while -1 stays -1. Any
		// other response status leaves newStatus at the current claim status.
		switch (details.getStatus()) {
		case ClaimResponseDetails.STATUS_REJECTED:
			// rejected
			newStatus = STATUS_REJECTED;
			break;
		case ClaimResponseDetails.STATUS_UNKNOWN:
			// submitted
			newStatus = STATUS_SUBMITTED;
			break;
		case ClaimResponseDetails.STATUS_SENT_TO_SWITCH:
			newStatus = STATUS_SENT_TO_SWITCH;
			break;
		case ClaimResponseDetails.STATUS_INITIAL_RESULT:
			newStatus = STATUS_INITIAL_RESPONSE_RECEIVED;
			break;
		case ClaimResponseDetails.STATUS_CONFIRMED:
			newStatus = STATUS_CONFIRMATION_RECEIVED;
			break;
		}

		boolean update = false;

		// Negative statuses only move a claim that is at zero or above into rejected (-1), or
		// replace a lower negative status. For example, a rejection never overwrites a reversal
		// (-2 or -3).
		if (newStatus < 0) {
			// this is a negative status
			update = ((newStatus == STATUS_REJECTED && this.status >= 0) || this.status > newStatus);
		} else {
			// more advanced status or
			// changing off negative status
			update = (newStatus >= this.status && (this.status >= 0 || this.status == STATUS_RECIPIENT_NOT_SUPPORTED));
		}

		// The response details are written whether or not the claim status changes. Only the claim
		// row and the references depend on update.
		if (update) {
			// update the details on this claim
			this.status = newStatus;

			// status <=2 means nothing was paid
			double shortPayment = ((this.status <= STATUS_SENT_TO_SWITCH && this.status >= 0) ? 0d
					: getShortPayment(details));

			// The amount is always recomputed from initialAmount, never from the current amount,
			// so repeated responses do not compound. For example, initialAmount 500.00 with a
			// benefit of 420.00 gives a short payment of 80.00 and an amount of 420.00.
			this.amount = Utils.roundDecimalValue(this.initialAmount
					- shortPayment);
			write(connection); // update the claim with status and amount
			details.writeReferences(connection);
		}
		// write the details to the database
		details.write(connection);

		// The bill totals depend on the claim amount, so they are refreshed after every response,
		// even when the claim status is unchanged.
		if (this.getBill() != null) {
			this.getBill().recalculate();
			this.getBill().calculateTotals();
		}
	}

	/**
	 * Submits the claim attached to this medical aid claim to the switch
	 *
	 * @param resend
	 *            if this is a resubmission of an already submitted claim
	 * @throws ValidationException
	 *             if there is a problem validating the claim to be submitted
	 * @throws IOException
	 *             if the claim could not be submitted due to communication
	 *             problem
	 */
	@Override
	public void submit(boolean resend) throws ValidationException, IOException {
		// This is cleared first so that a failed submission never leaves the previous response
		// visible through getResponseDetails.
		responseDetails = null;
		if (this.getBill() != null) {
			// The IOException below may contain an error message to show the
			// user
			Connection connection = null;
			try {
				connection = CacheManager.createConnection();
				// All writes below share this transaction. Only the explicit commits persist them,
				// and the finally block rolls back anything left uncommitted.
				connection.setAutoCommit(false);

				// only bills with status 0 or 1 are sent to the switch
				if (this.bill.getStatus() == Bill.STATUS_UNCLAIMED
						|| this.bill.getStatus() == Bill.STATUS_NEW) {
					// only bother writing if the claim hasn't already been
					// written
					if (this.number < 0) {
						// A negative number means the claim has no stored row yet. It is written
						// before the request so that the request can refer to it.
						write(connection);
					}
					Patient patient = this.bill.getPatient();

					if (patient == null) {
						throw new IOException(
								"Failed to find the Patient Details");
					}

					MedicalAidMembership medicalAid = patient
							.getMedicalAidMembership();

					if (medicalAid == null) {

						String msg = MessageFormat
								.format("Failed to find the Medical Aid Details\n"
										+ "          Patient : {0}\n",
										patient.getDisplayName()

								);

						throw new ValidationException(msg);
					}

					if (medicalAid.getMainMember() == null) {
						String msg = MessageFormat
								.format("Failed to find the Main Member\n"
										+ "        Patient : {0}\n"
										+ "        Medical Aid : {1} - Number : {2}",
										patient.getDisplayName(),
										medicalAid.getOption()
												.getFullDisplayName(),
										medicalAid.getNumber());
						throw new IOException(msg);
					}

					// submit a new claim request
					SubmitClaimRequest request = new SubmitClaimRequest(this,
							resend);
					CommsSession session = CommsSession.getInstance();
					SubmitClaimResponse response = (SubmitClaimResponse) session
							.simpleSendRequest(request);

					// The result codes are 0 for an existing submission, 1 for a failure, 3 for an
					// unsupported recipient, and anything else for a response with details.
					switch (response.getResult()) {
						case SubmitClaimResponse.SERVER_RESULT_ALREADYSUBMITTED :
							// submission already exists:
							// can only be resubmitting
							// so update status first
							if (this.status == STATUS_UNSENT) {
								// claim is now submitted!
								this.status = STATUS_SUBMITTED;
								// also make sure that bill is now submitted
								this.bill.setStatus(Bill.STATUS_CLAIMED);
								this.bill.updateStatus(connection);
								// status change must be persisted before
								// throwing exception
								// because when we exit and roll back, the
								// status of the bill and claim must be preserved
								write(connection);
								// This commits before the exception is thrown. Otherwise the
								// rollback in finally would discard the status change of the claim
								// and the bill.
								connection.commit();
								throw new ValidationException(
										"Bill has already been submitted.");
							}
							break;
						case SubmitClaimResponse.SERVER_RESULT_FAILURE :
							// submission failed
							throw new IOException(
									Strings.getString("Claim.SubmitFailed"));
						case SubmitClaimResponse.SERVER_RESULT_NOT_SUPPORTED :
							// recipient does not support electronic submission
							this.status = STATUS_RECIPIENT_NOT_SUPPORTED;
							write(connection);
							this.bill.setStatus(Bill.STATUS_CLAIMED);
							this.bill.updateStatus(connection);
							// commit so that changes write
							connection.commit();
							throw new ValidationException(
									"Submission of Claims to this Medical Aid is not supported.");
						default :
							// update the details
							updateFromResponseDetails(connection,
									response.getDetails());
							break;
					}

					// update the status of the bill
					if (response.getResult() != SubmitClaimResponse.SERVER_RESULT_ALREADYSUBMITTED
							|| this.status == STATUS_SUBMITTED) {
						// also make sure that bill is now submitted
						this.bill.setStatus(Bill.STATUS_CLAIMED);
						this.bill.updateStatus(connection);
					}
					responseDetails = response.getDetails();
				} else {
					// Bills outside status 0 or 1 are not sent. An unsent claim on such a bill is
					// only marked submitted locally.
					if (this.status == STATUS_UNSENT) {
						// unsent claim becomes submitted
						this.status = STATUS_SUBMITTED;
					}
					write(connection);
				}

				connection.commit();

			} catch (SQLException e) {
				// convert SQLException to an IOException
				throw new IOException(e);
			} finally {
				// bill status may need to be refreshed
				// since submission / resubmission updates bills
				super.bill.reload();
				this.reload();
				if (connection != null) {
					try {
						// After a successful commit this rollback has nothing to undo. On an
						// exception path it discards the uncommitted writes.
						connection.rollback();
					} catch (SQLException e) {
						LogUtils.logException(e);
					}
					try {
						connection.close();
					} catch (SQLException e) {
						LogUtils.logException(e);
					}
				}
			}
		}
	}

	/**
	 * Re-reads the claim from the database.
	 */
	private void reload() {
		String queryName = "Claim.GetClaim";
		String query = Strings.formatString(queryName,
				SQLUtils.valueToParam(this.number));

		try {
			Object[][] data = CacheManager.executeQuery(query);
			// When no row matches, the in-memory state is left as it was. Errors are only logged.
			if (data.length > 0) {
				this.readFromArray(data[0]);
			}
		} catch (CacheException e) {
			LogUtils.logException(logger, e);
		}
	}

	/**
	 * This returns the part of initialAmount that the funder does not cover, according to the
	 * response status.
	 */
	private double getShortPayment(ClaimResponseDetails response) {
		// work out implied short payment
		double totalBenefit;

		int status = response.getStatus();
		totalBenefit = response.getTotalBenefit();
		double shortPayment = this.initialAmount - totalBenefit;

		switch (status) {

		// For a full rejection the whole claim is short-paid, which gives the claim an amount of
		// 0.
		case -1 :
			// if this is completely rejected, then
			// we still have to pay the entire claim!
			return this.initialAmount;

		case 0 :
		case 1 :
			return 0d;

		// This is clamped at zero. If the benefit exceeds the claim, for example 500 against 450,
		// the short payment is 0 and not -50.
		case 2 :
			// if the short_payment is negative then the
			// medical aid is paying too much !
			return Math.max(0d, shortPayment);

		default :
			// Bill is not linked yet and billNumber < 0
			// means that we dont have all the info we need
			if (this.bill == null && this.billNumber < 0) {
				return 0d;
			}
			// the short payment is the difference
			// between claim amount and response benefit
			return Utils.roundDecimalValue(shortPayment);
		}
	}

	public static String getStatusDescription(int status) {

		switch (status) {
			case STATUS_RECIPIENT_NOT_SUPPORTED :
				return "Medical Aid Not supported";
			case -3 :
				return "Reversed";
			case -2 :
				return "Reversal Pending";
			case -1 :
				return "Rejected";
			case 0 :
				return Strings.getString("Unsent");
			case 1 :
				return Strings.getString("Submitted");
			case STATUS_SENT_TO_SWITCH :
				return Strings.getString("MedicalAidClaim.SentToSwitch");
			case STATUS_INITIAL_RESPONSE_RECEIVED :
				return Strings.getString("MedicalAidClaim.InitialResultsReceived");
			case STATUS_CONFIRMATION_RECEIVED :
				return "Confirmation Response Received";
			default :
				return Strings.getString("Unknown");
		}
	}

	@Override
	public String getStatusDescription() {
		return getStatusDescription(status);
	}

	/**
	 * @return the responseDetails
	 * @uml.property name="responseDetails"
	 */
	public ClaimResponseDetails getResponseDetails() {
		return responseDetails;
	}

	/**
	 * Reverses the Medical Aid Claim
	 *
	 * @param connection
	 *            the database connection to use
	 * @param electronic
	 *            if the reversal must be sent to the switch
	 * @throws ValidationException
	 *             if the claim cannot be reversed
	 * @throws IOException
	 *             if there is a communication problem
	 */
	public ReversalResponseDetails reverse(Connection connection,
			boolean electronic, boolean useStandIn) throws IOException,
			ValidationException {
		return reverse(connection, electronic, useStandIn, true);
	}

	/**
	 * Reverses the Medical Aid Claim
	 *
	 * @param connection
	 *            the database connection to use
	 * @param electronic
	 *            if the reversal must be sent to the switch
	 * @param useStandIn
	 *            if the reversal must be sent to stand in
	 * @param mustSucceed
	 *            false if the method throws exceptions when the electronic
	 *            reversal fails or is not supported
	 * @throws ValidationException
	 *             if the claim cannot be reversed, or claim is not
	 *             electronically reversible
	 * @throws IOException
	 *             if there is a communication problem
	 */
	public ReversalResponseDetails reverse(Connection connection,
			boolean electronic, boolean useStandIn, boolean mustSucceed)
			throws IOException, ValidationException {
		// A negative number means the claim was never stored, so there is nothing to reverse.
		if (number < 0) {
			throw new ValidationException("Cannot reverse this Claim");
		}
		// already reversed or not supported by the medical aid
		if (electronic && status < -2) {
			return null;
		}

		ReversalResponseDetails details = null;

		if (electronic) {
			ReverseClaimRequest request = new ReverseClaimRequest(this,
					useStandIn);
			// pass this request through the comms session
			CommsSession session = CommsSession.getInstance();
			ReverseClaimResponse response = (ReverseClaimResponse) session
					.simpleSendRequest(request);
			details = response.getDetails();
			// With mustSucceed true, failure (1) and unsupported (3) do not throw. The response
			// details are still persisted as pending.
			switch (response.getResult()) {
				case ReverseClaimResponse.RESULT_ALREADYSUBMITTED :
					logger.severe("A reversal has already been submitted for this claim");
					break;
				case ReverseClaimResponse.RESULT_FAILURE :
					if (!mustSucceed) {
						throw new IOException("Reversal Submission Failed");
					}
					break;
				case ReverseClaimResponse.RESULT_NOT_SUPPORTED :
					if (!mustSucceed) {
						throw new ValidationException(
								"Submission of Electronic Reversals to this Medical Aid is not supported.");
					}
					break;
				default :
					break;
			}
			// Persist the details
			this.updateFromReversalDetails(connection, response.getDetails(),
					mustSucceed);
		} else {
			// immediate status = reversal pending
			this.status = STATUS_REVERSAL_PENDING;
			// reversal amount will be 0
			this.amount = 0.0d;
			// write and that's it!
			this.write(connection);
		}
		// Also undo all the adjustment allocations when this claim is reversed.
		new AllocationController().undoAdjustmentsForRefType(connection,
				Allocation.AllocationRefType.TYPE_CLAIM, number, -1);
		return details;
	}

	/**
	 * Persists and processes the reversal response details provided.
	 *
	 * @param connection
	 *            the connection to use when persisting the data
	 * @param response
	 *            the reversal response details
	 * @throws IOException
	 *             if there are errors persisting the data
	 */
	public void updateFromReversalDetails(Connection connection,
			ReversalResponseDetails response) throws IOException {
		updateFromReversalDetails(connection, response, true);
	}

	/**
	 * Persists and processes the reversal response details provided.
	 *
	 * @param connection
	 *            the connection to use when persisting the data
	 * @param response
	 *            the reversal response details
	 * @param synchronous
	 *            true to mark the claim as reversal pending and zero its
	 *            amount even if the reversal is not yet confirmed
	 * @throws IOException
	 *             if there are errors persisting the data
	 */
	public void updateFromReversalDetails(Connection connection,
			ReversalResponseDetails response, boolean synchronous)
			throws IOException {
		// decide on status for claim from response
		switch (response.getStatus()) {
			// Only an initial or confirmed reversal result marks the claim as reversed. Every
			// other status leaves it unchanged unless synchronous is true.
			case ReversalResponseDetails.STATUS_INITIAL_RESULT :
			case ReversalResponseDetails.STATUS_CONFIRMED :
				// reversed
				this.status = STATUS_REVERSED;
				break;
			default :
				if (synchronous) {
					// reversal pending
					this.status = STATUS_REVERSAL_PENDING;
				}
				break;
		}
		// persist the messages
		response.writeMessages(connection);
		// If this is a reversal then amount must become 0
		if (status == STATUS_REVERSED
				|| status == STATUS_REVERSAL_PENDING
				|| synchronous) {
			this.amount = 0.0d;
		}
		this.write(connection);
	}

	/**
	 * @return the funder reference
	 * @uml.property name="funderReference"
	 */
	public String getFunderReference() {
		// read reference values from the DB if they haven't been read yet
		if (this.funderReference == null && !referencesLoaded) {
			loadReferences();
		}
		return this.funderReference;
	}

	private void loadReferences() {
		String queryName = "Claim.GetReferences";
		String query = Strings.formatString(queryName,
				SQLUtils.valueToParam(this.number));

		try {
			Object[][] data = CacheManager.executeQuery(query);
			if (data.length > 0) {
				this.switchReference = SQLUtils.fieldToString(data[0][0]);
				this.funderReference = SQLUtils.fieldToString(data[0][1]);
			}
		} catch (CacheException e) {
			LogUtils.logException(logger, e);
		}
		// This is set even after a CacheException, so a failed lookup is not retried on a later
		// call.
		this.referencesLoaded = true;
	}

	/**
	 * @return the switch reference
	 * @uml.property name="switchReference"
	 */
	public String getSwitchReference() {
		// read reference values from the DB
		if (this.switchReference == null && !referencesLoaded) {
			loadReferences();
		}
		return this.switchReference;
	}

	/**
	 * Extends {@link Claim#readFromArray(Object[])} in order to incorporate the
	 * medical aid fields.
	 */
	@Override
	public int readFromArray(Object[] data) {
		// Columns 4 and 5 hold the medical aid and dependant numbers. The rest of the row is read
		// by Claim.
		this.medicalAidNumber = SQLUtils.fieldToString(data[4]);
		this.dependantNumber = SQLUtils.fieldToString(data[5]);
		// now read the base claims
		return super.readFromArray(data);
	}

	@Override
	public String getDependantNumber() {
		// When nothing was stored, the value comes from the patient's current membership and is
		// kept for later calls.
		if (dependantNumber == null && getBill() != null
				&& bill.getPatient() != null
				&& bill.getPatient().getMedicalAidMembership() != null) {
			dependantNumber = bill.getPatient().getMedicalAidMembership()
					.getDependantNumber(bill.getPatient());
		}
		return dependantNumber;
	}

	@Override
	public String getMedicalAidNumber() {
		if (medicalAidNumber == null && getBill() != null
				&& bill.getPatient() != null
				&& bill.getPatient().getMedicalAidMembership() != null) {
			medicalAidNumber = bill.getPatient()
					.getMedicalAidMembership().getNumber();
		}
		return medicalAidNumber;
	}

	public boolean isReversed() {
		// reversal pending or reversed
		return (this.status == STATUS_REVERSAL_PENDING || this.status == STATUS_REVERSED);

	}
}
