/*
 * An action that opens a credit-journal step for the account held by AccountUIShortcut; it shows
 * an HTML label and uses the keystroke GaldaFen maps to "Account.CreditNote", if any.
 */
package za.co.galdafen.account.ui;

import javax.swing.KeyStroke;

import za.co.galdafen.journals.ui.RecordCreditJournalStep;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;

public class AccountCreditNoteShortcut extends AccountUIShortcut {
    private UIStep currentStep;

    public AccountCreditNoteShortcut(UIStep currentStep) {
        putValue(NAME, "<html><body align=\"center\">Record <b>Credit Journal</b></body></html>");
        KeyStroke key = GaldaFen.getInstance().getShortcutKey(getActionKey());

        // No accelerator is set when GaldaFen has no keystroke for this action key.
        if (key != null) {
            putValue(ACCELERATOR_KEY, key);
        }
        this.currentStep = currentStep;
    }

    /**
     * Built once while uiStep is null, from the account and the current step's task at that
     * moment, with the current step as caller; later calls return the same step.
     */
    protected UIStep getUIStep() {
        if (uiStep == null) {
            uiStep = new RecordCreditJournalStep(account, currentStep.getCurrentTask(),
                    currentStep);
        }
        return uiStep;
    }

    public String getActionKey() {
        return "Account.CreditNote";
    }
}
