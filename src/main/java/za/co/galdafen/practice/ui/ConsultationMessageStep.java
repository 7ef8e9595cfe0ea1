/*
 * Hosts ConsultationMessagePanel as a UI step with accept and discard actions. accept commits the
 * panel. If the commit succeeds, the main frame goes back to the parent step; if it fails, this
 * step stays on screen.
 */
package za.co.galdafen.practice.ui;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

final class ConsultationMessageStep extends AbstractUIStep {

    /**
     * Created when the step is constructed, so getUI's null branch only runs if this field is
     * later cleared.
     */
    private ConsultationMessagePanel ui = new ConsultationMessagePanel();

    protected ConsultationMessageStep(String message, UIStep parentStep) {
        super("Medical Consultation Record Message", message, null, parentStep);

        ActionGroup actionGroup = new ActionGroup();
        actionGroup.addAction(new AcceptStepAction(this));
        actionGroup.addAction(new DiscardStepAction(this));
        addActionGroup(actionGroup);
    }

    @Override
    public boolean accept() throws ValidationException, IOException {
        // A false result from commitChanges keeps the user on this step, with the error already
        // shown by the panel.
        if (!ui.commitChanges()) {
            return false;
        } else {
            getMainFrame().setUiStep(getParentStep());
            return true;
        }
    }

    public JComponent getUI() {
        if (ui == null) {
            ui = new ConsultationMessagePanel();
        }
        return ui;
    }

}
