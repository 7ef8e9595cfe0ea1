/*
 * A wizard step where the user picks an account and then moves on to recording a patient payment.
 * The chooser panel is built on the first getUI call, and its selection listener remembers the
 * latest Account chosen. The Record Payment action hands that account to a new
 * RecordPatientPaymentStep, which the main frame then shows with this step as its parent.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountChooserPanel;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.validation.ValidationException;

class ChoosePaymentAccountStep extends AbstractUIStep {

    private Account account = null;
    private AccountChooserPanel ui;

    public ChoosePaymentAccountStep(String task, UIStep parent) {
        super(Strings.getString("ChoosePaymentAccountStep.ChooseAccount"), task, parent);
        ActionGroup group = new ActionGroup();
        group.addAction(new RecordPaymentAction());
        addActionGroup(group);
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.oaf.UIStep#getUI()
     */
    public JComponent getUI() {
        // The panel is built once and reused, so the listener is attached a single time and the
        // remembered account survives repeated getUI calls.
        if (ui == null) {
            ui = new AccountChooserPanel();
            ui.addObjectSelectionListener(new ObjectSelectionListener() {
                public void objectSelected(ObjectSelectionEvent event) {
                    // Selections that are not Account instances are ignored and leave the previous
                    // choice in place.
                    if (event.getSelection() instanceof Account) {
                        account = (Account) event.getSelection();
                    }
                }
            });
        }
        return ui;
    }

    public boolean accept() throws ValidationException, IOException {
        return false;
    }

    private class RecordPaymentAction extends AbstractAction {

        public RecordPaymentAction() {
            super();
            putValue(Action.NAME, Strings.getString("ChoosePaymentAccountStep.RecordPayment"));
            // Alt+R triggers the action from the keyboard.
            putValue(Action.MNEMONIC_KEY, (int) 'R');
        }

        public void actionPerformed(ActionEvent event) {
            // Passing this step as parent links the new step back to the chooser.
            RecordPatientPaymentStep step = new RecordPatientPaymentStep(task, ChoosePaymentAccountStep.this);
            // The account is null if nothing was selected before the action fired.
            step.setAccount(account);
            GaldaFen.getMainFrame().setUiStep(step);
        }

    }
}
