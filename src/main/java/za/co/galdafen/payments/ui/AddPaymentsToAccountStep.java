/*
 * Lets the user add payment batch items for one account to a remittance, with accept and discard
 * actions. On activation it takes a snapshot of the account's current items. Discarding removes
 * the account's items and re-adds that snapshot, while accepting validates the panel and returns
 * to the parent step. The panel is built lazily on the first getUI call.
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

public class AddPaymentsToAccountStep extends AbstractCommittingUIStep {

	private AddPaymentPanel ui;
	private Account account;
	private PaymentBatch remittance;
	
	/**
	 * Snapshot filled by activate and read by discardChanges; it stays null when the account is
	 * null.
	 */
	PaymentBatchItem[] existingItems;
	
	public AddPaymentsToAccountStep(Task task, String name, UIStep parentStep, PaymentBatch remittance, Account account) { 
		super(task, name, null, parentStep); 
		this.account = account;
		this.remittance = remittance;
		
		ActionGroup group = new ActionGroup();
		group.addAction(new AcceptStepAction(this));
		group.addAction(new DiscardStepAction(this));
		addActionGroup(group);
	}

	@Override
	public JComponent getUI() {
		// The panel is created once and reused on later calls, so its account, remittance and
		// filter are set only here.
		if (ui == null) {
			ui = new AddPaymentPanel();
			ui.setAccount(account);
			ui.setRemittance(remittance);
			if (account != null) {
				// only show items that are not yet linked to a debit item
				ListFilter filter = new ListFilter<PaymentBatchItem>() {
					@Override
					public boolean accept(PaymentBatchItem item) {
						return item.getDebitItem() == null ;
					}
				};			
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

	@Override
	public boolean accept() throws ValidationException, IOException {
		// ui is only set by getUI, so that must have run before accept is called.
		if (ui.validateAll()) {
			Application.getInstance().setUiStep(getParentStep());
			return true;
		}
		return false;
	}
	
	/**
	 * Restores the account's items to the snapshot taken on activation
	 */
	public boolean discardChanges() {
		// Clearing the account's current items first drops any added during the step and keeps the
		// restored originals from being added twice.
		for (PaymentBatchItem item: remittance.getItemsForAccount(account)) {
			remittance.removeItem(item);
		}		
		// existingItems is only set when activate ran with a non-null account; otherwise there is
		// nothing to restore.
		if (existingItems != null) {
			for (PaymentBatchItem item: existingItems) {
				remittance.addItem(item);
			}
		}
		
		return false;
	}
	
	@Override
	public void activate() {
		if (account != null) {
			// Cloned so the snapshot is a separate array.
			existingItems = remittance.getItemsForAccount(account).clone();
		}
	}
	
}
