package za.co.galdafen.patient.ui;

import javax.swing.Action;

import za.co.galdafen.patient.Patient;

/**
 * Interface created specifically for classes which want to behave like actions and are tied to a
 * patient.
 * 
 */
public interface PatientAction extends Action {

	/**
	 * Set the patient.
	 * 
	 * @param patient
	 *            The patient to set.
	 */
	void setPatient(Patient patient);

	/**
	 * Get the patient.
	 * 
	 * @return Returns the patient.
	 */
	Patient getPatient();
}
