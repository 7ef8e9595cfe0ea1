/*
 * Action that opens a PatientNotesStep for its patient in the current step's task, labelled View /
 * Add Patient Notes with V as its mnemonic.
 */
package za.co.galdafen.patient.ui;

import java.awt.event.KeyEvent;

import javax.swing.Action;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;

public class PatientNotesShortcut extends PatientUIShortcut {

    public PatientNotesShortcut(UIStep uiStep, Patient newPatient) {
        super(uiStep, newPatient);
        putValue(Action.NAME, "<html><body align=\"center\"><u>V</u>iew / Add<br><b>Patient Notes</b></body></html>");
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
    }
    
    public String getActionKey() {
        return "Patient.ViewNotes";
    }

    protected UIStep getUIStep() {
        PatientNotesStep step = null;
        try {
            // Creating the step builds the notes report. A CacheException from that is shown to
            // the user, and null is returned.
            step = PatientNotesStep.create(uiStep.getCurrentTask(), uiStep, patient);
        } catch (CacheException e) {
            GaldaFen.showException(e);
        }
        return step;
    }

}
