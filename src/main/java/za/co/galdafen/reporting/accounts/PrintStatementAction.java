/*
 * Account action that shows the statement view step for the selected account in the main frame,
 * and is disabled for accounts with negative numbers.
 */
package za.co.galdafen.reporting.accounts;

import java.awt.event.ActionEvent;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountAction;
import za.co.galdafen.account.ui.AccountUIStep;
import za.co.galdafen.ui.GaldaFen;

public final class PrintStatementAction extends AccountAction {
    private final AccountUIStep step;

    public PrintStatementAction(AccountUIStep accuistep) {
        super("<html><body align=\"center\">View / Print<br><b><u>S</u>tatement</b></body></html>");
        step = accuistep;
        putValue(MNEMONIC_KEY, Integer.valueOf((int) 'S'));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Passes this step and its parent to the new view; a null result leaves the main frame
        // unchanged.
        ViewStatementStep uiStep = ViewStatementStep.createViewStatementStep(step.getCurrentTask(), step, step.getParentStep(), getAccount());
        if (uiStep != null)
            GaldaFen.getMainFrame().setUiStep(uiStep);
    }

    /**
     * @see za.co.galdafen.account.ui.AccountAction#setAccount(za.co.galdafen.account.Account)
     */
    @Override
    public void setAccount(Account account) {
        super.setAccount(account);
        // Only ever disables: a negative account number turns the action off, while any other
        // account keeps whatever state super.setAccount left.
        if (account != null && account.getNumber() < 0L) setEnabled(false);
    }
}
