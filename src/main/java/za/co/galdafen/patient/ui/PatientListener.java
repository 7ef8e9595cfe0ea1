/*
 * Event listener whose patientChosen receives a ChoosePatientPanel.PatientChoiceEvent.
 */
package za.co.galdafen.patient.ui;

import java.util.EventListener;

public interface PatientListener extends EventListener {

	void patientChosen(ChoosePatientPanel.PatientChoiceEvent event);
}
