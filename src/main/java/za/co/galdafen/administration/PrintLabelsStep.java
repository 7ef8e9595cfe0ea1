/*
 * Presents PrintLabelsPanel as a UI step titled "Print a Label". getUI creates the panel on its
 * first call, activate forwards focus to it, and accept succeeds only when the panel's
 * commitChanges has printed the labels.
 */
package za.co.galdafen.administration;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.PrintStepAction;
import za.co.galdafen.utils.validation.ValidationException;

public class PrintLabelsStep extends AbstractUIStep {

  /**
   * Stays null until getUI runs, so getUI must be called before accept or activate.
   */
  private PrintLabelsPanel ui;

  protected PrintLabelsStep(String title, String description, UIStep previousStep, UIStep nextStep) {
    super(title, description, previousStep, nextStep);
  }

  protected PrintLabelsStep(String title, String description, UIStep previousStep) {
    super(title, description, previousStep);
  }

  /**
   * Only this constructor registers the print action; the protected constructors add no action
   * group.
   */
  public PrintLabelsStep(String description, UIStep previousStep) {
    super("Print a Label", description, previousStep);
    ActionGroup actionGroup = new ActionGroup();
    actionGroup.addAction(new PrintStepAction(this));
    addActionGroup(actionGroup);
  }

  /**
   * Returns false when the expiry date does not parse, and nothing is printed in that case.
   */
  public boolean accept() throws ValidationException, IOException {

    if (!ui.commitChanges()) {
      return false;
    }

    return true;
  }

  public JComponent getUI() {
    if (ui == null) {
      ui = new PrintLabelsPanel();
    }
    return ui;
  }

  public void updateActions() {
  }

  public void activate() {
    ui.activate();
  }

}
