/*
 * Edits a patient's medical aid membership. accept commits the panel changes in one transaction,
 * runs the update actions and then opens an account details step with this step as its parent.
 * While the step is active, the "patient/membership" interaction node is made current; the node
 * that was current before the first activation is restored on deactivate. refresh reloads the
 * panel from that node's "membership" attribute.
 */
package za.co.galdafen.patient.ui;

import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JComponent;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class NewMedicalAidDetailsStep extends PatientUIStep {

	/**
	 * medical aid details UI
	 */
	private MedicalAidDetailsPanel ui;
	
	/**
	 * interaction node for medical aids
	 */
	private final InteractionNode node = Application.getInstance().getRootNode().getNode("patient/membership"); //$NON-NLS-1$
	
	/**
	 * Set only on the first activate, so later activations do not record this step's own node as
	 * the one to restore.
	 */
	private InteractionNode prevNode = null;
	
	/**
	 * @param parentStep
	 * @param patient
	 */
	public NewMedicalAidDetailsStep(Task task, UIStep parentStep, Patient patient) {
		super(Strings.getString("MedicalAidDetails"), task, parentStep, patient); //$NON-NLS-1$
		ui = new MedicalAidDetailsPanel();
		ui.setPatient(patient);
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new AcceptStepAction(this));
		addActionGroup(actionGroup);
		loadCommitActions();
	}

	@Override
	public JComponent getUI() {
		return ui;
	}

	@Override
	public boolean accept() throws ValidationException {
		Connection connection = null;
		try {
			connection = CacheManager.createConnection();			
			connection.setAutoCommit(false);
			if (ui.commitChanges(connection)) {
				// Update actions run only after the commit succeeds.
				connection.commit();
				for (PatientUpdateAction a : this.updateActions) {
					a.update(patient);
				}
				// The account step gets this step as its parent, so its own accept and navigation
				// lead back here.
				GaldaFen.getMainFrame().setUiStep(new NewAccountDetailsStep(task, this, patient));
				return true;
			}
			return false;
		} catch (ValidationException e) {
			if (connection != null) try { connection.rollback(); } catch (SQLException ex) { LogUtils.logException(ex); }
			GaldaFen.showValidationError(e.getMessage());			
		} catch (Exception e) {
			if (connection != null) try { connection.rollback(); } catch (SQLException ex) { LogUtils.logException(ex); }
			GaldaFen.showException(e);
		} finally {
			if (connection != null) try { connection.close(); connection = null; } catch (SQLException e) { LogUtils.logException(e); }
		}
		return false;
	}
	
	@Override
	public void activate() {
		if (prevNode == null) prevNode = Application.getInstance().getCurrentNode();			
		Application.getInstance().setCurrentNode(node);
		ui.activate();
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		// Restores the node saved in activate; it is null if activate never ran.
		Application.getInstance().setCurrentNode(prevNode);
	}
	
	@Override
	public void refresh() {
		// The node attribute is cast to a membership, so anything else stored under "membership"
		// would fail here.
		if (ui != null) ui.refresh((MedicalAidMembership) node.getAttribute("membership")); //$NON-NLS-1$
	}

}
