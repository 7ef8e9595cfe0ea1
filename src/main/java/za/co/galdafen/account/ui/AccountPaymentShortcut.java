package za.co.galdafen.account.ui;

import javax.swing.KeyStroke;

import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.payments.ui.RecordPatientPaymentStep;
import za.co.galdafen.ui.GaldaFen;

/**
 * Implement the shortcut action for making a patient payment on an account.
 */
public class AccountPaymentShortcut extends AccountUIShortcut {
  
  /**
   * Current step
   */
  private UIStep currentStep;
  
  /**
   * Create a new instance of this class.
   * @param step UIStep current UI step
   */
  public AccountPaymentShortcut(final UIStep step) {
    super();
    putValue(NAME, "Record Patient Payment");
    // The shortcut key comes from the configured keys under getActionKey; without one no
    // accelerator is set.
    KeyStroke keyStroke = GaldaFen.getInstance().getShortcutKey(getActionKey());
    if (keyStroke != null) {
      putValue(ACCELERATOR_KEY, keyStroke);
    }
    currentStep = step;
  }
  
  /**
   * Return the action key that should be used for the current patient payment shortcut.
   */
  public String getActionKey() {
    return "Account.PatientPayment";
  }
  
  /**
   * Return the UIStep that should be Run.
   */
  protected UIStep getUIStep() {
    // The step is made once and kept, so the account set at that time stays with it even if the
    // shortcut's account changes.
    if (uiStep == null) {
      uiStep = new RecordPatientPaymentStep(currentStep.getCurrentTask(), currentStep);
      ((RecordPatientPaymentStep)uiStep).setAccount(account);
    }
    return uiStep;
  }
  
}
