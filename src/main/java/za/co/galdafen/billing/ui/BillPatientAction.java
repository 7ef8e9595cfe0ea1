/*
 * Swing action, with mnemonic B, that starts billing by switching the main frame to a
 * patient-choosing step under a new task, passing along the step it was built with.
 */
package za.co.galdafen.billing.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;

public class BillPatientAction extends AbstractAction {

    private UIStep uiStep;

    public BillPatientAction() {
        this(null);
    }

    /**
     * Construct BillPatientAction.
     * @param uiStep a valid step. If none is provided the application's current step is used when the action is performed.
     */
    public BillPatientAction(UIStep uiStep) {
        super(Strings.getString("BillPatientAction.BillPatient"));
        putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_B));
        // Extra action property read by other code under the key "infotext".
        this.putValue("infotext", "billPatient");
        this.uiStep = uiStep;
    }

    public void actionPerformed(ActionEvent evt) {
        if (uiStep == null) {
            // Fills the field on first use, so later invocations reuse that same step instead of
            // looking up the current one again.
            uiStep = Application.getInstance().getCurrentStep();
        }
        GaldaFen.getMainFrame().setUiStep(new ChooseBillingPatientStep(new SimpleTask(Strings.getString("BillPatient")), uiStep));
    }
}
