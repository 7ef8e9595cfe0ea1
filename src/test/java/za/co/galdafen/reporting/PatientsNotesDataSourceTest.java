/*
 * Writes two notes for a patient under a fresh application folder, then walks the notes report's
 * data source over them. The later note comes first, with a Date and the name as surname, full
 * names, title; the earlier comes second, then next() reports the end, and moveFirst() starts
 * again from the newest. A patient without a notes file still gives exactly one row, with an empty
 * note and a null date.
 */
package za.co.galdafen.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Date;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.PatientNote;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

/**
 * A report data source walking the records its build() sets: the patient notes report reads the
 * patient's notes file (as PatientNote writes it) newest first, and still gives one empty row for
 * a patient without notes so the header prints.
 */
public class PatientsNotesDataSourceTest {

	@BeforeClass
	public static void applicationFolder() throws Exception {
		// Set before the practice is made and before any note is written, so the notes file path
		// resolves inside a new, empty temporary directory.
		System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, Files.createTempDirectory("notes").toString());
		Practice.setInstance(Practice.createNewPractice());
	}

	private static JRField field(String name) {
		JRDesignField field = new JRDesignField();
		field.setName(name);
		return field;
	}

	private static Patient patient(String surname) {
		Patient patient = new Patient();
		patient.setSurname(surname);
		patient.setFullNames("Thabo");
		patient.setTitle("Mr");
		return patient;
	}

	@Test
	public void notesAreWalkedNewestFirst() throws Exception {
		Patient patient = patient("Mokoena");
		for (String text : new String[] { "first visit", "follow-up" }) {
			PatientNote note = new PatientNote();
			note.setNote(text);
			note.write(patient);
		}

		PatientsNotesDataSource source = new PatientsNotesDataSource(null, null, patient);
		assertTrue(source.next());
		assertEquals("follow-up", source.getFieldValue(field("note")));
		assertTrue(source.getFieldValue(field("noteDate")) instanceof Date);
		assertEquals("Mokoena, Thabo Mr", source.getFieldValue(field("patientName")));
		assertTrue(source.next());
		assertEquals("first visit", source.getFieldValue(field("note")));
		assertFalse(source.next());

		// moveFirst rewinds the cursor, so a second pass gives the newest note again.
		source.moveFirst();
		assertTrue(source.next());
		assertEquals("follow-up", source.getFieldValue(field("note")));
	}

	@Test
	public void patientWithoutNotesGivesOneEmptyRow() throws Exception {
		// Removes any file at the path the notes are expected under (the PatientNotes folder, then
		// practice id, a dash, patient number and .txt), so the no-notes case holds even if a note
		// for this number exists.
		Files.deleteIfExists(new java.io.File(new java.io.File(Utils.getApplicationFolder(), "PatientNotes"),
				Practice.getInstance().getId() + "-" + patient("Dlamini").getNumber() + ".txt").toPath());

		PatientsNotesDataSource source = new PatientsNotesDataSource(null, null, patient("Dlamini"));
		assertTrue(source.next());
		assertEquals("", source.getFieldValue(field("note")));
		assertNull(source.getFieldValue(field("noteDate")));
		assertFalse(source.next());
	}
}
