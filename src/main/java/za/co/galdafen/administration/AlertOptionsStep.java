/*
 * Presents AlertOptionPanel as an "Alert Settings" step with Accept and Discard actions. Accepting
 * stores the panel's settings and returns to the parent step.
 */
package za.co.galdafen.administration;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

public class AlertOptionsStep extends AbstractUIStep {
    /**
     * The panel is created with the step, so saved settings are loaded into it at that point.
     */
    private AlertOptionPanel ui = new AlertOptionPanel();

    public AlertOptionsStep(String caption, UIStep parentStep) {
        super("Alert Settings", caption, null, parentStep);
        ActionGroup group = new ActionGroup();
        group.addAction(new AcceptStepAction(this));
        group.addAction(new DiscardStepAction(this));
        addActionGroup(group);
    }

    /**
     * Commits the changes made in the UI and returns to the parent step.
     */
    @Override
    public boolean accept() throws ValidationException, IOException {
        // commit runs before navigating back. It logs its own IO errors, so this method always
        // returns true.
        ui.commit();
        getMainFrame().setUiStep(getParentStep());
        return true;
    }

    @Override
    public JComponent getUI() {
        // ui is set when the step is constructed, so this returns the same panel whose edits
        // accept commits.
        if (ui == null)
            ui =  new AlertOptionPanel();
        return ui;
    }

}
