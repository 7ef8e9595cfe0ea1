/*
 * Wraps DefaultMessagePanel as a step with accept and discard actions, saving the message and
 * returning to the parent step when accepted.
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

public class DefaultMessageStep extends AbstractUIStep {
  private DefaultMessagePanel ui;

  protected DefaultMessageStep(String actionName, UIStep parent) {
    super("Default Message", actionName, null, parent);
    ActionGroup actions = new ActionGroup();
    actions.addAction(new AcceptStepAction(this));
    actions.addAction(new DiscardStepAction(this));
    addActionGroup(actions);
  }

  @Override
  public boolean accept() throws ValidationException, IOException {
    // Relies on getUI having created the panel first; an empty message stops the step here without
    // saving or navigating.
    if (!ui.validateMessage())
      return false;
    ui.write();
    getMainFrame().setUiStep(getParentStep());
    return true;
  }

  @Override
  public JComponent getUI() {
    if (ui == null) {
      ui = new DefaultMessagePanel();
    }
    return ui;
  }

}
