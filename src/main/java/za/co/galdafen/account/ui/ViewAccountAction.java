/*
 * Menu action, labelled from the string table with mnemonic A. It opens a ChooseAccountStep under
 * a new "View Account Information" task, using the step given at construction as its parent.
 */
package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;

public final class ViewAccountAction extends AbstractAction {
  private UIStep uiStep;

  public ViewAccountAction(UIStep uiStep) {
    super(Strings.getString("ViewAccountAction.Title"));
    putValue(MNEMONIC_KEY, KeyEvent.VK_A);
    putValue("infotext", "viewAccount");
    this.uiStep = uiStep;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    GaldaFen.getMainFrame().setUiStep(
        new ChooseAccountStep(new SimpleTask("View Account Information"),
            uiStep));
  }
}
