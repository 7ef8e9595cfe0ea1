/*
 * Contract for validating a medicine, given either as a Medicine or as a MedicineDescriptor,
 * against a patient. Each check returns a JGoodies ValidationResult and may fail with IOException.
 */
package za.co.galdafen.dispensing.ui;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.Copyright;

@Copyright("2007-2014 Medical EDI Services. All rights reserved")
public interface MedicineValidator {
	ValidationResult validateMedicine(Patient aPatient, Medicine aMedicine) throws IOException;
	ValidationResult validateMedicineDescriptor(Patient aPatient, MedicineDescriptor aMedicine) throws IOException;
}
