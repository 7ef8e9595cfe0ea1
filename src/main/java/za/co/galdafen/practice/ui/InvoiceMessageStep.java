/*
 * UI step that shows an InvoiceMessagePanel with accept and discard actions. It goes back to the
 * parent step only after the panel has committed its changes.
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

final class InvoiceMessageStep extends AbstractUIStep {
    /**
     * Built as soon as the step is created, so the stored note is loaded at construction and the
     * null check in getUI does not fire here.
     */
    private InvoiceMessagePanel ui = new InvoiceMessagePanel();

    protected InvoiceMessageStep(String title, UIStep parentStep) {
        super("Invoice Message Settings", title, null, parentStep);
        ActionGroup group = new ActionGroup();
        group.addAction(new AcceptStepAction(this));
        group.addAction(new DiscardStepAction(this));
        addActionGroup(group);
    }

    @Override
    public boolean accept() throws ValidationException, IOException {
        // If commitChanges fails, the step stays on screen and accept returns false.
        if (!ui.commitChanges()) {
            return false;
        }

        // The parent step is shown only after a successful commit.
        getMainFrame().setUiStep(getParentStep());
        return true;
    }

    @Override
    public JComponent getUI() {
        if (ui == null) {
            ui = new InvoiceMessagePanel();
        }
        return ui;
    }


}
