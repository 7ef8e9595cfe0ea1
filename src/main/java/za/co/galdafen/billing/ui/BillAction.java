/*
 * Menu or button action that, when fired, starts a new bill for the patient of the given step
 * under the given medical aid option by way of BillCreator.
 */
package za.co.galdafen.billing.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.patient.ui.PatientUIStep;

@SuppressWarnings("serial")
class BillAction extends AbstractAction {
    private PatientUIStep parentStep;
    private Option medicalAidOption;

    public BillAction(PatientUIStep step, String label, int mnemonicKey, Option medicalAidOption) {
        this(step, label, mnemonicKey, medicalAidOption, null);
    }

    public BillAction(PatientUIStep step, String label, int mnemonicKey, Option medicalAidOption, String infoText) {
        super(label);
        this.parentStep = step;
        this.medicalAidOption = medicalAidOption;
        putValue(Action.MNEMONIC_KEY, Integer.valueOf(mnemonicKey));
        if (infoText != null)
            putValue("infotext", infoText);
    }

    public void actionPerformed(ActionEvent e) {
        // The patient is read at the moment the action fires, not when it is built.
        BillCreator bc = new BillCreator(parentStep.getPatient(), null, null, medicalAidOption, null);
        bc.createBill();
    }
}
