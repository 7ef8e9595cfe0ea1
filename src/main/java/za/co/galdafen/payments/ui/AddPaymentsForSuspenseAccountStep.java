/*
 * Enters payments from a batch against the suspense account through an AddPaymentPanel. activate
 * snapshots the batch's suspense items; discardChanges removes every current suspense item and
 * puts the snapshot back; accept only validates the panel rows and returns to the parent. A
 * non-null account only switches the panel to rows that have no debit item. activate has to run
 * before discardChanges, since the snapshot is null until then.
 */
package za.co.galdafen.payments.ui;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.ListFilter;
import za.co.galdafen.oaf.AbstractCommittingUIStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.utils.validation.ValidationException;

public class AddPaymentsForSuspenseAccountStep extends
		AbstractCommittingUIStep {
	
	private AddPaymentPanel ui;
	private Account account;
	private PaymentBatch remittance;
	
	/**
	 * This is null until activate runs, and discardChanges loops over it.
	 */
	PaymentBatchItem existingItems[];

	public AddPaymentsForSuspenseAccountStep(Task task, String name,
			UIStep parentStep, PaymentBatch remittance, Account account) {
		super(task,name,null,parentStep);
		this.account = account;
		this.remittance = remittance;
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new AcceptStepAction(this));
		actionGroup.addAction(new DiscardStepAction(this));
		addActionGroup(actionGroup);
	}

	public JComponent getUI() {
		if(ui==null) {
			ui = new AddPaymentPanel();
			
			// The panel always shows the suspense account, whatever account this step was given.
			ui.setAccount(Account.getSuspenseAccount());
			ui.setRemittance(remittance);
			if(account!=null) {
			// With an account given, rows linked to a debit item are hidden.
			ListFilter<PaymentBatchItem> filter = new ListFilter<PaymentBatchItem>(){
				public boolean accept(PaymentBatchItem item) {
					return item.getDebitItem()==null;
				}};
				ui.setFilter(filter);
			} else {
				ui.setFilter(null);
			}
		}
		return ui;
	}

	public ValidationResult validate() {
		return ValidationResult.EMPTY;
	}

	public boolean accept() throws ValidationException, IOException {
		// validateAll shows its own error and focuses the bad cell, so a false result simply keeps
		// this step open.
		if(ui.validateAll()) {
			Application.getInstance().setUiStep(getParentStep());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Restores the suspense account's items saved at activation.
	 */
	public boolean discardChanges() {
		// Removes every suspense item now in the batch, including any added in this step, then
		// re-adds the snapshot. For example, with a snapshot {A} and B added here, A and B are
		// removed and A is added back.
		PaymentBatchItem items[] = remittance.getItemsForAccount(Account.getSuspenseAccount());
		for(PaymentBatchItem item:items) {
			remittance.removeItem(item);
		}
		for(PaymentBatchItem item:existingItems) {
			remittance.addItem(item);
		}
		return false;
	}

	/**
	 * The clone gives this step its own array, but the items in it remain the objects held by the
	 * batch.
	 */
	@Override
	public void activate() {
		// Snapshot of the suspense account's items so discarding can put them back.
		existingItems = remittance.getItemsForAccount(Account.getSuspenseAccount()).clone();
	}

}
