package za.co.galdafen.patient.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import za.co.galdafen.patient.Patient;

/**
 * Finding a patient row by initials in the list as refresh orders it, by full names first.
 */
public class ChoosePatientTableModelTest {

	private static Patient patient(String fullNames, String initials) {
		Patient patient = new Patient();
		patient.setFullNames(fullNames);
		patient.setInitials(initials);
		return patient;
	}

	@Test
	public void initialsAreFoundInARowOrderedByFullNames() {
		ChoosePatientTableModel model = new ChoosePatientTableModel();
		model.patients = new Patient[] {
				patient("Anna", "Z"), patient("Bob", "A"), patient("Carl", "M") };
		assertEquals(0, model.indexOf("Z"));
		assertEquals(2, model.indexOf("m"));
	}
}
