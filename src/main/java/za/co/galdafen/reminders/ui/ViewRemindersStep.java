/*
 * Wraps ViewRemindersPanel as a UI step, with a Record Reminder action (left out when enableRecord
 * is false) and a Close Reminders action. getUI creates the panel on its first call. activate,
 * refreshUI and both actions use that panel, so getUI must run before any of them. Each action
 * reloads the panel after its work so the table shows new or closed reminders.
 */
package za.co.galdafen.reminders.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public class ViewRemindersStep extends AbstractUIStep {

    private ViewRemindersPanel ui;
    private Patient patient;

    public ViewRemindersStep(Task currentTask, UIStep previousStep, Patient patient) {
        // The record action is included by default.
        this(currentTask, previousStep, patient, true);
    }

    public ViewRemindersStep(Task currentTask, UIStep previousStep, Patient patient, boolean enableRecord) {
        super("View Reminders", currentTask, previousStep, previousStep);
        this.patient = patient;
        ActionGroup g = new ActionGroup();
        if (enableRecord)
            g.addAction(new RecordReminderStepAction());
        g.addAction(new CloseStepAction());
        addActionGroup(g);
    }

    @Override
    public JComponent getUI() {
        if (ui == null) {
            ui = new ViewRemindersPanel(patient);
        }
        return ui;
    }

    @Override
    public void activate() {
        // Reloads the reminders every time activate is called.
        ui.refresh();
        ui.activate();
    }

    private class RecordReminderStepAction extends AcceptStepAction {

        public RecordReminderStepAction() {
            super(ViewRemindersStep.this);

            putValue(Action.NAME, "<HTML><b><u>R</u>ecord Reminder</b></HTML>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The record step gets this step as its previous step; refreshUI runs as soon as
            // setUiStep returns.
            GaldaFen.getMainFrame().setUiStep(new RecordReminderStep(task, ViewRemindersStep.this, patient));
            refreshUI();
        }
    }

    private class CloseStepAction extends AcceptStepAction {

        public CloseStepAction() {
            super(ViewRemindersStep.this);

            putValue(Action.NAME, "<HTML><b><u>C</u>lose Reminders</b></HTML>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ViewActiveRemindersDialog dialog = new ViewActiveRemindersDialog(GaldaFen.getMainFrame());
            dialog.setVisible(true);
            // The result is read straight after setVisible returns. On cancel, nothing is updated
            // and the table is not reloaded; otherwise updateReminders applies the dialog's
            // changes before the reload.
            if (dialog.cancelled())
                return;
            dialog.updateReminders();
            refreshUI();
        }

    }

    public void refreshUI() {
        ui.refresh();
    }

    @Override
    public boolean accept() throws ValidationException, IOException {
        // No checks are made; accept always succeeds.
        return true;
    }
}
