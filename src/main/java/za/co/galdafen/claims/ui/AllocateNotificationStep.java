package za.co.galdafen.claims.ui;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.billing.ui.BillPrinting;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.data.LiabilityAdjuster;
import za.co.galdafen.dispensing.ui.LabelPrinter;
import za.co.galdafen.notifications.ClaimResponseNotification;
import za.co.galdafen.notifications.LineLevelClaimResponseNotification;
import za.co.galdafen.oaf.AbstractCommittingUIStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * One step that takes a claim response, adjusts medical aid contributions where the entered
 * amounts differ, and marks the notification and response as handled.
 */
public class AllocateNotificationStep extends AbstractCommittingUIStep {
	/**
	 * Constructor
	 * @param task the parent task
	 * @param name the name of this step
	 * @param parentStep the previous step
	 * @param claimResponseDetails the claim and claim response details
	 * @param notification the claim response notification
	 */
	public AllocateNotificationStep(final Task task, final String name, final UIStep parentStep, final ClaimResponseDetails claimResponseDetails, final ClaimResponseNotification notification) {
		// No UI component is passed to the base class; getUI builds the panel lazily instead.
		super(task, name, null, parentStep);
		this.claimResponseDetails = claimResponseDetails;
		this.notification = notification;

		// When the details are null, claim stays null, and printBillDocuments would then fail on
		// accept or discard.
		if (this.claimResponseDetails != null)
			claim = (MedicalAidClaim) this.claimResponseDetails.getClaim();

		addActions();
	}

	/**
	 * Constructor
	 * @param task the parent task
	 * @param name the name of this step
	 * @param parentStep the previous step
	 * @param claimResponseDetails the claim and claim response details
	 * @param lineLevelNotification the claim response notification
	 */
	public AllocateNotificationStep(final Task task, final String name, final UIStep parentStep, final ClaimResponseDetails claimResponseDetails, final LineLevelClaimResponseNotification lineLevelNotification) {
		super(task, name, null, parentStep);
		this.claimResponseDetails = claimResponseDetails;
		this.lineLevelNotification = lineLevelNotification;

		if (this.claimResponseDetails != null)
			claim = (MedicalAidClaim) this.claimResponseDetails.getClaim();

		addActions();
	}

	private ClaimResponsePanel ui = null;
	private ClaimResponseDetails claimResponseDetails = null;
	ClaimResponseNotification notification = null;
	LineLevelClaimResponseNotification lineLevelNotification = null;
	MedicalAidClaim claim = null;

	private void addActions() {
		ActionGroup group = new ActionGroup();
		group.addAction(new AcceptStepAction(this));
		group.addAction(new DiscardStepAction(this));
		addActionGroup(group);
	}

	/**
	 * @see za.co.galdafen.oaf.UIStep#getUI()
	 */
	@Override
	public JComponent getUI() {
		// The panel is built once, on first request; validate, accept and getQuickKeys read ui
		// directly, so they rely on getUI having run first.
		if (ui == null) {
			ui = new ClaimResponsePanel();
			ui.setClaimResponse(claimResponseDetails);
		}
		return ui;
	}

	/**
	 * validates the step's current ui state
	 * @return a {@link ValidationResult}
	 */
	public ValidationResult validate() {
		return ui.validateModel();
	}

	/**
	 * accept the step
	 * @see za.co.galdafen.oaf.UIStep#accept()
	 */
	@Override
	public boolean accept() throws ValidationException, IOException {
		// Allocation is needed as soon as any line's entered amount differs from its current
		// contribution; later lines are then skipped.
		ResponseItemValues[] responseItemValues = ui.getResponseItemValues();
		boolean allocate = false;

		// lets check first if we actually need to do any allocation or not
		for (ResponseItemValues values : responseItemValues) {
			if (allocate == true)
				continue;

			Double thisContrib = values.getAmount();
			// The entered amount is unboxed here, so a null amount throws before the null check
			// below is reached.
			Double diff = thisContrib - values.getBillItem().getMedicalAidContribution();
			if (diff != null && diff.doubleValue() != 0) {
				// looks like we need to do a payment allocation to bring
				// the entire claim in sync
				allocate = true;
			}
		}

		Connection connection = null;
		try {
			connection = CacheManager.createConnection();
			// Contribution changes, claim update, notification and response flags are committed
			// together or rolled back together.
			connection.setAutoCommit(false);

			if (allocate) {
				LiabilityAdjuster adjuster = new LiabilityAdjuster();

				// first loop through and adjust the contrib where needed
				for (ResponseItemValues values : responseItemValues) {
					// Lines that already have medical aid payments are left as they are.
					if (adjuster.medicalAidPaymentsExist(connection, values.getBillItem()))
						continue;

					double totalMedicalAidPayments = values.getBillItem().getMedicalAidPaymentTotal();
					// The contribution is only adjusted when the payment total is non-zero or NaN;
					// a total of exactly zero skips the line.
					if (totalMedicalAidPayments != 0 || Double.isNaN(totalMedicalAidPayments))
						ClaimAutoAllocate.adjustOnclaimAMount(connection, values.getBillItem(), values.getAmount(), claim);
				}
			}

			// now we're ready to update the claim and the claim response
			updateClaim(connection);
			// These writes run after any contribution changes, in the same transaction.
			updateNotification(connection);
			updateClaimResponse(connection);

			// Nothing is persisted until this commit.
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

			// On any failure the step stays open and reports false.
			Application.showException(exception);
			return false;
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

		// Listeners are notified, documents printed and the parent step shown only after a
		// successful commit.
		fireStepAccepted();
		printBillDocuments(claim);
		Application.getInstance().setUiStep(getParentStep());

		return true;
	}

	/**
	 * marks the notifications as read and writes them to the db
	 * @param connection is the db connection to write to
	 * @throws IOException
	 */
	private void updateNotification(Connection connection) throws IOException {
		// mark the notifications as read so they do not show up any more
		if (notification != null) {
			// Marking the notification read keeps it from showing again.
			notification.setRead(true);
			notification.write(connection);
		}

		if (lineLevelNotification != null) {
			lineLevelNotification.setRead(true);
			lineLevelNotification.write(connection);
		}
	}

	/**
	 * writes the updated claim to the db
	 * @param connection is db connection to write to
	 * @throws IOException
	 */
	private void updateClaim(Connection connection) throws IOException {
		if (claim != null)
			claim.updateFromResponseDetails(connection, claimResponseDetails);
	}

	/**
	 * writes the updated claim response flags to the db
	 * @param connection is the db connection to write to
	 * @throws IOException
	 */
	private void updateClaimResponse(Connection connection) throws IOException {
		// Skipped when no details were given.
		if (claimResponseDetails != null)
			claimResponseDetails.updateProcessed(connection);
	}

	/**
	 * cancel the step
	 * @see za.co.galdafen.oaf.UIStep#discardChanges()
	 */
	public boolean discardChanges() {
		// Discarding still prints the bill documents; it reports false.
		fireStepDiscarded();
		printBillDocuments(claim);
		return false;
	}

	/**
	 * gets the quick key actions for this step
	 */
	public Action[] getQuickKeys() {
		return ui.getQuickKeys();
	}

	/**
	 * prints the bill documents for the claim, and the labels if configured
	 * @param claim is the claim for which to print documents
	 */
	private static void printBillDocuments(MedicalAidClaim claim) {
		// see if we need to print any documents
		BillPrinting billPrinting = new BillPrinting(claim.getBill());
		// The dialog is shown before printing.
		billPrinting.showPrintDocumentDialog();
		billPrinting.printDocuments(claim);

		// and then - re-print the labels if the practice prints dispensing labels
		if (Practice.getInstance().isDispensingPrintLabels())
			LabelPrinter.printLabels(claim.getBill(), true);
	}

}
