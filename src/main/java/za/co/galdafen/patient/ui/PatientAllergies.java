package za.co.galdafen.patient.ui;

import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.Copyright;

/**
 * Implementations give a patient's allergies as one display string.
 */
@Copyright("2007 - 2011 Medical EDI Services. All rights reserved")
public interface PatientAllergies {
	/**
	 * Get the patient's allergies as a string.
	 * 
	 * @param p
	 *            The patient
	 * @return All known patient allergies.
	 */
	String getAllergiesString(Patient p);

}
