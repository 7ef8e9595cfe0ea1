/*
 * Hosts ICD10Panel as a browsing step whose accept action only returns to the previous step,
 * building the panel on the first getUI call.
 */
package za.co.galdafen.administration;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

public class ICD10Step extends AbstractUIStep {
  private ICD10Panel ui;

  public ICD10Step(String uiStep, UIStep parentStep) {
    super("ICD10 Browser", uiStep, parentStep);
  }

  @Override
  public boolean accept() throws ValidationException, IOException {
    // Nothing is validated or saved here, so accepting always succeeds.
    getMainFrame().setUiStep(getPreviousStep());
    return true;
  }

  @Override
  public JComponent getUI() {
    if (ui == null) {
      ui = new ICD10Panel();
    }
    return ui;
  }
}
