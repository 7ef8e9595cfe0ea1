/*
 * Handles navigation requests for billing a patient, based on string parameters. A blank "action"
 * shows the patient chooser step. "create" resolves a doctor, a patient and a service date, may
 * show the account notes, and creates a script for that patient, or shows the chooser when no
 * patient is found. Any other action leaves the UI step unchanged.
 */
package za.co.galdafen.billing.ui;

import java.io.IOException;
import java.util.Date;
import java.util.Dictionary;

import za.co.galdafen.account.ui.AccountNotesDialog;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.navigation.NavigationServlet;
import za.co.galdafen.utils.validation.ValidationUtils;

public class ScriptingNavigationServlet implements NavigationServlet {

	private static final SimpleTask TASK = new SimpleTask("Bill Patient");

	@Override
	public void execute(Dictionary<String, String> argParameters) throws IOException {

		UIStep step = null;
		UIStep currentStep = GaldaFen.getInstance().getCurrentStep();
		String action = argParameters.get("action");
		String scriptNo = argParameters.get("scriptno");

		if (!ValidationUtils.isBlank(scriptNo)) {
			Script.getScript(scriptNo);
		}

		if (ValidationUtils.isBlank(action)) { // show the default page
			step = new ChooseBillingPatientStep(TASK, currentStep);
		} else if ("create".equals(action)) { // create a new script for the patient

			String doctorID = argParameters.get("doctorid");
			String patientID = argParameters.get("patientid");
			String dos = argParameters.get("dos");
			String showNotes = argParameters.get("shownotes");
			Doctor doctor = null;
			Patient patient = null;
			Date serviceDate = new Date();

			if (!ValidationUtils.isBlank(doctorID)) {
				// IDs are parsed with Long.valueOf, so a non-numeric value throws
				// NumberFormatException out of execute.
				doctor = Doctor.getDoctor(Long.valueOf(doctorID).longValue());
			}

			if (!ValidationUtils.isBlank(patientID)) {
				patient = Patient.getPatient(Long.valueOf(patientID));
			}

			if (!ValidationUtils.isBlank(dos)) {
				// "dos" is read as milliseconds since the epoch; without it the current time is
				// used.
				serviceDate = new Date(Long.valueOf(dos).longValue());
			}

			if (patient != null) {

				// Notes are shown only when the patient has an account, shownotes is exactly
				// "true", and the account has auto-notes enabled.
				if (patient.getAccount() != null && "true".equals(showNotes) && patient.getAccount().getAutoNotes()) {
					AccountNotesDialog.showAccountNotesDialog(patient.getAccount());
				}

				// Creating a script leaves step null, so the current UI step is not replaced here.
				new ScriptCreator(patient, doctor, serviceDate, null, null).createScript();
			} else {
				step = new ChooseBillingPatientStep(TASK, currentStep);
			}

		}

		if (step != null) {
			GaldaFen.getInstance().setUiStep(step);
		}
	}

}
