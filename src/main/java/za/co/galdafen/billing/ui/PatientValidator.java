package za.co.galdafen.billing.ui;

import javax.swing.JOptionPane;

import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.ChangePersonalDetailsStep;
import za.co.galdafen.ui.GaldaFen;

/**
 * The Class PatientValidator used to validate that a patients personal details have been entered correctly prior to Billing
 */
public class PatientValidator {

	/**
	 * Validate personal details.
	 *
	 * @param patient the patient
	 * @return true, if successful
	 */
	public static boolean validatePersonalDetails(final Patient patient) {
		// The current step and task are captured first so a correction step can return to them.
		UIStep uiStep = GaldaFen.getInstance().getCurrentStep();
		Task currentTask = uiStep.getCurrentTask();

		char sex = patient.getGender();

		// User must specify a Gender

		if (sex == '\0') {
			if (GaldaFen
					.showConfirmation(
							"This Patient's Gender has not been specified.\n"
							+ "Do you want to Change the Patient's Details?",
							"Invalid Patient Details") == JOptionPane.YES_OPTION) {
				GaldaFen.getInstance().setUiStep(
						new ChangePersonalDetailsStep(currentTask, uiStep,
								patient));
			}
			// Returns false whether or not the user chooses to edit, so billing stops either way.
			return false;
		}

		// User must specify a Date of Birth

		if (patient.getDateOfBirth() == null) {
			// The check runs only once gender is set, so the user sees one problem at a time.
			if (GaldaFen
					.showConfirmation(
							"This Patient's Date of Birth has not been specified.\n"
							+ "Do you want to Change the Patient's Details?",
							"Invalid Patient Details") == JOptionPane.YES_OPTION) {
				GaldaFen.getInstance().setUiStep(
						new ChangePersonalDetailsStep(currentTask, uiStep,
								patient));
			}
			return false;
		}

		return true;
	}

}
