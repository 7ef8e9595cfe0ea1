/*
 * Wraps ViewPaymentHistoryPanel as the account's Payment History step, with a Ctrl+H tool that
 * switches between hiding and showing reversed payments and reloads the panel. Choosing a payment
 * in the panel opens a ViewPaymentAllocationStep for it, with this step as the way back. getUI
 * creates the panel once, and activate relies on it having been called first.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountUIStep;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.validation.ValidationException;

public final class ViewPaymentHistoryStep extends AccountUIStep {

    ViewPaymentHistoryPanel ui;

    private final class ToggleReversedPaymentAction extends AbstractAction {

        public ToggleReversedPaymentAction() {
            putValue(NAME, "showhide");
            putValue("toggle", true);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK));
            // The icon is looked up relative to this class; if the image is not found, the action
            // simply has no icon.
            final URL resource = this.getClass().getResource("images/showhide.png");
            if(resource != null) {
                putValue(SMALL_ICON, new ImageIcon(resource));
            }
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The flag is flipped and its new value passed on; it starts true, so the first press
            // shows reversed payments.
            ui.refresh(hideReversedPayments = !hideReversedPayments);
        }
    }

    private boolean hideReversedPayments = true;

    /**
     * @param task
     * @param backStep
     * @param account
     */
    public ViewPaymentHistoryStep(final Task task, final UIStep backStep, final Account account) {
        super("Payment History", task, backStep, account);
        addTool(new ToggleReversedPaymentAction());
    }

    /**
     * Nothing is committed from this step.
     *
     * @return always false
     */
    @Override
    public boolean accept() throws ValidationException, IOException {
        return false;
    }

    /**
     * This method is responsible for creating the UIStep. The component is created once and
     * reused in future calls.
     *
     * @return <code>JComponent</code> to display to the user.
     */
    @Override
    public JComponent getUI() {
        if (ui == null) {
            ui = new ViewPaymentHistoryPanel(getAccount());
            ui.addObjectSelectionListener(new ObjectSelectionListener() {

                @Override
                public void objectSelected(final ObjectSelectionEvent event) {
                    final Transaction selection = (Transaction) event.getSelection();
                    // A null selection opens nothing.
                    if (selection != null) {
                        getMainFrame().setUiStep(new ViewPaymentAllocationStep(task,
                            ViewPaymentHistoryStep.this, selection));
                    }
                }
            });
        }
        return ui;
    }

    @Override
    public void activate() {
        // Passes the current toggle state, so reactivating the step keeps whichever view of
        // reversed payments was last chosen.
        ui.activate(hideReversedPayments);

    }

}
