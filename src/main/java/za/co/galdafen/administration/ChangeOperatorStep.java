/*
 * Wraps an operator in an edit step: the panel is built once and bound to the operator, refreshed
 * each time the step is activated, and on a valid Accept the operator is written through the cache
 * manager's connection before control returns to the parent step.
 */
package za.co.galdafen.administration;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.administration.ui.ChangeOperatorPanel;
import za.co.galdafen.billing.Operator;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

public class ChangeOperatorStep extends AbstractUIStep
{
  private ChangeOperatorPanel ui = null;

  /**
   * Handed to the panel when it is built and written on accept.
   */
  private Operator operator;

  public ChangeOperatorStep(String name, String title, UIStep parent, UIStep previous, Operator operator)
  {
    super(name, title, parent, previous);
    this.operator = operator;

    ActionGroup actionGroup = new ActionGroup();

    actionGroup.addAction(new AcceptStepAction(this));
    actionGroup.addAction(new DiscardStepAction(this));

    addActionGroup(actionGroup);
  }

  @Override
  public void activate()
  {
    ((ChangeOperatorPanel) getUI()).refresh();
  }

  @Override
  public JComponent getUI()
  {
    if (null == ui) {
      ui = new ChangeOperatorPanel();
      ui.setOperator(operator);
    }

    return ui;
  }

  @Override
  public boolean accept() throws ValidationException, IOException
  {
    // Invalid input returns false with nothing written; accept reads ui, so getUI must have run
    // first.
    if (ui.validateAll()) {
      operator.write(CacheManager.getConnection());
      Application.getInstance().setUiStep(parentStep);
    }
    else {
      return false;
    }

    return true;
  }

}
