/*
 * Checks that PatientNoteReader splits a notes file of DATE and NOTE pairs into notes in file
 * order, including one note long enough to span more than one read of the file.
 */
package za.co.galdafen.patient.ui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Test;

/**
 * Reading back a patient's notes file as PatientNote.write leaves it.
 */
public class PatientNoteReaderTest {

	@Test
	public void aNoteLongerThanTheReadChunkAndTheNotesAfterItAreAllRead() throws Exception {
		StringBuilder longNote = new StringBuilder();
		// The 45-character sentence is appended 56 times, giving 2520 characters that end in a
		// space.
		while (longNote.length() < 2500) {
			longNote.append("Follow-up after surgery, wound healing well. ");
		}
		File file = File.createTempFile("1-1", ".txt");
		file.deleteOnExit();
		try (Writer w = new FileWriter(file)) {
			w.write("<DATE>2024-03-01</DATE><NOTE>First visit</NOTE>");
			w.write("<DATE>2024-03-08</DATE><NOTE>" + longNote + "</NOTE>");
			w.write("<DATE>2024-03-15</DATE><NOTE>Stitches removed</NOTE>");
		}

		PatientNote[] notes = new PatientNoteReader(file).getNotes();
		assertEquals(3, notes.length);
		assertEquals("First visit", notes[0].getNote());
		// The trailing space is compared too, so the reader must not trim a note.
		assertEquals(longNote.toString(), notes[1].getNote());
		assertEquals("Stitches removed", notes[2].getNote());
	}
}
