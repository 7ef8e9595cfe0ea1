/*
 * Presents remittances in a ViewRemittancePanel, with grouped actions to view or print the
 * selected remittance and to reverse it, plus a Ctrl+H tool that toggles hiding of reversed
 * remittances. Printing, and choosing a remittance in the panel, both build a
 * MedAidRemittanceReport with the panel's current order and move to a print preview that returns
 * to this step. Reversal checks the remittance, asks for confirmation and runs
 * PaymentBatch.reverse inside one database transaction, then marks the row reversed in the panel.
 * The panel is created once in getUI, which must run before activate.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.printing.ReversedPrintPreviewStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class ViewRemittanceStep extends AbstractUIStep {

    private ViewRemittancePanel ui;

    /**
     * Starts false, so reversed remittances are shown until the first toggle.
     */
    private boolean hide = false;

  /**
     * Called to toggle the state of reversed remittances
     *
     */
    private final class ToggleReversedRemittancesAction extends AbstractAction {

        public ToggleReversedRemittancesAction() {
            putValue(NAME, "showhide");
            putValue("toggle", true);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK));
            putValue(SMALL_ICON, Application.getInstance().getTinyIcon("showhide.png"));
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Flips hide and passes its new value to the panel in one expression.
            ui.refresh(hide = !hide);
        }
    }

    private class PrintRemittanceAction extends AbstractAction {

        public PrintRemittanceAction() {
            // The underlined R in the label matches the mnemonic key set below.
            super("<html><body align=\"center\">View / Print <br><b><u>R</u>emittance</b></body></html>");
            putValue(MNEMONIC_KEY, KeyEvent.VK_R);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Nothing happens without a selection; the preview is told whether the selected
            // remittance is reversed.
            if (ui.getSelectedRemittance() != null){
                final MedAidRemittanceReport report = new MedAidRemittanceReport(
                    ui.getSelectedRemittance(), ui.getOrder());
                getMainFrame().setUiStep(ReversedPrintPreviewStep.createJasperPreview(
                    report, task, ViewRemittanceStep.this, ui.getSelectedRemittance().isReversed()));
            }
        }
    }

    private class ReverseRemittanceAction extends AbstractAction {

        public ReverseRemittanceAction() {
            super("<html><body align=\"center\">Re<u>v</u>erse <br><b>Remittance</b></body></html>");
            putValue(MNEMONIC_KEY, KeyEvent.VK_V);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            final PaymentBatch selectedRemittance = ui.getSelectedRemittance();
            if(selectedRemittance != null) {

                // Three checks run in order, and each one ends the action with a message: the
                // remittance is already reversed, isRemittanceReversable rejects it, or the user
                // does not confirm.
                if(selectedRemittance.isReversed()) {
                    Application.showValidationError("This remittance has already been reversed");
                    return;
                }

                if (!isRemittanceReversable(selectedRemittance)) {
                    Application.showValidationError("<html>This remittance cannot be reversed.<br> " +
                            "It was done on a version of GaldaFen that did not support line level payments." +
                            "</html>");
                    return;
                }

                if(Application.showConfirmation("Are you sure you want to reverse this remittance ? ",
                                                "Reverse Remittance") != JOptionPane.OK_OPTION) {
                    return;
                }

                Connection connection = null;
                try {
                    // Auto-commit is turned off so reverse runs as a single transaction: commit
                    // keeps all of its changes, and any exception rolls them all back.
                    connection = CacheManager.createConnection();
                    connection.setAutoCommit(false);
                    selectedRemittance.reverse(connection);
                    connection.commit();
                    // The panel row is marked reversed only after the commit succeeds.
                    ui.setReversed(ui.getSelectedRow());

                    Application.showInformation("The selected remittance has now been reversed", "Reversal Complete");
                } catch (final Exception e1) {
                    if (connection != null) {
                        try {
                            connection.rollback();
                        } catch (final SQLException e2) {
                            LogUtils.logException(e2);
                        }
                    }
                    Application.showException(e1);
                } finally {
                    // The connection is closed on every path, including after a rollback.
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (final SQLException e3) {
                            LogUtils.logException(e3);
                        }
                    }
                }
            }
        }

        private boolean isRemittanceReversable(final PaymentBatch selectedRemittance) {
            // When the check for a 'transaction' table in the 'public' schema returns no row or a
            // false value, the remittance is treated as reversible without further checks.
            final Object[][] tablesExists = CacheManager.executeQuery(
                    "select public.table_exists('public', 'transaction')");
            if (tablesExists == null|| tablesExists.length <= 0 || !SQLUtils.fieldToBoolean(tablesExists[0][0])) {
                // if new table transaction table doesn't exist then it's ok
                return true;
            }

            // Otherwise the query stored under "MAPayment.OldMAPaymentExists" runs with the
            // remittance id as its parameter. The remittance is reversible when that query returns
            // no rows or its first cell is 0 or less; a value of 2, for example, blocks the
            // reversal.
            final Object[][] result = CacheManager.executeQuery(
                Strings.formatString("MAPayment.OldMAPaymentExists",
                    new Object[] {SQLUtils.valueToParam(selectedRemittance.getId())}));
            return (result == null || result.length <= 0 || SQLUtils.fieldToInt(result[0][0]) <= 0);
        }

    }


    /**
     * Creates the step for the current task, returning to the current step.
     */
    public ViewRemittanceStep() {
        // Uses the application's current step both as the source of the task and as the step to go
        // back to.
        this(Application.getInstance().getCurrentStep().getCurrentTask(),
            Application.getInstance().getCurrentStep());
    }

    /**
     * @param task
     * @param backStep
     */
    public ViewRemittanceStep(final Task task, final UIStep backStep) {
        super("Remittances", task, backStep, backStep);

        final ActionGroup group = new ActionGroup();
        group.addAction(new PrintRemittanceAction());
        group.addAction(new ReverseRemittanceAction());
        addActionGroup(group);

        addTool(new ToggleReversedRemittancesAction());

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
     * This method is responsible for creating the UIStep. The component does not need configuring
     * in any special way.
     *
     * @return <code>JComponent</code> to display to the user.
     */
    @Override
    public JComponent getUI() {
        if(ui == null) {
            ui = new ViewRemittancePanel();
            ui.addObjectSelectionListener(new ObjectSelectionListener() {

                @Override
                public void objectSelected(final ObjectSelectionEvent event) {
                    // Selections that are not a PaymentBatch, including null, are ignored.
                    if (event.getSelection() instanceof PaymentBatch){
                        final MedAidRemittanceReport report = new MedAidRemittanceReport(
                            (PaymentBatch) event.getSelection(), ui.getOrder());
                        getMainFrame().setUiStep(ReversedPrintPreviewStep.createJasperPreview(
                            report, task, ViewRemittanceStep.this,
                            ((PaymentBatch) event.getSelection()).isReversed()));
                    }
                }
            });
        }
        return ui;
    }

    @Override
    public void updateActions() {
    }

    @Override
    public void activate() {
        // Depends on getUI having created the panel.
        ui.activate();
    }

}
