/*
 * Shows a patient's notes as a print-preview report, with an action to add a note. create fills
 * the report parameters, builds the Jasper document and wraps it in the step; the other two
 * factory methods only forward to it. AddNotesAction asks for a note in a dialog and appends it
 * through PatientNote.write. It then builds a fresh report and swaps it in, so the preview
 * includes the new note.
 */
package za.co.galdafen.patient.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.payments.ui.PatientNotesDialog;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.PrintPreviewStep;
import za.co.galdafen.reporting.PatientNotesReport;
import za.co.galdafen.reporting.PatientsNotesDataSource;

public class PatientNotesStep extends PrintPreviewStep {

    private static boolean viewOnly = false;

    public static final PatientNotesStep create(String title, UIStep uiStep,
            Patient patient)
            throws CacheException {
        // The range runs from one millisecond after the Java epoch to now, and reportDate is given
        // the start of that range.
        Date startDate = new Date(1);
        Date endDate = new Date();
        // Sized for the three parameters put below.
        Map<String, Object> params = new HashMap<String, Object>(3);
        params.put("reportDate", startDate);
        params.put("title", "Patient Notes");
        params.put("practiceName", Practice.getInstance().getName());
        String reportName = "Patient Notes Report";
        PatientNotesReport report = new PatientNotesReport(reportName, startDate, endDate, params, patient );
        JasperDocumentBuilder builder = new JasperDocumentBuilder(report);
        // The document is built before the step is made, and the constructor then reads
        // report.getDocumentName.
        builder.buildDocument();
        return new PatientNotesStep(report, reportName, uiStep, viewOnly, patient);
    }

    PatientNotesStep(PatientNotesReport report, String reportName,
            UIStep anUiStep, boolean viewOnly, Patient patient) throws CacheException {
        // Adds a single action group, holding the add-notes action, to the preview.
        super(report, report.getDocumentName(), reportName, anUiStep);
        ActionGroup actions = new ActionGroup();
        actions.addAction(new AddNotesAction());
        addActionGroup(actions);

    }
    
    private class AddNotesAction extends AbstractAction {

        public AddNotesAction() {
            putValue(AbstractAction.NAME, "<html><body align=\"center\">Add <b><u>N</u>otes</b></body></html>");
            putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_N);
        }

        public void actionPerformed(ActionEvent evt) {
            // The patient comes from the data source of the document now shown, so the note goes
            // to the patient of the current report.
            Patient patient = ((PatientsNotesDataSource) doc.getDataSource()).getPatient();
            PatientNotesDialog pDlg = new PatientNotesDialog();
            pDlg.setVisible(true);
            if (!pDlg.isCancelled()) {
                String note = pDlg.getNote();
                try {
                    // No practice id is set, so write files the note under the current practice
                    // and dates it now.
                    PatientNote pNote = new PatientNote();
                    pNote.setNote(pDlg.getNote());
                    pNote.write(patient);
                    // The new report reuses the current document's parameters.
                    PatientNotesReport newReport = new PatientNotesReport("Patient Notes Report", new Date(), new Date(), doc.parms, patient);
                    new JasperDocumentBuilder(newReport).buildDocument();
                    setDocument(newReport);
                } catch (Exception e) {
                    // Any failure is shown to the user. setDocument is reached only after the note
                    // is written and the new report is built.
                    Application.showException("Failed to write Patient Note", e);
                }
            }
        }
    }

    public static PatientNotesStep createPatientNotesStep(String title,
            UIStep uiStep, Patient patient)
            throws CacheException {
        return PatientNotesStep.create(title, uiStep, patient);
    }

    public static PatientNotesStep create(Task task, UIStep uiStep,
            Patient patient)
            throws CacheException {
        // The task's title is passed on as the title.
        return PatientNotesStep.create(task.getTitle(), uiStep, patient);
    }
}
