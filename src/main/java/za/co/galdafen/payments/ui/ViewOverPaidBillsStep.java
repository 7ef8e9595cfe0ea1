/*
 * Shows the over-paid bills panel and lets the user pick a bill, either with the De-Allocate
 * action on the selected row or by double-click, Enter or Space, which reach objectSelected. Both
 * paths keep only the bill's type 2 and 5 transactions and, if any remain, switch the main frame
 * to a DeAllocatePaymentsStep; otherwise they show a validation error. getUI must run before
 * activate or printing, because ui is only created there.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.PrintTableAction;
import za.co.galdafen.ui.PrintableTableFactory;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * The step which lists over paid bills and allows users to de-allocate their payments.
 * 
 * 
 */
final class ViewOverPaidBillsStep extends AbstractUIStep implements ObjectSelectionListener {

	private final class DeAllocatePaymentsAction extends AbstractAction {

		public DeAllocatePaymentsAction() {
			super("<html><body align=\"center\"><b>De-<u>A</u>llocate</b> Payments</body></html>");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// getBill shows its own error and returns null when no row is selected, so nothing
			// more happens then.
			Bill bill = ui.getBill();
			if (bill != null) {
				Transaction[] t = getPaymentTransactions(bill);
				if (t == null || t.length == 0) {
					Application.showValidationError("This bill does not have any payments which can be de-allocated.\nTry reversing the overpayments instead");
				} else {
					getMainFrame().setUiStep(new DeAllocatePaymentsStep(t, bill, task, ViewOverPaidBillsStep.this));
				}
			}
		}
	}

	/** The user interface */
	ViewOverPaidBillsPanel ui = null;

	/**
	 * Set only by objectSelected; the De-Allocate action does not update it.
	 */
	private Bill bill;

	/**
	 * Creates a new ViewOverPaidBillsStep for the current step's task.
	 */
	protected ViewOverPaidBillsStep() {
		// Must be called while the step to return to is current, since it supplies both the task
		// and the previous step.
		this(Application.getInstance().getCurrentStep().getCurrentTask(), Application.getInstance().getCurrentStep());
	}

	/**
	 * Creates a new ViewOverPaidBillsStep.
	 * 
	 * @param task the task
	 * @param previousStep the previous step
	 */
	protected ViewOverPaidBillsStep(Task task, UIStep previousStep) {
		super("View Over Paid Bills", task, previousStep, null);
		ActionGroup group = new ActionGroup();
		group.addAction(new DeAllocatePaymentsAction());
		this.addActionGroup(group);
		addTool(new PrintTableAction(new PrintableTableFactory() {

			@Override
			public String getPrintTitle() {
				return "Over Paid Bills";
			}

			@Override
			public JTable getTable() {
				// ui stays null until getUI has run, so printing depends on that call having
				// happened first.
				return ui.getTable();
			}
		}));
	}

	/*
	 * @see za.co.galdafen.oaf.UIStep#accept()
	 */
	@Override
	public boolean accept() throws ValidationException, IOException {
		return true;
	}

	/**
	 * Returns null if getTransactions throws CacheException, after logging it. Otherwise it keeps
	 * types 2 and 5 in their original order and drops the rest, so types [2, 3, 5] give two
	 * transactions.
	 */
	private Transaction[] getPaymentTransactions(Bill b) {
		Transaction[] t = null;
		try {
			t = b.getTransactions();
			ArrayList<Transaction> paymentTransactions = new ArrayList<Transaction>(t.length);
			for (int j = 0; j < t.length; j++) {
				if (t[j].getType() == 2) {
					paymentTransactions.add(t[j]);
				}
				if (t[j].getType() == 5) {
					paymentTransactions.add(t[j]);
				}
			}
			// An empty list gives a zero-length array, which both callers treat the same as null.
			t = new Transaction[paymentTransactions.size()];
			paymentTransactions.toArray(t);
		} catch (CacheException e1) {
			LogUtils.logException(e1);
		}
		return t;
	}

	/**
	 * Returns the user interface for this step.
	 * 
	 * @return JComponent - the user interface
	 * @see za.co.galdafen.oaf.UIStep#getUI()
	 */
	@Override
	public JComponent getUI() {
		if (ui == null) {
			ui = new ViewOverPaidBillsPanel();
			ui.addObjectSelectionListener(this);
		}
		return ui;
	}

	/**
	 * Makes the step active, recalculating the last selected bill.
	 */
	@Override
	public void activate() {
		// The panel loads its rows only on its first activation, so later activations recalculate
		// this bill but do not reload the table.
		if (bill != null) {
			bill.recalculate();
		}
		ui.activate();
		super.activate();
	}

	@Override
	public void objectSelected(ObjectSelectionEvent event) {
		bill = (Bill) event.getSelection();
		Transaction[] t = getPaymentTransactions(bill);
		if (t != null && t.length > 0) {
			getMainFrame().setUiStep(new DeAllocatePaymentsStep(t, bill, task, this));
		} else {
			Application.showValidationError("This bill does not have any payments which can be de-allocated.\nTry reversing the overpayments instead");
		}
	}
}
