/*
 * Lets the user pick an account in a task's step flow and then move to other steps or views about
 * it. The constructor builds groups of nested actions. Most of these actions hand the main frame a
 * new step, passing this step as the one it came from; the print-history action opens a dialog
 * instead. A selection in ChooseAccountPanel reaches setAccount through objectSelected, and the
 * account actions then read it through getAccount. preValidate fills in the account from the
 * application parameters when none is chosen, and activate relies on getUI having already created
 * the panel.
 */
package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.ui.NewAccountDetailsStep;
import za.co.galdafen.payments.ui.ViewPaymentHistoryStep;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.reporting.accounts.PrintMAStatementAction;
import za.co.galdafen.reporting.accounts.PrintStatementAction;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.validation.ValidationException;

public final class ChooseAccountStep extends AccountUIStep implements ObjectSelectionListener {

	/**
	 * Each nested action's HTML label underlines one letter, and the MNEMONIC_KEY set in its
	 * constructor is that letter's char code.
	 */
	private final class ViewTransactionHistoryAction extends AccountAction {
		public ViewTransactionHistoryAction() {
			super("<html><body align=\"center\">View<br><b><u>T</u>ransaction History</b></body></html>");
			putValue(Action.MNEMONIC_KEY, (int) 'T');
		}

		@Override
		public void actionPerformed(ActionEvent actionevent) {
			// The new step gets this step as its predecessor and the currently selected account.
			ViewTransactionHistoryStep viewTransactionHistoryStep = new ViewTransactionHistoryStep(task,	
					ChooseAccountStep.this, getAccount());
			getMainFrame().setUiStep(viewTransactionHistoryStep);
		}
	}

	private final class ViewAccountHistoryAction extends AccountAction {
		public ViewAccountHistoryAction() {
			super("<html><body align=\"center\">View<br><b>Account <u>H</u>istory</b></body></html>");
			putValue(Action.MNEMONIC_KEY, (int) 'H');
		}

		@Override
		public void actionPerformed(ActionEvent actionevent) {
			getMainFrame().setUiStep(new ViewAccountHistoryStep(task, ChooseAccountStep.this, getAccount()));
		}
	}

	private class ViewOutstandingBillsAction extends AccountAction {
		public ViewOutstandingBillsAction() {
			super("<html><body align=\"center\">View<br><b><u>O</u>utstanding Bills</b></body></html>");
			putValue(Action.MNEMONIC_KEY, (int) 'O');
		}

		@Override
		public void actionPerformed(ActionEvent actionevent) {
			getMainFrame().setUiStep(new ViewOutstandingBillsStep(task, ChooseAccountStep.this, getAccount()));
		}
	}

	private class ViewPaymentHistoryAction extends AccountAction {
		public ViewPaymentHistoryAction() {
			super("<html><body align=\"center\">View<br><b><u>P</u>ayment History</b></body></html>");
			putValue(Action.MNEMONIC_KEY,(int) 'P');
		}

		@Override
		public void actionPerformed(ActionEvent actionevent) {
			getMainFrame().setUiStep(new ViewPaymentHistoryStep(task, ChooseAccountStep.this, getAccount()));
		}
	}

	/**
	 * Being static, this action cannot reach the enclosing step's task or main frame, so it opens
	 * a dialog instead of switching steps.
	 */
	private final static class ViewPrintedHistoryAction extends AccountAction {

		public ViewPrintedHistoryAction() {
			putValue(Action.NAME, "<html><body align=\"center\"><b><u>V</u>iew Print History</b></body></html>");
			putValue(Action.MNEMONIC_KEY, (int) 'V');
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ClientEventHistory[] history;
			// If the history lookup throws CacheException, the error is shown and no dialog opens.
			try {
				history = ClientEventHistory.getHistory(getAccount().getNumber());
			} catch (CacheException e1) {
				GaldaFen.showException(e1);
				return;
			}
			ViewPrintedHistoryDialog viewHistoryDialog = new ViewPrintedHistoryDialog(history);
			viewHistoryDialog.setVisible(true);
		}
	}

	/**
	 * Extends AbstractAction rather than AccountAction, so it never reads the selected account and
	 * always works on the account from Account.getSuspenseAccount.
	 */
	private final class ViewSuspenseAccountAction extends AbstractAction {
		public ViewSuspenseAccountAction() {
			putValue(Action.NAME, "<html><body align=\"center\">View <b>Suspense <u>A</u>ccount</b></body></html>");
			putValue(Action.MNEMONIC_KEY,(int) 'A');
		}

		@Override
		public void actionPerformed(ActionEvent actionevent) {
			Account suspenseAccount = Account.getSuspenseAccount();
			SuspenseHistoryStep suspenseHistoryStep = new SuspenseHistoryStep(task, ChooseAccountStep.this,
					suspenseAccount, false);
			getMainFrame().setUiStep(suspenseHistoryStep);
		}
	}

	private class CreateAccountAction extends AbstractAction {
		public CreateAccountAction() {
			super("<html><body align=\"center\"><b><u>N</u>ew</b> Account</body></html>");
			putValue(MNEMONIC_KEY, (int) 'N');
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A plain AbstractAction as well, so creating an account does not depend on any
			// selection.
			NewAccountDetailsStep newAccountDetailsStep = new NewAccountDetailsStep(task, ChooseAccountStep.this, null);
			getMainFrame().setUiStep(newAccountDetailsStep);
		}
	}

	/**
	 * Stays null until getUI first runs; getUI then creates it and reuses it on every later call.
	 */
	private ChooseAccountPanel ui;

	public ChooseAccountStep(Task t, UIStep s) {
		super("Choose an Account", t, s, null);

		ActionGroup accountGroup = new ActionGroup();
		accountGroup.addAction(new ViewAccountHistoryAction());
		// When the "Cutdown" parameter is absent or starts with "false", all four account views
		// are added; any other value, such as "true", leaves only Account History in this group.
		if (Parameters.getString("Cutdown") == null
				|| Parameters.getString("Cutdown").startsWith("false")) {

			accountGroup.addAction(new ViewOutstandingBillsAction());
			accountGroup.addAction(new ViewPaymentHistoryAction());
			accountGroup.addAction(new ViewTransactionHistoryAction());
		}
		addActionGroup(accountGroup);

		ActionGroup statements = new ActionGroup();
		// Both statement actions are built with this step.
		statements.addAction(new PrintStatementAction(this));
		statements.addAction(new PrintMAStatementAction(this));
		
		addActionGroup(statements);

		accountGroup = new ActionGroup();
		accountGroup.addAction(new ViewPrintedHistoryAction());
		addActionGroup(accountGroup);

		accountGroup = new ActionGroup();
		accountGroup.addAction(new CreateAccountAction());

		addActionGroup(accountGroup);

		accountGroup = new ActionGroup();
		accountGroup.addAction(new OutstandingAccountsAction());
		accountGroup.addAction(new ViewSuspenseAccountAction());
		addActionGroup(accountGroup);
		updateActions();

	}

	@Override
	public boolean accept() throws ValidationException, IOException {
		return false;
	}

	@Override
	public JComponent getUI() {
		// The panel is built only once: it is seeded with the current account, and this step is
		// registered as its selection listener.
		if (ui == null) {
			ui = new ChooseAccountPanel();
			ui.setAccount(account);
			ui.addObjectSelectionListener(this);
		}
		return ui;
	}

	@Override
	public void objectSelected(ObjectSelectionEvent e) {
		// The selection must be an Account, or null; any other type makes the cast throw
		// ClassCastException.
		setAccount((Account) e.getSelection());
	}

	@Override
	public void activate() {
		// ui is used without a null check, so getUI must have been called before the step is
		// activated.
		ui.refresh();
		ui.activate();
	}

	@Override
	public boolean preValidate() {
		// With no account chosen yet, the step falls back to the application's "account"
		// parameter, which may itself be null; it is looked up again by number, as the parameter
		// keeps the object registration wrote, not the one Account.getAccount serves. The panel is
		// updated only if it already exists.
		if (account == null) {
			Account last = (Account) GaldaFen.getInstance().getParameters().get("account");
			setAccount(last == null ? null : Account.getAccount(last.getNumber()));

			if (ui != null) {
				ui.setAccount(account);
			}
		}
		// The method always returns true, so this check never holds the step back.
		return true;
	}
}
