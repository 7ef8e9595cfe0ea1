/*
 * Maintenance menu step. It shows a logo panel and offers three action groups, and each action
 * sends the UI to a settings sub-step. The first group covers practice details and options,
 * statement, invoice and consultation messages, and email and SMS settings. The second covers
 * admin fees, and the third covers the label designer and alert options. Every sub-step receives
 * this step as its parent, which is how it can come back here. Sub-steps get either the task's
 * title or the task object itself, depending on what their constructor takes.
 */
package za.co.galdafen.practice.ui;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.administration.AlertOptionsStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.labeldesigner.LabelDesignerStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public final class MaintenanceStep extends AbstractUIStep {
    private MaintenanceMenuPanel ui;

    public MaintenanceStep(String title, UIStep parentStep) {
        super("Maintenance", title, parentStep, parentStep);
        // Each ActionGroup is registered as it is filled, and a new group is started for the next
        // set of actions.
        ActionGroup actions = new ActionGroup();
        actions.addAction(new PracticeDetailsAction());
        actions.addAction(new PracticeOptionsAction());
        actions.addAction(new StatementMessagesAction());
        actions.addAction(new InvoiceMessagesAction());
        actions.addAction(new ConsultationMessagesAction());
        actions.addAction(new EmailSettingsAction());
        addActionGroup(actions);

        actions = new ActionGroup();
        actions.addAction(new UserAdminFeeAction());
        addActionGroup(actions);

        actions = new ActionGroup();
        actions.addAction(new LabelDesignerAction());
        actions.addAction(new AlertOptionAction());
        addActionGroup(actions);
    }

    @Override
    public JComponent getUI() {
        // The panel is created on the first request and the same instance is returned after that.
        if (ui == null) {
            ui = new MaintenanceMenuPanel();
        }
        return ui;
    }

    @Override
    public boolean accept() throws ValidationException, IOException {
        return false;
    }

    private class PracticeDetailsAction extends AbstractAction {
        public PracticeDetailsAction() {
            // The <u> tag in the HTML label underlines the same letter that MNEMONIC_KEY sets as
            // the mnemonic.
            super("<html><body align=\"center\"><b><u>P</u>ractice Details</b></body></html>");
            putValue(Action.MNEMONIC_KEY, new Integer('P'));
        }
        public void actionPerformed(ActionEvent e) {
            // task is inherited from AbstractUIStep. Only its title is passed on to the sub-step.
            GaldaFen.getMainFrame().setUiStep(new ChangePracticeDetailsStep(task.getTitle(), MaintenanceStep.this));
        }
    }

    private class PracticeOptionsAction extends AbstractAction {
        public PracticeOptionsAction() {
            super("<html><body align=\"center\"><b>Practice <u>O</u>ptions</b></body></html>");
            putValue(Action.MNEMONIC_KEY, new Integer('O'));
        }
        public void actionPerformed(ActionEvent e) {
            GaldaFen.getMainFrame().setUiStep(new ChangePracticeOptionsStep(task.getTitle(), MaintenanceStep.this));
        }
    }

    private class UserMaintenanceAction extends AbstractAction {
        public UserMaintenanceAction() {
            super("<html><body align=\"center\"><b><u>U</u>ser Maintenance</b></body></html>");
            putValue(Action.MNEMONIC_KEY, new Integer('U'));
        }
        public void actionPerformed(ActionEvent e) {
            // Unlike the title-based steps, UserMaintenanceStep receives the task object itself
            // and the Practice singleton.
            MaintenanceStep.getMainFrame().setUiStep(
                new UserMaintenanceStep(task, MaintenanceStep.this, Practice.getInstance()));
        }
    }

    private class StatementMessagesAction extends AbstractAction {
        public StatementMessagesAction() {
            super("<html><body align=\"center\"><b><u>S</u>tatement Settings</b></body></html>");
            putValue(Action.MNEMONIC_KEY, new Integer('S'));
        }
        public void actionPerformed(ActionEvent e) {
            // StatementMessagesStep takes the task title and this step as its parent.
            MaintenanceStep.getMainFrame().setUiStep(
                new StatementMessagesStep(task.getTitle(), MaintenanceStep.this));
        }
    }

    private class InvoiceMessagesAction extends AbstractAction {
        public InvoiceMessagesAction() {
            super("<html><body align=\"center\"><b><u>I</u>nvoice Settings</b></body></html>");
            putValue(Action.MNEMONIC_KEY, new Integer('I'));
        }
        public void actionPerformed(ActionEvent e) {
            // Opens InvoiceMessageStep, which commits the invoice note and then returns to this
            // step.
            MaintenanceStep.getMainFrame().setUiStep(
                new InvoiceMessageStep(task.getTitle(), MaintenanceStep.this));
        }
    }

    private class ConsultationMessagesAction extends AbstractAction {
        public ConsultationMessagesAction() {
            super("<html><body align=\"center\"><b><u>C</u>onsult Record Message</b></body></html>");
            putValue(Action.MNEMONIC_KEY, new Integer('C'));
        }
        public void actionPerformed(ActionEvent e) {
            // ConsultationMessageStep follows the same title-and-parent pattern.
            MaintenanceStep.getMainFrame().setUiStep(
                new ConsultationMessageStep(task.getTitle(), MaintenanceStep.this));
        }
    }

    private class UserAdminFeeAction extends AbstractAction {
        public UserAdminFeeAction() {
            super("<html><body align=\"center\"><>Maintain<><br><b><u>A</u>dmin Fees </b></body></html>");
            putValue(Action.MNEMONIC_KEY, new Integer('A'));
        }
        public void actionPerformed(ActionEvent e) {
            // The admin fees step, like user maintenance, takes the task object and the Practice
            // singleton.
            MaintenanceStep.getMainFrame().setUiStep(
                    new UserAdminFeesMaintenanceStep(task, MaintenanceStep.this, Practice.getInstance()));

        }
    }

    private class EmailSettingsAction extends AbstractAction {
        public EmailSettingsAction() {
            super("<html><body align=\"center\"><b><u>E</u>mail & SMS Settings</b></body></html>");
            putValue(Action.MNEMONIC_KEY, new Integer('E'));
        }
        public void actionPerformed(ActionEvent e) {
            // EmailSettingsStep receives the task object rather than its title.
            MaintenanceStep.getMainFrame().setUiStep(new EmailSettingsStep(task, MaintenanceStep.this));
        }
    }

    private class LabelDesignerAction extends AbstractAction {
        public LabelDesignerAction() {
            super("<html><body align=\"center\"><b><u>L</u>abel Designer</b></body></html>");
            putValue(Action.MNEMONIC_KEY, new Integer('L'));
        }
        public void actionPerformed(ActionEvent e) {
            // LabelDesignerStep comes from the printing package but is opened the same way as the
            // other steps.
            MaintenanceStep.getMainFrame().setUiStep(new LabelDesignerStep(task.getTitle(), MaintenanceStep.this));
        }
    }

    private class AlertOptionAction extends AbstractAction {
        public AlertOptionAction() {
            super("<html><body align=\"center\"><b>Alert</b> <u>O</u>ptions</body></html>");
            putValue(Action.MNEMONIC_KEY, new Integer('O'));
        }
        public void actionPerformed(ActionEvent e) {
            // Navigates through Application.getInstance() rather than the main frame that the
            // other actions use.
            Application.getInstance().setUiStep(new AlertOptionsStep(task.getTitle(), MaintenanceStep.this));
        }
    }

}
