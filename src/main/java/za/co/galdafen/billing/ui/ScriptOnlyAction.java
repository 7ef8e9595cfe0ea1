/*
 * Swing action labelled Script Only, with O as its mnemonic, that starts script creation for the
 * patient last given to setPatient.
 */
package za.co.galdafen.billing.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

import za.co.galdafen.patient.Patient;

/**
 * Script Only Action
 */
public class ScriptOnlyAction extends AbstractAction {

   private Patient patient;

   public ScriptOnlyAction() {
      putValue(NAME, "<html><body align=\"center\"><b>Script <u>O</u>nly</body></html>");
      putValue(MNEMONIC_KEY, KeyEvent.VK_O);
   }

   /**
    * Keeps the action enabled only while a patient is set.
    */
   public void setPatient(Patient patient) {
      this.patient = patient;
      this.setEnabled(patient != null);
   }

   /*
    * (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   public void actionPerformed(ActionEvent e) {
      // Only the patient is passed; doctor, date of service, option and venue are left null.
      new ScriptCreator(patient, null, null, null, null).createScript();
   }
}
