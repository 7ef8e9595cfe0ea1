/*
 * Shortcut action that opens the statement view for the current account. It is enabled only for a
 * non-system account and bound to the configured "Account.PrintStatement" key when one exists.
 */
package za.co.galdafen.reporting.accounts;

import javax.swing.Action;
import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountUIShortcut;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;

public class AccountStatementShortcut extends AccountUIShortcut {
    private UIStep currentStep;

    public AccountStatementShortcut(UIStep currentStep) {
        // Reads the inherited account field, so at construction the action is disabled unless an
        // account is already set.
        setEnabled(account != null);
        putValue(Action.NAME, "<html><body align=\"center\">Print<br><b>Account Statement</b></body></html>");
        KeyStroke shortcutKey = GaldaFen.getInstance().getShortcutKey(getActionKey());
        if (shortcutKey != null)
            putValue(Action.ACCELERATOR_KEY, shortcutKey);
        this.currentStep = currentStep;
    }

    public String getActionKey() {
        return "Account.PrintStatement";
    }

    protected UIStep getUIStep() {
        // Created on first use from currentStep's task and the current account, then cached in
        // uiStep for later calls.
        if (uiStep == null) {
            uiStep = ViewStatementStep.createViewStatementStep(currentStep.getCurrentTask(), currentStep, null, account);
        }
        return uiStep;
    }

    /**
     * @see za.co.galdafen.account.ui.AccountUIShortcut#setAccount(za.co.galdafen.account.Account)
     */
    @Override
    public void setAccount(Account account) {
        super.setAccount(account);
        // Disabled for system accounts as well as for a null account.
        setEnabled(account != null && !account.isSystemAccount());
    }
}
