/*
 * Action that starts billing an account by opening a ChooseBillingPatientStep for one of its
 * members, enabled only while an account is set. getUIStep builds that step once and reuses it.
 */
package za.co.galdafen.account.ui;

import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.ui.ChooseBillingPatientStep;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;

public class AccountBillShortcut extends AccountUIShortcut {

    private UIStep currentStep;
    private Patient patient;

    public AccountBillShortcut(UIStep currentStep) {
        setEnabled(account != null);
        putValue(NAME, "<html><body align=\"center\">Create<br><b> Bill / Debit Note</b></body></html>");
        // The accelerator is only set when a shortcut is configured for this action key.
        KeyStroke accelerator = GaldaFen.getInstance().getShortcutKey(getActionKey());
        if (accelerator != null) {
            putValue(ACCELERATOR_KEY, accelerator);
        }
        this.currentStep = currentStep;
    }

    public String getActionKey() {
        return "Patient.Debit";
    }

    protected UIStep getUIStep() {
        // The patient is chosen once, when the step is first built; later calls return the cached
        // step.
        if (uiStep == null) {
            uiStep = new ChooseBillingPatientStep(getPatient(account), new SimpleTask("Bill Patient"), currentStep);
        }
        return uiStep;
    }

    @Override
    public void setAccount(Account account) {
        super.setAccount(account);
        if (account == null) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
    }

    protected Patient getPatient(Account account) {
        // Needs a non-null account: one member is taken directly, otherwise the dialog's selection
        // is kept and the dialog disposed.
        if (account.getMemberCount() == 1) {
            patient = account.getMembers()[0];
        } else {
            ChooseAccountMemberDialog dialog = new ChooseAccountMemberDialog(account);
            dialog.setVisible(true);
            patient = dialog.getSelectedPatient();
            dialog.dispose();
        }
        return patient;
    }
}
