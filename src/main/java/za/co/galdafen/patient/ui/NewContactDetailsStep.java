/*
 * Edits a patient's contact details in a panel built once in the constructor, with accept as the
 * only action. accept saves the panel changes and registers the patient with the practice in one
 * transaction, then returns to the parent step. On a validation or other error it rolls back,
 * shows the problem and returns false.
 */
package za.co.galdafen.patient.ui;

import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JComponent;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class NewContactDetailsStep extends PatientUIStep {
	
	ContactDetailsPanel ui = null;

	/**
	 * @param parentStep
	 * @param patient
	 */
	public NewContactDetailsStep(Task task, UIStep parentStep, Patient patient) {
		super(Strings.getString("ContactDetails"), task, parentStep, patient); //$NON-NLS-1$
		ui = new ContactDetailsPanel(patient);
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new AcceptStepAction(this));
		addActionGroup(actionGroup);
		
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
			// This step commits the connection once the changes are saved and the patient is
			// registered; closing the connection ends the transaction otherwise.
			if (ui.commitChanges(connection)) {
				// Registration runs in the same transaction, so if it fails the contact changes
				// are rolled back with it.
				Practice.getInstance().registerPatient(connection, patient);
				connection.commit();
				getMainFrame().setUiStep(getParentStep());
				return true;
			}
			return false;
		} catch (ValidationException e) {
			// Rollback errors are only logged, so the validation message is still shown.
			if (connection != null) try { connection.rollback(); } catch (SQLException ex) { LogUtils.logException(ex); }
			GaldaFen.showValidationError(e.getMessage());			
		} catch (Exception e) {
			if (connection != null) try { connection.rollback(); } catch (SQLException ex) { LogUtils.logException(ex); }
			GaldaFen.showException(e);
		} finally {
			// Runs on every path, including the early returns, so the connection is always closed.
			if (connection != null) try { connection.close(); connection = null; } catch (SQLException e) { LogUtils.logException(e); }
		}
		return false;
	}

	@Override
	public void activate() {
		ui.activate();
	}

}
