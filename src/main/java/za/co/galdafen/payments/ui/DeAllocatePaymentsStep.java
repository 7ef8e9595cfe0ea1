/*
 * Wizard step that lets the user de-allocate the given payment transactions and then optionally
 * allocate the freed amounts again. getUI builds the DeAllocatePaymentsPanel on its first call.
 * accept and activate use that panel, so getUI has to run before them. accept warns about linked
 * transactions first, then commits through the panel and moves the main frame to the next step
 * itself.
 */
package za.co.galdafen.payments.ui;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.LinkedTransactionsTable;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.data.TransactionController;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.validation.ValidationException;

public class DeAllocatePaymentsStep extends AbstractUIStep {

	private Transaction[] trans;
	private Bill bill;
	private DeAllocatePaymentsPanel ui;

	public DeAllocatePaymentsStep(final Transaction[] itrans, final Bill ibill,
			final Task task, final UIStep parentStep) {
		super(Strings.getString("DeAllocatePaymentsStep.DeAllocatePayments"),
				task, null, parentStep);
		trans = itrans;
		bill = ibill;
		final ActionGroup actions = new ActionGroup();
		actions.addAction(new AcceptStepAction(this));
		actions.addAction(new DiscardStepAction(this));
		addActionGroup(actions);
	}

	@Override
	public JComponent getUI() {
		if (ui == null) {
			ui = new DeAllocatePaymentsPanel(trans);

		}
		return ui;
	}

	@Override
	public boolean accept() throws ValidationException, IOException {
		// Read once here and reused after the commit to collect the accounts for re-allocation.
		final Transaction[] selectedTrans = ui.getSelectedTransactions();
		final Transaction[] linked = new TransactionController()
				.getAllLinkedTransactions(selectedTrans);
		// When the selection has linked transactions, they are listed in a dialog, and the step
		// stays open unless the user confirms.
		if (linked != null && linked.length > 0) {
			final LinkedTransactionsTable ltt = new LinkedTransactionsTable();
			final JTable table = ltt.buildTransactionList(linked);
			final DeAllocateLinkedTransactionsDialog dlg = new DeAllocateLinkedTransactionsDialog(
					null, table);
			dlg.setVisible(true);
			if (!dlg.confirmed()) {
				return false;
			}
		}
		// On a failed commit the panel has already rolled back and shown the error, so the step
		// simply stays open.
		if (ui.commitChanges()) {
			if (ui.hasDeallocatedCredits()) {
				if (GaldaFen.showConfirmation(
						"Do you want to Allocate the De-Allocated Amounts ? ",
						"Allocate") == JOptionPane.OK_OPTION) {
					// One entry is added per selected transaction that has an account, so an
					// account shared by several transactions appears more than once.
					final ArrayList<Account> accounts = new ArrayList<Account>();
					for (final Transaction t : selectedTrans) {
						if (t != null && t.getAccount() != null)
							accounts.add(t.getAccount());
					}
					final Account[] arrAccounts = new Account[accounts.size()];
					accounts.toArray(arrAccounts);
					getMainFrame().setUiStep(
							new ViewUnalocatedPaymentsStep(getCurrentTask(),
									getParentStep(), arrAccounts));
				} else
					getMainFrame().setUiStep(getParentStep());
			} else
				getMainFrame().setUiStep(getParentStep());
		}
		// Every path returns false; leaving the step is done through setUiStep above, not through
		// the return value.
		return false;
	}

	@Override
	public void activate() {
		ui.activate();

	}

}
