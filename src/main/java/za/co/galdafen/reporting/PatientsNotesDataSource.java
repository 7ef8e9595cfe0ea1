/*
 * Lists one patient's notes from a text file in the application folder instead of from the
 * database. On first use, build reads the file through PatientNoteReader into two-column records
 * of note date and note text. getFieldValue takes the patient's name, account, birth date and age
 * straight from the patient on every row.
 */
package za.co.galdafen.reporting;

import java.io.File;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.PatientNote;
import za.co.galdafen.patient.ui.PatientNoteReader;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

public class PatientsNotesDataSource extends ReportDataSource implements JRDataSource {

    /**
     * getFieldValue dereferences this patient for several fields, so it must not be null.
     */
    private Patient patient;

    public PatientsNotesDataSource(Date startDate, Date endDate, Patient patient) {
        this.patient = patient;
    }

    public Object getFieldValue(JRField field) throws JRException {

        if (field.getName().equals("patientName")) {
            return patient.getFullReversedDisplayName();
        } else if (field.getName().equals("account")) {
            // Account number -9999999 is shown as SUSPENSE, and a patient without an account gives
            // null.
            if (patient.getAccount() != null && patient.getAccount().getNumber() == -9999999L)
                return "SUSPENSE";
            return (patient.getAccount() == null ? null : patient.getAccount().getNumber() + "");
        } else if (field.getName().equals("dob")) {
            return patient.getDateOfBirth();
        } else if (field.getName().equals("age")) {
            // Age is derived from the date of birth by Utils.dateToAgeString.
            return Utils.dateToAgeString(patient.getDateOfBirth());
        } else if (field.getName().equals("noteDate")) {
            // Column 0 of each record is the note date and column 1 is the note text.
            return records[row][0];
        } else if (field.getName().equals("note")) {
            return records[row][1];
        } else {
            return null;
        }
    }

    public Patient getPatient() {
        return patient;
    }

    /**
     * The file name joins the practice id as formatted by SQLUtils.valueToParam, a hyphen, the
     * patient number and .txt, inside the PatientNotes folder.
     */
    public void build() {

        File notesFolder = new File(Utils.getApplicationFolder(), "PatientNotes");

        String paramString = SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())) + "-"
                + (patient).getNumber() + ".txt";
        File noteFile = new File(notesFolder, paramString);
        if (noteFile.exists()) {
            PatientNoteReader pnr = new PatientNoteReader(noteFile);
            PatientNote[] notes = pnr.getNotes();
            if (notes.length > 0) {
                records = new Object[notes.length][2];
                int i = -1;
                // Copies the notes backwards, so the reader's last note becomes the first record;
                // notes A, B, C become records C, B, A.
                for (int j = notes.length - 1; j > -1; j--) {
                    i++;
                    records[i][0] = notes[j].getNoteDate();
                    records[i][1] = notes[j].getNote();
                }
            } else {
                // Without notes, or without a file, one row with an empty text and no date is
                // produced, so the report still prints the patient header once.
                records = new Object[1][2];
                records[0][1] = "";
            }
        } else {
            records = new Object[1][2];
            records[0][1] = "";
        }
    }

    @Override
    public boolean next() throws JRException {

        // Builds on the first call only; later calls just advance row.
        if (records == null)
            build();

        if (records == null) {
            return false;
        } else {
            return (++row < records.length);
        }
    }

    protected String getQueryString() {
        return null;
    }
}
