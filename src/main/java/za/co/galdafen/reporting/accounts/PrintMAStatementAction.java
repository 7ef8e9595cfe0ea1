/*
 * Account action that asks which kind of medical aid statement to show, loads the matching
 * outstanding data for the account and switches the main frame to the chosen view step. A load
 * failure is shown to the user and the current step is kept.
 */
package za.co.galdafen.reporting.accounts;

import java.awt.event.ActionEvent;
import java.io.IOException;

import za.co.galdafen.account.ui.AccountAction;
import za.co.galdafen.account.ui.AccountUIStep;
import za.co.galdafen.account.ui.MAStatementTypeChooser;
import za.co.galdafen.account.ui.ViewMAInvoicesStep;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.ui.GaldaFen;

public final class PrintMAStatementAction extends AccountAction {
    private final AccountUIStep step;

    public PrintMAStatementAction(AccountUIStep accuistep) {
        super("<html><body align=\"center\">View / Print<br><b><u>M</u>ed Aid Statement</b></body></html>");
        step = accuistep;
        putValue("MnemonicKey", 77);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MAStatementTypeChooser chooser = new MAStatementTypeChooser(GaldaFen.getMainFrame());
        // The choice is read as soon as setVisible returns, and a cancelled chooser ends the
        // action at once.
        chooser.setVisible(true);
        if (chooser.isCancelled()) return;

        AccountUIStep uiStep = null;
        // Statement mode loads the schemes with outstanding bills, and invoice mode loads the
        // outstanding bills themselves.
        if (chooser.isMaStatement()) {
            Scheme schemes[];
            try {
                schemes = account.getSchemesWithOutstandingBills();
            } catch (IOException ex) {
                GaldaFen.showException(ex);
                return;
            }
            uiStep = ViewMAStatementStep.createViewMAStatementStep(step.getCurrentTask(), step,
                    step.getParentStep(), getAccount(), schemes);
        } else if (chooser.isUseInvoice()) {
            Bill bills[];
            try {
                bills = account.getOutstandingBills();
            } catch (IOException ex) {
                GaldaFen.showException(ex);
                return;
            }
            uiStep = ViewMAInvoicesStep.createViewMAStatementStep(step.getCurrentTask(), step,
                    step.getParentStep(), getAccount(), bills);
        }

        // If the chooser reports neither mode, uiStep stays null and the main frame keeps its
        // current step.
        if (uiStep != null)
            GaldaFen.getMainFrame().setUiStep(uiStep);
    }

}
