/*
 * Wizard step for entering and registering the current practice's details. Its practice comes from
 * Practice.getInstance, or a newly created practice, and is installed as the current instance
 * before the details panel is built. accept validates the panel, asks the user to confirm any
 * warnings, commits and registers the practice, saves parameters and writes the practice. It then
 * clears several caches and warns if no procedures exist for the practice's discipline. A second
 * action opens user maintenance and is enabled only while the practice id is 0 or more.
 */
package za.co.galdafen.practice.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import za.co.galdafen.billing.ConsultationRule;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.validation.ValidationException;

public class RegisterPracticeStep extends AbstractUIStep {

	PracticeDetailsPanel ui;
	private Practice practice;
	private UserMaintenanceAction userAction;
	
	public RegisterPracticeStep(String name, UIStep previousStep) {
		super("Practice Information", name, previousStep);
		
		// Two separate groups: one to accept the step, one for user maintenance.
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new AcceptStepAction(this));
		addActionGroup(actionGroup);
		actionGroup = new ActionGroup();
		actionGroup.addAction(userAction = new UserMaintenanceAction());
		addActionGroup(actionGroup);
	}

	public JComponent getUI() {
		if (ui == null) {
			// Must precede panel creation so the current practice instance is already set when the
			// panel is built.
			initPractice();
			ui = new PracticeDetailsPanel();
		}
		return ui;
	}


	/**
	 * @see za.co.galdafen.oaf.UIStep#accept()
	 */
	public boolean accept() throws ValidationException {
		// Uses ui directly, so getUI must have built it first; activate has the same need.
		ValidationResult result = ui.validateModel();
		// Errors always stop here; warnings stop only if the user does not confirm with OK.
		if (result.hasErrors() || result.hasWarnings() ) {
			Application.showValidationMessages(result);
			if (result.hasErrors())
				return false;
			if (Application.showConfirmation("Accept these warnings  ?", "Warnings") != JOptionPane.OK_OPTION)
				return false;
		}

		// A false from the panel aborts before anything is saved.
		if (!ui.commitChanges())
			return false;
		// Any exception from registering, saving parameters or writing is shown and fails the
		// step, leaving the caches untouched.
		try {
			if (!ui.registerPractice())
				return false;
			Parameters.save();
			practice.write();
		} catch (Exception e) {
			GaldaFen.showException(e);
			return false;
		}
		// Cleared only after a successful write.
		Patient.clearCache();
		Option.clearCache();
		ConsultationRule.clearCache();
		// Re-checks the id so user maintenance becomes available once it is 0 or more.
		updateActions();
		checkProceduresExist();
		return true;
	}
	
	public void checkProceduresExist() {
		String key = Strings.formatString("Procedures.Exist", 
				new Object[] {
			SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline())
		});
		
		try {
			// Only a warning: accept still returns true when no procedures are cached for the
			// discipline.
			if (!CacheManager.exists(key))
				GaldaFen.showWarning(
						za.co.galdafen.ui.Strings.formatString("ProceduresNotFound.RegisterPractice", 
							Practice.getInstance().getType().getName(),
							Practice.getInstance().getType().getDiscipline()
						));
		} catch (CacheException e) {
			GaldaFen.showException(e);
		}
	}

	public void prepare() {
		initPractice();
		// E.g. an id of -1 leaves User Maintenance disabled, and 0 enables it.
		userAction.setEnabled(practice.getId() >= 0);
	}

	private void initPractice() {
		// Runs once per step; later calls keep the same practice even if the global instance
		// changes.
		if (practice == null) {
			// use the current practice if there is one
			practice = Practice.getInstance();
			if (practice == null)
				// otherwise create a new one
				practice = Practice.createNewPractice();
			// make it the current practice
			Practice.setInstance(practice);
		}
		
	}

	@Override
	public void activate() {
		ui.activate();
	}
	
	private class UserMaintenanceAction extends AbstractAction {

		public UserMaintenanceAction() {
			super("User Maintenance");
			putValue(MNEMONIC_KEY, KeyEvent.VK_U);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Sets a UserMaintenanceStep as the main frame's step, with this step as its previous
			// step and the same practice.
			GaldaFen.getMainFrame().setUiStep(new UserMaintenanceStep(task, RegisterPracticeStep.this, practice));
		}
		
	}

	@Override
	public void updateActions() {
		userAction.setEnabled(practice.getId() >= 0);
	}
	
}
