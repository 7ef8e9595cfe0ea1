/*
 * An action that opens ChangeAccountDetailsStep for the account held by AccountUIShortcut, using
 * the keystroke GaldaFen maps to "Account.Edit" when one exists.
 */
package za.co.galdafen.account.ui;

import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;

public class AccountDetailsShortcut extends AccountUIShortcut {
    private UIStep currentStep;

    public AccountDetailsShortcut(UIStep currentStep) {
        putValue(NAME, "<html><body align=\"center\">Change Account Details</body></html>");
        KeyStroke key = GaldaFen.getInstance().getShortcutKey(getActionKey());

        if (key != null) {
            putValue(ACCELERATOR_KEY, key);
        }
        this.currentStep = currentStep;
    }

    public String getActionKey() {
        return "Account.Edit";
    }

    /**
     * Created on the first call with the account held then; later calls reuse it while uiStep
     * stays set.
     */
    protected UIStep getUIStep() {
        if (uiStep == null) {
            uiStep = new ChangeAccountDetailsStep(currentStep.getCurrentTask(),
                    currentStep, account);
        }
        return uiStep;
    }

    public void setAccount(Account acc) {
        super.setAccount(acc);
        // Disabled for a null or system account, checked after the base class has stored the
        // account.
        setEnabled(acc != null && !acc.isSystemAccount());
    }

}
