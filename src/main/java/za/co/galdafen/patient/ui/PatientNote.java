/*
 * Holds one patient note, its text and its date, and appends it to that patient's notes file.
 * write keeps one text file per practice and patient under the PatientNotes folder of the
 * application folder. It copies any existing notes into a .tmp file, adds the new record after
 * them, then renames the temp file over the notes file. Records are written as DATE and NOTE tag
 * pairs, the format PatientNoteReader parses.
 */
package za.co.galdafen.patient.ui;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

public class PatientNote {
    private Logger LOG = Logger.getLogger(PatientNote.class.getName());
    private Date noteDate;
    private String note;
    /**
     * When this is left null, write uses the current practice's id and stamps the note with the
     * current time.
     */
    private String practiceIdStr = null;

    public PatientNote() {

        super();
    }

    public String getNote() {

        return note;
    }

    public Date getNoteDate() {

        return Utils.cloneDate(noteDate);
    }

    public void setNote(String note) {

        this.note = note;
    }

    public void setNoteDate(Date noteDate) {

        this.noteDate = Utils.cloneDate(noteDate);
    }

    public void write(Patient patient) throws IOException {
        File patientNotesDir = new File(Utils.getApplicationFolder(), "PatientNotes");
        // If the folder is missing and cannot be made, an error is shown and write returns without
        // writing or throwing.
        if (!patientNotesDir.exists() && !patientNotesDir.mkdirs()) {
            GaldaFen.showError("Failed to create Notes folder : " + patientNotesDir.getAbsolutePath());
            return;
        }

        String existingNotes = null;
        String noteString = null;
        String fileName;
        String tempFileNameStr;
        if (practiceIdStr != null) {
            // An explicit practice id keeps the date already set on the note. For practice id "12"
            // and patient number 345 the files are "12-345.txt" and "12-345.tmp".
            fileName = practiceIdStr + "-" + patient.getNumber() + ".txt";
            tempFileNameStr = practiceIdStr + "-" + patient.getNumber() + ".tmp";
            setNoteDate(noteDate);
        } else {
            fileName = practiceIdStr() + "-" + patient.getNumber() + ".txt";
            tempFileNameStr = practiceIdStr() + "-" + patient.getNumber() + ".tmp";
            // Without a practice id the note is dated now, which overwrites any date set before.
            setNoteDate(new Date());
        }
        File currentNoteFile = new File(patientNotesDir, fileName);
        File fileToReadFrom = currentNoteFile;
        File tempNoteFile = new File(patientNotesDir, tempFileNameStr);

        int read = -1;
        BufferedWriter bufferedWriter = null;
        try {
            if (LOG.isLoggable(Level.INFO))LOG.info("Attempting to write patient note!");
            fileToReadFrom.canWrite();
            // New content goes to the temp file first, so the notes file is replaced by a rename
            // only once the copy and the new record are complete.
            bufferedWriter = new BufferedWriter(new FileWriter(tempNoteFile));
            if (fileToReadFrom.exists()) {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(fileToReadFrom));
                // Copies the existing notes character by character so that earlier records stay
                // ahead of the new one.
                while ((read = bufferedReader.read()) >= 0) {
                    bufferedWriter.write(read);
                }
                // Records are appended with no separator between them; the reader finds them by
                // their tags.
                bufferedWriter.write("<DATE>" + SQLUtils.dateToDBString(noteDate) + "</DATE><NOTE>" + note + "</NOTE>");
                bufferedWriter.close();
                bufferedReader.close();
                // The rename result is checked on this path, as in the branch for a first
                // note.
                fileToReadFrom.delete();
                if (!tempNoteFile.renameTo(currentNoteFile)) {
                    LOG.log(Level.SEVERE, "Failed to write patient notes to file");
                    throw new IOException("Failed to write patient notes to file");
                }
            } else {
                bufferedWriter.write("<DATE>" + SQLUtils.dateToDBString(noteDate) + "</DATE><NOTE>" + note + "</NOTE>");
                bufferedWriter.close();
                if (!tempNoteFile.renameTo(currentNoteFile)) {
                    LOG.log(Level.SEVERE, "Failed to write patient notes to file");
                    throw new IOException("Failed to write patient notes to file");
                }
            }
        } catch (SecurityException se) {
            // A SecurityException from file access is wrapped in IOException so callers handle one
            // exception type.
            if (LOG.isLoggable(Level.INFO))LOG.info("Security exception trying to write patient notes!" + se.getMessage());
            throw new IOException(se);
        } finally {
            // Closes the writer on every path; closing a writer that is already closed has no
            // effect.
            if (bufferedWriter != null) {
                bufferedWriter.close();
            }
        }

    }

    /**
     * @param practiceIdStr the practiceIdStr to set
     */
    public void setPracticeIdStr(String practiceIdStr) {
        this.practiceIdStr = practiceIdStr;
    }

    /**
     * Return the id of the current practice as a String.
     */
    private String practiceIdStr() {
        // This id forms the prefix of the file name.
        return SQLUtils.valueToParam(Practice.getInstance().getId());
    }

}
