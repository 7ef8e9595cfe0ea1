/*
 * Action that opens the debit note step for the current account. The constructor sets an HTML
 * button label and, if GaldaFen has one, an accelerator for this action key. getUIStep builds a
 * fresh bill with the private option and wraps it in a DebitNoteStep whose parent is the step
 * given to the constructor.
 */
package za.co.galdafen.billing.ui;

import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.KeyStroke;

import za.co.galdafen.account.ui.AccountUIShortcut;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;

public class DebitNoteShortcut extends AccountUIShortcut
{
      private UIStep parentStep;

      public DebitNoteShortcut(UIStep parent)
      {
            this.parentStep = parent;
            putValue(Action.NAME, "<html><body align=\"center\">Create <b><u>D</u>ebit Note</body></html>");
            KeyStroke key = GaldaFen.getInstance().getShortcutKey(getActionKey());
            if (key != null)
            {
                  putValue(Action.ACCELERATOR_KEY, key);
            }

      }

      public String getActionKey()
      {
            return "Account.DebitNote";
      }

      protected UIStep getUIStep()
      {
            // With no account selected, no step is produced.
            if (account == null)
            {
                  return null;
            }
            Bill bill = Bill.createBill(account);
            bill.setMedicalAidOption(Option.getPrivateOption());
            // When date storing is enabled, restores the last saved billing date from this
            // package's user preferences. The default of -1 gives a non-positive time, so a
            // missing entry leaves the bill's date untouched.
            if (Parameters.getBoolean("Billing.StoreDate", Boolean.FALSE))
            {
                  Date last = new Date(Preferences.userNodeForPackage(getClass()).getLong("LastBillingDate", -1l));
                  if (last.getTime() > 0)
                  {
                        bill.setBillingDate(last);
                  }
            }

            // The system account flag is passed as the step's disableDebitNotesWithVat argument.
            boolean account_is_system_debtors_account = account.isSystemAccount();
            uiStep = new DebitNoteStep(parentStep.getCurrentTask(), parentStep, bill, account_is_system_debtors_account);
            return uiStep;
      }
}
