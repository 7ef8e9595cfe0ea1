/*
 * Callback that a step runs with a patient. It may throw IOException. Plugins can supply
 * implementations.
 */
package za.co.galdafen.patient.ui;

import java.io.IOException;

import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.Copyright;

@Copyright("2007 Sample Vendor. All rights reserved")
public interface PatientUpdateAction {
	public void update(Patient patient) throws IOException;
}
