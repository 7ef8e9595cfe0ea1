/*
 * Wizard step for recording a credit journal on an account. It shows a CreditJournalPanel and
 * offers accept and discard actions. On accept it validates the panel, optionally prints a slip
 * per journal, then moves the main frame on to AllocateCreditsStep with the same journals. The
 * panel is created lazily by getUI and used by accept and activate, so getUI must run before
 * either of them.
 */
package za.co.galdafen.journals.ui;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountUIStep;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.payments.ui.AllocateCreditsStep;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.validation.ValidationException;

public final class RecordCreditJournalStep extends AccountUIStep {

    // ui
	private CreditJournalPanel ui;

	/**
	 * Takes both the task and the parent step from the application's current step.
	 */
	public RecordCreditJournalStep(Account account) {
		this(account, Application.getInstance().getCurrentStep()
				.getCurrentTask(), Application.getInstance().getCurrentStep());
	}

	public RecordCreditJournalStep(Account account, Task task,
			UIStep parentStep) {
		super("Record / Allocate Credit Journal", task, null, parentStep, account);
        ActionGroup actions = new ActionGroup();
        actions.addAction(new AcceptStepAction(this));
        actions.addAction(new DiscardStepAction(this));
        addActionGroup(actions);
    }

	public JComponent getUI() {
		if (ui == null) {
			ui = new CreditJournalPanel(this.getAccount());
            // Selecting an object in the panel replaces the step's account; the cast expects the
            // selection to be an Account.
            ui.addObjectSelectionListener(new ObjectSelectionListener() {
                public void objectSelected(ObjectSelectionEvent evt) {
                    setAccount((Account) evt.getSelection());
                }
            });
        }
		return ui;
	}

	public boolean accept() throws ValidationException, IOException {
		// A false result from commitChanges ends acceptance quietly, with no validation error.
		if (!ui.commitChanges()) {
			return false;
        }
		if (getAccount() == null) {
			throw new ValidationException("An account must be selected.");
        }
		if (ui.getJournals() == null) {
			throw new ValidationException("Please Enter Journal / Bad Debt Details.");
        }
		// print journal slip
		if (Practice.getInstance().isPrintJournalSlips()) {
			// Slips print before the step switches: one PrintJournalSlip call per journal, each
			// without a bill.
			Transaction[] journals = ui.getJournals();
			if (journals != null) {
				for (Transaction journal: journals) {
					PrintJournalSlip.printLabels(account, journal, null);
                }
            }
        }
		// go to apply payments directly to outstanding invoices
		getMainFrame().setUiStep(new AllocateCreditsStep(task, getParentStep(), getAccount(), ui.getJournals()));
		return true;
    }

	public void activate() {
        // force ui to update display
        ui.activate();
    }
}
