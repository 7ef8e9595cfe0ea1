/*
 * Provides an operator maintenance step that shows an OperatorPanel and offers an Add Operator
 * action. The panel is built on the first getUI call, and updateActions refreshes it once it
 * exists. The action replaces the current step with a ChangeOperatorStep for a new Operator,
 * passing along the current step and its title.
 */
package za.co.galdafen.administration;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.administration.ui.OperatorPanel;
import za.co.galdafen.billing.Operator;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

final class OperatorMaintenanceStep extends AbstractUIStep {
    private OperatorPanel ui;

    private final class NewOperatorAction extends AbstractAction {
        public NewOperatorAction() {
            putValue(NAME, "<html><body align=\"center\"><u>A</u>dd <b>Operator </b</body></html>");
            // Alt+A triggers the action, matching the underlined A in its label.
            putValue(MNEMONIC_KEY, KeyEvent.VK_A);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            Application app = Application.getInstance();

            // Read at click time rather than at construction, so the new step is linked to
            // whichever step is showing.
            UIStep cs = app.getCurrentStep();

            Application.getInstance().setUiStep(
                    new ChangeOperatorStep(cs.getTitle(), "Add Operator", null, cs, new Operator()));
        }
    }

    protected OperatorMaintenanceStep(String name, UIStep parent) {
        super("Operator", name, parent);

        ActionGroup actionGroupLast = new ActionGroup();
        actionGroupLast.addAction(new NewOperatorAction());
        addActionGroup(actionGroupLast);
    }

    @Override
    public JComponent getUI() {
        if (ui == null) {
            ui = new OperatorPanel();
        }

        return ui;
    }

    @Override
    public void updateActions() {
        // Before the panel exists there is no model to refresh.
        if (ui != null) {
            ui.refreshModel();
        }
    }

    @Override
    public boolean accept() throws ValidationException, IOException {
        return false;
    }

}
