/*
 * Turns navigation parameters into a UI step and makes that step current. The "action" parameter
 * picks the step and defaults to "view" when blank, and "patientid" is parsed into a Patient when
 * present. Each step is created with the current step, and an action that matches none of the
 * branches leaves the current step in place.
 */
package za.co.galdafen.patient.ui;

import java.io.IOException;
import java.util.Dictionary;

import za.co.galdafen.oaf.AbstractUIStep;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.navigation.NavigationServlet;
import za.co.galdafen.utils.validation.ValidationUtils;

public class PatientNavigationServlet implements NavigationServlet {

    /**
     * An id given as the literal text "null" is treated like a missing id.
     */
    private static final String NULL_STRING = "null";

    public void execute(Dictionary<String, String> parameters)
            throws IOException {
        AbstractUIStep step = null;
        UIStep currentStep = GaldaFen.getInstance().getCurrentStep();
        String action = parameters.get("action");
        String patientId = parameters.get("patientid");
        if (ValidationUtils.isBlank(action)) {
            // Force to "view" if no action stated
            action = "view";
        }
        Patient patient = null;
        if (!ValidationUtils.isBlank(patientId) && !NULL_STRING.equals(patientId)) {
            // A non-numeric id makes Long.valueOf throw NumberFormatException, which passes out of
            // execute.
            patient = Patient.getPatient(Long.valueOf(patientId));
        }

        // Only lower-case "view" matches here, while the other actions are compared ignoring case.
        if ("view".equals(action)) {
            ChoosePatientStep choosePatientStep = new ChoosePatientStep(new SimpleTask("View / Change Patient Details"), currentStep);
            // Without a patient the chooser opens with none set.
            if (patient != null) {
                choosePatientStep.setPatient(patient);
            }
            step = choosePatientStep;
        }
        else if ("changePersonal".equalsIgnoreCase(action)){
            step = new ChangePersonalDetailsStep(new SimpleTask("View / Change Personal Details"), currentStep, patient);
        }
        else if ("changeAccount".equalsIgnoreCase(action)){
            step = new ChangeAccountDetailsStep(new SimpleTask("View / Change Account"), null, currentStep, patient);
        }
        else if ("changeMedicalAid".equalsIgnoreCase(action)){
            step = new ChangeMedicalAidDetailsStep("View / Change Medical Aid", currentStep, patient);
        }
        else if ("viewBillHistory".equalsIgnoreCase(action)){
            step = PatientBillHistoryStep.create(new SimpleTask("Bill History"), currentStep, patient);
        }
        if (step != null) {
            Application.getInstance().setUiStep(step);
        }
    }

}
