/*
 * Implements Actor by asking yes/no questions through a confirmation dialog titled "Delete Account
 * Members" over the current step's UI, while every other callback does nothing or answers in the
 * negative.
 */
package za.co.galdafen.administration;

import java.util.List;

import javax.swing.JOptionPane;

import za.co.galdafen.actor.Actor;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.concurrent.BackgroundTask;

public class DeletePatientActor implements Actor {

  private boolean showConfirmationDialog(String msg, boolean flg)
      throws Exception {
    Application appContext = Application.getInstance();
    // The flag argument plays no part; only an OK answer counts as consent, so closing or
    // cancelling the dialog gives false.
    return Application.showConfirmation(appContext.getCurrentStep()
        .getUI(), msg, "Delete Account Members") == JOptionPane.OK_OPTION;
  }

  public boolean confirm(String msg, boolean flg) throws Exception {
    return showConfirmationDialog(msg, flg);
  }

  public void handleError(String msg, String label, Throwable t) {
  }

  public void handleError(Throwable t) {
  }

  public void handleError(String msg) {
  }

  public boolean isSilentOverwrite() {
    return false;
  }

  public void log(String msg) {
  }

  public void notify(String msg) {
  }

  /**
   * Both retry variants answer false, so callers see no retry for any count or cause.
   */
  public boolean retry(int count, Throwable t) throws Exception {
    return false;
  }

  public boolean retry(int count, String msg) throws Exception {
    return false;
  }

  /**
   * Returns null rather than a filtered list.
   */
  public <T> List<T> confirmEach(String msg, Class<T> clazz, List<T> col) throws Exception {
    return null;
  }

  public <T> boolean confirmAll(String msg, Class<T> clazz, List<T> col) throws Exception {
    return false;
  }

  public <T> void monitorTask(BackgroundTask<T> task) {
  }

}
