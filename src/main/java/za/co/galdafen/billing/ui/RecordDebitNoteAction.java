/*
 * Starts recording a debit note for the selected account. It builds a new Bill on the private
 * medical-aid option and can restore the last stored billing date. It then replaces the current UI
 * step with a DebitNoteStep.
 */
package za.co.galdafen.billing.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.prefs.Preferences;

import za.co.galdafen.account.ui.AccountAction;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.Parameters;

@SuppressWarnings("serial")
public class RecordDebitNoteAction extends AccountAction
{
    /**
     * Passed unchanged into each DebitNoteStep; stays false until setDisableDebitsWithVat is
     * called.
     */
    private boolean disableDebitNotesWithVat = false;

    public RecordDebitNoteAction()
    {
        putValue(NAME, "<html><body align=\"center\">Record <b><u>D</u>ebit Note</body></html>");
        putValue(MNEMONIC_KEY, KeyEvent.VK_D);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (account == null)
        {
            Application.showValidationError("An account must be selected");
            return;
        }

        Bill bill = Bill.createBill(account);
        bill.setMedicalAidOption(Option.getPrivateOption());

        // The stored date is used only when this parameter is on and the preference holds a
        // positive time; the -1 default, or zero, keeps the bill's own date.
        if (Parameters.getBoolean("Billing.StoreDate", Boolean.FALSE))
        {
            Preferences prefs = Preferences.userNodeForPackage(this.getClass());
            long lastBillDate = prefs.getLong("LastBillingDate", -1L);

            if (lastBillDate > 0L)
            {
                bill.setBillingDate(new Date(lastBillDate));
            }
        }

        // The current step is read before it is replaced because it, and its task, are passed into
        // the new step.
        UIStep step = Application.getInstance().getCurrentStep();
        Application.getInstance().setUiStep(
                new DebitNoteStep(step.getCurrentTask(), step, bill,
                        disableDebitNotesWithVat));
    }

    public void setDisableDebitsWithVat(boolean disableDebitsWithVat)
    {
        this.disableDebitNotesWithVat = disableDebitsWithVat;
    }

    /**
     * Moves the mnemonic from D to N and moves the underline in the label to match.
     */
    public void setUseAltShortCut()
    {
        putValue(NAME, "<html><body align=\"center\">Record <b>Debit <u>N</u>ote</body></html>");
        putValue(MNEMONIC_KEY, KeyEvent.VK_N);
    }
}
