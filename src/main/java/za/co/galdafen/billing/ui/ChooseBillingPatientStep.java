/*
 * Presents the patient-selection screen for billing. A ChoosePatientPanel reports the chosen
 * patient to patientChosen, which stores it, publishes it as the "patient" attribute of the
 * "billing" interaction node, and re-enables the dependent actions through updateActions. It then
 * offers to update a discontinued medical aid option. Debit notes and interest charging are added
 * only when the Cutdown parameter is absent or starts with "false". activate reloads the patient
 * from cleared caches and makes the billing node current, and discardChanges restores the node
 * that was current before. activate dereferences ui, so getUI must have built the panel first.
 */
package za.co.galdafen.billing.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountNotesAction;
import za.co.galdafen.account.ui.OutstandingAccountsStep;
import za.co.galdafen.administration.ViewSchemeStep;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.ChangeMedicalAidDetailsStep;
import za.co.galdafen.patient.ui.ChoosePatientPanel;
import za.co.galdafen.patient.ui.ChoosePatientStep;
import za.co.galdafen.patient.ui.PatientListener;
import za.co.galdafen.patient.ui.PatientNotesShortcut;
import za.co.galdafen.patient.ui.PatientUIShortcut;
import za.co.galdafen.patient.ui.PatientUIStep;
import za.co.galdafen.patient.ui.RegisterPatientAction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reminders.ui.ReminderAction;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.UIShortcut;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Responsible for allowing the user to choose the Patient to bill. Allows for
 * billing as private, and recording a debit note (unless running the cutdown
 * version). Also sets up a notes shortcut for the chosen patient.
 */
public class ChooseBillingPatientStep extends PatientUIStep implements
        PatientListener {

    /**
     * Opens a ChoosePatientStep preloaded with the current patient and hands it this step.
     * updateActions enables it only while a patient is chosen.
     */
    private class EditPatientAction extends AbstractAction {

        public EditPatientAction() {
            super(Strings.getString("ChangePatientDetails"));
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            putValue("infotext", "changePatientInfo");
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
         * )
         */
        public void actionPerformed(ActionEvent e) {
            ChoosePatientStep next = new ChoosePatientStep(task,
                    ChooseBillingPatientStep.this);
            next.setPatient(patient);
            getMainFrame().setUiStep(next);
        }
    }

    /**
     * Opens the scheme details for the patient's medical aid option, but only after confirming
     * that both the membership and its scheme are present.
     */
    private class ViewSchemeInfoAction extends AbstractAction {

        public ViewSchemeInfoAction() {
            putValue(
                    NAME,
                    "<html><body align=\"center\">View<br><b><u>S</u>cheme Details</b></body></html>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
         * )
         */
        public void actionPerformed(ActionEvent e) {
            // Each guard shows an error and returns without changing the screen.
            if (patient.getMedicalAidMembership() == null) {
                GaldaFen.showError("Patient has no Medical Aid Details");
                return;
            }

            if (patient.getMedicalAidMembership().getScheme() == null) {
                GaldaFen.showError("No scheme has been chosen");
                return;
            }

            getMainFrame().setUiStep(
                    new ViewSchemeStep("View Scheme Information",
                            ChooseBillingPatientStep.this,
                            patient.getMedicalAidMembership().getOption()));
        }
    }

    /**
     * Opens the outstanding accounts step with fixed arguments. It is only added outside cutdown
     * mode, and updateActions never changes its enabled state.
     */
    private class ChargeInterestAction extends AbstractAction {

        public ChargeInterestAction() {
            putValue(
                    NAME,
                    "<html><body align=\"center\">Charge<br><b><u>I</u>nterest</b></body></html>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
        }

        public void actionPerformed(ActionEvent e) {
            getMainFrame()
                    .setUiStep(
                            new OutstandingAccountsStep(task,
                                    ChooseBillingPatientStep.this,
                                    1, true));
        }

    }

    /**
     * Interaction node named "billing", looked up once in the constructor; its "patient" attribute
     * carries the chosen patient.
     */
    private final InteractionNode node;
    /**
     * Node that was current before the first activation; discardChanges restores it.
     */
    private InteractionNode prevNode = null;

    /**
     * Built lazily by getShortcuts; updateActions pushes later patient changes into it.
     */
    protected PatientUIShortcut[] shortcuts;

    public ChooseBillingPatientStep(Task task, UIStep exitStep) {
        this(null, task, exitStep);
    }

    public ChooseBillingPatientStep(Patient patient, Task task, UIStep exitStep) {
        super("Choose Patient to Bill", task, exitStep, exitStep, patient);

        node = Application.getInstance().getRootNode().getNode("billing");

        ActionGroup group = new ActionGroup();
        group.addAction(billMedAidAction = new BillAction(this,
                Strings.getString("ChooseBillingPatientStep.BillPatient"),
                KeyEvent.VK_A, null, "billPatientDefaultInfo"));
        // Get the private Option
        Option privateOption = Option.getPrivateOption();
        // Overrides the default private option only when the practice's code is non-blank after
        // trimming, so a code of "  " keeps Option.getPrivateOption(). If the lookup throws, the
        // exception is shown and the default option stays.
        if (Practice.getInstance().getDefaultPrivatePatientOptionCode() != null
                && Practice.getInstance().getDefaultPrivatePatientOptionCode()
                        .trim().length() > 0) {
            try {
                privateOption = Option.getOption(Practice.getInstance()
                        .getDefaultPrivatePatientOptionCode());
            } catch (CacheException e) {
                Application.showException(e);
            }
        }
        // Unlike billMedAidAction, which is given a null option, this action is given the private
        // option resolved above.
        group.addAction(billPrivateAction = new BillAction(
                this,
                Strings.getString("ChooseBillingPatientStep.BillPatientAsPrivate"),
                KeyEvent.VK_P,
                privateOption,
                "billPatientPrivateInfo"));
        group.addAction(scriptOnlyAction = new ScriptOnlyAction());
        // Full mode when Cutdown is missing or starts with "false". For example, "false" or
        // "falseX" add the debit note action, while "true" or "" leave it out.
        if (Parameters.getString("Cutdown") == null
                || Parameters.getString("Cutdown").startsWith("false")) {
            group.addAction(debitAction = new RecordDebitNoteAction());
        }
        addActionGroup(group);

        group = new ActionGroup();
        group.addAction(new RegisterPatientAction(this));
        group.addAction(editAction = new EditPatientAction());
        addActionGroup(group);

        group = new ActionGroup();
        group.addAction(schemeInfoAction = new ViewSchemeInfoAction());
        addActionGroup(group);
        if (Parameters.getString("Cutdown") == null
                || Parameters.getString("Cutdown").startsWith("false")) {
            group = new ActionGroup();
            group.addAction(new ChargeInterestAction());
            addActionGroup(group);
        }

        addTool(notesAction = new AccountNotesAction());
        // updateActions must run only after every action field is assigned. getReminderAction
        // creates reminderAction here, so the reminderAction.setPatient call in updateActions does
        // not fail.
        addTool(getReminderAction()); updateActions();

    }

    /**
     * Creates a single notes shortcut on first call, bound to the patient current at that moment.
     */
    public UIShortcut[] getShortcuts() {
        if (shortcuts == null) {
            shortcuts = new PatientUIShortcut[] { new PatientNotesShortcut(
                    this, patient) };
        }
        return shortcuts;
    }

    private BillAction billMedAidAction;
    private BillAction billPrivateAction;
    private ScriptOnlyAction scriptOnlyAction;
    /**
     * Stays null in cutdown mode, so every use of it is wrapped in the same Cutdown check.
     */
    private RecordDebitNoteAction debitAction;
    private EditPatientAction editAction;
    private ViewSchemeInfoAction schemeInfoAction;
    private AccountNotesAction notesAction;
    private ReminderAction reminderAction;

    /**
     * Null until getUI first runs.
     */
    protected ChoosePatientPanel ui = null;

    /**
     * Lazily creates the reminder action and ties it to this step, so the constructor and
     * updateActions share one instance.
     */
    private ReminderAction getReminderAction() {
        if (reminderAction == null) {
            reminderAction = new ReminderAction();
            reminderAction.setUIStep(this);
        }
        return reminderAction;
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.oaf.UIStep#getUI()
     */
    public JComponent getUI() {
        if (ui == null) {
            ui = new ChoosePatientPanel();
            // Registering this step as listener is what routes a selection in the panel to
            // patientChosen.
            ui.addPatientListener(this);
        }
        return ui;
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.oaf.UIStep#updateActions()
     */
    public void updateActions() {
        boolean hasPatient = patient != null;

        editAction.setEnabled(hasPatient);
        // Scheme details need a membership as well as a patient.
        schemeInfoAction.setEnabled(hasPatient
                && patient.getMedicalAidMembership() != null);

        billMedAidAction.setEnabled(hasPatient);
        billPrivateAction.setEnabled(hasPatient);
        scriptOnlyAction.setPatient(patient);

        // No debit if cutdown
        if (Parameters.getString("Cutdown") == null
                || Parameters.getString("Cutdown").startsWith("false")) {
            // The debit note action follows the patient's account, and it stays disabled when the
            // patient has no account.
            debitAction.setAccount(patient == null ? null : patient.getAccount());
            debitAction.setEnabled(hasPatient && patient.getAccount() != null);
        }

        notesAction.setAccount(patient == null ? null : patient.getAccount());

        reminderAction.setPatient(patient);
        // Ensures the shortcut array exists before new patient data is pushed into it.
        getShortcuts();
        if (shortcuts != null) {
            for (int i = 0; i < shortcuts.length; i++) {
                shortcuts[i].setPatient(patient);
                shortcuts[i].setEnabled(hasPatient);
            }
        }

        // Plugin actions receive the same patient under the key "patient".
        updatePluginActions("patient", patient);

    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.patient.ui.PatientListener#patientChosen(za.co.galdafen.patient.ui.ChoosePatientPanel.PatientChoiceEvent)
     */
    public void patientChosen(ChoosePatientPanel.PatientChoiceEvent event) {
        // Actions are updated before the discontinued-scheme prompt, because answering Yes there
        // navigates to another step.
        patient = event.getPatient();
        node.putAttribute("patient", patient);
        updateActions();

        checkDiscontinuedSchemes();

    }

    /**
     * Acts only when the member's option is discontinued. By default it shows the generic
     * discontinued text. If a replacement option exists, it shows a formatted message naming that
     * replacement. A Yes answer opens ChangeMedicalAidDetailsStep for the patient. A
     * CacheException is logged without telling the user.
     */
    private void checkDiscontinuedSchemes() {
        try {
            if (patient != null && patient.getMedicalAidMembership() != null) {
                Option oldOpt = patient.getMedicalAidMembership().getOption();
                Option newOpt = null;
                // Holds a string key at first; it is turned into display text only inside the
                // discontinued branch.
                String infoString = "MedicalAidDetailsDiscontinuedInfoText";
                if (oldOpt != null && oldOpt.isDiscontinued()) {
                    newOpt = oldOpt.getDiscOptionReplacement();
                    infoString = Strings.getString(infoString);
                    if (newOpt != null) {
                        // This option has been discontinued
                        infoString = Strings.formatString(
                                "MedicalAidDetailsNewOptionInfoText",
                                new Object[] { SQLUtils
                                        .valueToParam(newOpt
                                                .getFullDisplayName()) });
                    }
                    if (JOptionPane.showConfirmDialog(GaldaFen.getMainFrame(),
                            infoString,
                            Strings.getString("MedicalAidDetails"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                        ChangeMedicalAidDetailsStep medAidStep = new ChangeMedicalAidDetailsStep(
                            task, this, patient);
                        getMainFrame().setUiStep(medAidStep);
                    }
                }
            }
        } catch (CacheException ex) {
            LogUtils.logException(ex);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.oaf.UIStep#accept()
     */
    public boolean accept() throws ValidationException {
        // Returns false on every call without validating anything.
        return false;
    }

    public void activate() {
        // The node is captured only on the first activation. After that the current node may
        // already be this step's own node, and restoring it would not leave billing.
        if (prevNode == null) {
            prevNode = Application.getInstance().getCurrentNode();
        }
        Application.getInstance().setCurrentNode(node);

        if (patient != null) {
            // Reset this patient to ensure the latest info is displayed
            long patNum = patient.getNumber();
            Patient.clearCache();
            Account.clearCache();
            try {
                patient = Patient.getPatient(patNum);
                ui.setPatient(patient);
                node.putAttribute("patient", patient);
                // Because this runs on every activation, the prompt appears again each time the
                // step is reactivated while the option is still discontinued.
                checkDiscontinuedSchemes();
            } catch (IOException e1) {
                // On failure the previously loaded patient object stays in place.
                GaldaFen.showException(e1);
            }
        }
        updateActions();
        ui.activate();
    }

    public boolean discardChanges() {
        // Clears the published patient before leaving, so the billing node no longer refers to it.
        node.putAttribute("patient", null);
        if (prevNode != null) {
            Application.getInstance().setCurrentNode(prevNode);
        }
        return super.discardChanges();
    }
}
