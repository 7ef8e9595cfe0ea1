/*
 * Wizard step in which the user edits a patient's account. The constructor saves the account state
 * in a memento and makes sure the patient has an account to edit, either a new one or a copy of
 * the existing one. It then registers accept and discard actions, a copy-dependants action when a
 * membership exists, and a print action. accept writes the panel changes and the account,
 * registers the patient, runs the update actions and returns to the parent step. discardChanges
 * restores the memento.
 */
package za.co.galdafen.patient.ui;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountDetailsPanel;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.patient.Dependant;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class ChangeAccountDetailsStep extends PatientUIStep {
    private AccountDetailsPanel ui;

    /**
     * Snapshot of the patient's account-related state, restored by discardChanges.
     */
    private Patient.Memento memento;

    public ChangeAccountDetailsStep(Task task, UIStep parent,
            UIStep previousStep, Patient patient) {
        super(Strings.getString("AccountDetails"), task, parent, previousStep,
                patient); //$NON-NLS-1$

		// Taken before the account is replaced, so discarding brings back the original account.
		memento = patient.getMemento(Patient.MEMENTO_FLAG_ACCOUNT);
		Account account = patient.getAccount();
		if (account == null) {
            buildAccount(patient);
        } else {
            // Edits are made on a copy, so the stored account changes only through accept.
            patient.setAccount(account.copy());
        }

        ActionGroup actionsGroup = new ActionGroup();
        actionsGroup.addAction(new AcceptStepAction(this));
        actionsGroup.addAction(new DiscardStepAction(this));
        addActionGroup(actionsGroup);

        // Copying dependants needs a membership, so this action is offered only when one exists.
        if (patient.getMedicalAidMembership() != null) {
            actionsGroup = new ActionGroup();
            actionsGroup.addAction(new CopyDependantsAction());
            addActionGroup(actionsGroup);

        }
        actionsGroup = new ActionGroup();
        actionsGroup.addAction(new PrintRegistrationFormAction());
        addActionGroup(actionsGroup);

		loadCommitActions();
	}

    /**
     * Creates an account for the patient if one hasn't yet been linked to this
     * patient. Also adds the main member and all dependants to this account.
     * 
     * @param patient
     *            the patient to get the account for.
     * @return the patient's account.
     */
    private Account buildAccount(Patient patient) {
        // The returned account is not used by the constructor; the account takes effect through
        // patient.setAccount.
        if (patient == null)
            return null;
        Account account = patient.getAccount();
        if (account == null) {
            // Build the account
            account = new Account();
            MedicalAidMembership membership = patient
                    .getMedicalAidMembership();
            if (membership != null) {
                Dependant dep = null;
                Dependant[] deps = membership.getDependants();
                for (int i = 0; i < deps.length; i++) {
                    Patient p = deps[i].getPatient();
                    // Dependants whose patient already has an account are skipped, so nobody is
                    // added to a second account. The patient itself is always added afterwards.
                    if (p != null && p.getAccount() == null)
                        account.addMember(p);
                }
            }
            patient.setAccount(account);
            account.addMember(patient);
        }
        account.setName(patient.getReversedDisplayName());

        return account;
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.oaf.UIStep#getUI()
     */
    public JComponent getUI() {
        // ui is created here on first call, so activate and accept depend on getUI having run
        // first.
        if (ui == null) {
            ui = new AccountDetailsPanel(patient);
        }
        return ui;
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.oaf.UIStep#accept()
     */
    public boolean accept() throws ValidationException, IOException {
        Connection connection = null;
        try {
            connection = CacheManager.createConnection();
            // Autocommit is off so the panel changes and the account write commit together.
            connection.setAutoCommit(false);

            // When the panel rejects its changes, false is returned without committing.
            if (!ui.commitChanges(connection))
                return false;
            patient.getAccount().write(connection);

            // The account is committed before registration, so a failure in registerPatient rolls
            // back only the registration work.
            connection.commit();

            //			Complete the transaction

            Practice.getInstance().registerPatient(connection, patient);
            connection.commit();
            // Update listeners run only after both commits succeed.
            for (PatientUpdateAction updater : updateActions) {
                updater.update(patient);
            }
            GaldaFen.getMainFrame().setUiStep(getParentStep());
            return true;
        } catch (ValidationException e1) {
            // Each failure rolls back the uncommitted work before the message is shown; the
            // connection is closed in every case.
            if (connection != null)
                try {
                    connection.rollback();
                } catch (SQLException e2) {
                    LogUtils.logException(e2);
                }
            GaldaFen.showValidationError(e1.getMessage());
        } catch (Exception e) {
            if (connection != null)
                try {
                    connection.rollback();
                } catch (SQLException e2) {
                    LogUtils.logException(e2);
                }
            GaldaFen.showException(e);
        } finally {
            if (connection != null)
                try {
                    connection.close();
                } catch (SQLException e) {
                    LogUtils.logException(e);
                }
        }
        return false;
    }

    private class CopyDependantsAction extends AbstractAction {
        public CopyDependantsAction() {
            putValue(Action.NAME, Strings
                    .getString("NewAccountDetailsStep.CopyMedicalAidDependants")); //$NON-NLS-1$
            putValue(Action.MNEMONIC_KEY, new Integer('C'));
            putValue("infotext",
                    "NewAccountDetailsStep.CopyDependantsInfoText"); //$NON-NLS-1$
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
         * )
         */
        public void actionPerformed(ActionEvent e) {
            // The membership is read at click time, and every dependant's patient is passed to the
            // panel.
            MedicalAidMembership membership = patient
                    .getMedicalAidMembership();
            if (membership != null) {
                Dependant[] deps = membership.getDependants();
                if (deps != null) {
                    for (int i = 0; i < deps.length; i++) {
                        ui.addMember(deps[i].getPatient());
                    }
                }
            }
        }

    }

    /**
     * Prints the registration form, followed by its second page.
     */
    private final class PrintRegistrationFormAction extends AbstractAction {
        /**
         * Constructs the Print Registration Form action.
         */
        public PrintRegistrationFormAction() {
            super("<html><body align=\"center\">Print<br><b>Registration <u>F</u>orm</b></body></html>"); //$NON-NLS-1$
            putValue(Action.MNEMONIC_KEY, new Integer('F'));
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
         * )
         */
        public void actionPerformed(ActionEvent e) {
            if (patient != null) {
                // Both pages go to the printer in a single call, in this order.
                JasperDocument[] docs = new JasperDocument[2];
                docs[0] = new RegistrationFormCopy(patient);
                docs[1] = new RegistrationFormPage2(patient);
                JasperDocumentPrinter.printDocuments(docs);
            }
        }

    }

    @Override
    public void activate() {
        // Assumes getUI has already created the panel.
        ui.activate();
    }

	@Override
	public boolean discardChanges() {
		// Restores the account-related fields captured in the constructor; it always reports
		// success.
		patient.restoreFromMemento(memento);
		return true;
	}
}
