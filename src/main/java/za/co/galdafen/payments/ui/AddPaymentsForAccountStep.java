/*
 * Lets the user allocate a payment batch against one account's debit items. Choosing an account in
 * AccountRemittancePanel fires an "account" property change that reaches setAccount, which
 * rebuilds the rows through buildRemittanceItems: copies of the batch's items for that account,
 * rows already entered with positive amounts, and a blank row for each payable debit item not yet
 * covered. The toggle tool switches between outstanding items and all items. accept writes the
 * panel rows back into the batch. getUI has to run before accept, validate, activate and
 * getQuickKeys, because they use ui directly.
 */
package za.co.galdafen.payments.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountUIStep;
import za.co.galdafen.account.ui.ViewAccountHistoryStep;
import za.co.galdafen.billing.Debit;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.billing.ui.BillHistoryStep;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class AddPaymentsForAccountStep extends AccountUIStep {
	
	private class BillHistoryAction extends AbstractAction {

		public BillHistoryAction() {
			super("<html><body align=\"center\">View <b>Bill <u>H</u>istory</b></body></html>");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_H));
		}

		/**
		 * Needs a bill selected in the panel. It opens that bill's history with this step as the
		 * parent, and a CacheException is shown to the user.
		 */
		public void actionPerformed(ActionEvent e) {
			if(ui.getBill()==null) {
				GaldaFen.showValidationError("Please select a Bill to view");
			} else {
				try {
					BillHistoryStep step = BillHistoryStep.createBillHistoryStep(ui.getBill(),task,AddPaymentsForAccountStep.this,true);
					GaldaFen.getMainFrame().setUiStep(step);
				} catch (CacheException ex) {
					GaldaFen.showException(ex);
				}
			}
		}
		
	};
	
	private class AccountHistoryAction extends AbstractAction {

		public AccountHistoryAction() {
			super("<html><body align=\"center\">View <b>Account H<u>i</u>story</b></body></html>");
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_I));
		}

		public void actionPerformed(ActionEvent e) {
			GaldaFen.getMainFrame().setUiStep(new ViewAccountHistoryStep(task,AddPaymentsForAccountStep.this,account));
		}
		
	};
	
	private class ToggleFilterAction extends AbstractAction {
		
		public ToggleFilterAction() {
			putValue(Action.SMALL_ICON,Application.getInstance().getIcon(this.getClass(),"images/showhide.png"));
			updateAction();
		}

		/**
		 * Works only with an account selected; it then flips the flag, updates the tooltip and
		 * icon state, and rebuilds the rows. Without an account it shows an error and leaves the
		 * flag unchanged.
		 */
		public void actionPerformed(ActionEvent event) {
			if(account!=null) {
				showAllItems = !showAllItems;
				updateAction();
				ui.setRemittanceItems(buildRemittanceItems());
			} else {
				Application.showMessage("Please select an Account","Account Selection",JOptionPane.ERROR_MESSAGE);
			}
		}

		private void updateAction() {
			// Selected means only outstanding items are shown, and the tooltip names what the next
			// click will show; with showAllItems false the action is selected and reads Show All
			// Items.
			putValue(Action.SELECTED_KEY,!showAllItems);
			if(!showAllItems) {
				putValue(Action.SHORT_DESCRIPTION,"<html>Show <b>All</b> Items</html>");
			} else {
				putValue(Action.SHORT_DESCRIPTION,"<html>Show <b>Outstanding</b> Items</html>");
			}
		}
		
	};
	
	private AccountRemittancePanel ui=null;
	private PaymentBatch remittance=null;
	/**
	 * Starts false, so only outstanding debit items are offered until the toggle is used.
	 */
	private boolean showAllItems = false;

	public AddPaymentsForAccountStep(Task task,UIStep parentStep,PaymentBatch remittance) {
		super("Add Payments for Account",task,parentStep,parentStep,null);
		this.remittance = remittance;
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new AcceptStepAction(this));
		actionGroup.addAction(new DiscardStepAction(this));
		addActionGroup(actionGroup);
		ActionGroup navigation = new ActionGroup();
		navigation.addAction(new BillHistoryAction());
		navigation.addAction(new AccountHistoryAction());
		this.addActionGroup(navigation);
		addToggleTool(new ToggleFilterAction());
	}

	/**
	 * When the panel returns no rows, it goes back to the parent step without touching the batch.
	 */
	public boolean accept()	throws ValidationException {
		PaymentBatchItem items[] = ui.getRemittanceItems();
		if(items==null) {
			Application.getInstance().setUiStep(getParentStep());
			return true;
		} else {
			try {
				double fundsRemaining = ui.getFundsRemaining();
				// NaN remaining funds skips the warning; any answer other than Yes
				// cancels the accept.
				if(!Double.isNaN(fundsRemaining) && fundsRemaining > 0) {
					int response = Application.showConfirmation("You have not allocated all of the funds for this account.\nDo you want to continue?","Unallocated Total");
					if(response!=JOptionPane.YES_OPTION) {
						return false;
					}
				}
				// Each row is removed first so that a row already in the batch is not added twice,
				// and it is re-added only with a non-null, non-NaN amount. For example, an
				// existing row of 50 ends up once in the batch, while a row with a null amount
				// ends up not in it.
				for(PaymentBatchItem item:items) {
					remittance.removeItem(item);
					if(item.getAmount()!=null && !Double.isNaN(item.getAmount())) {
						remittance.addItem(item);
					}
				}
				Application.getInstance().setUiStep(getParentStep());
				return true;
			} catch (Exception ex) {
				// Any failure is shown and accept returns false, leaving this step on screen.
				Application.showException(ex);
				return false;
			}
		}
	}

	public ValidationResult validate() {
		return ui.validateModel();
	}

	public JComponent getUI() {
		if(ui==null) {
			ui = new AccountRemittancePanel();
			ui.addPropertyChangeListener("account",new PropertyChangeListener(){
				public void propertyChange(PropertyChangeEvent event) {
					Account newValue = (Account)event.getNewValue();
					// Only non-null, non-system accounts chosen in the panel are passed on to
					// setAccount.
					if(newValue!=null && !newValue.isSystemAccount()) {
						setAccount(newValue);
					}
				}});
			// An account set before the panel existed is pushed into it now, followed by the
			// batch.
			if(account!=null && !account.isSystemAccount()) {
				ui.setAccount(account);
			}
			ui.setRemittance(remittance);
		}
		return ui;
	}

	public void setAccount(Account account) {
		// On a change of account with the panel built, it pushes the account unless it is a system
		// account, then the batch and the rebuilt rows, then calls super. With no panel yet, only
		// the field is stored. For the same account, only super is called.
		if(!Utils.equals(this.account,account)) {
			this.account=account;
			if(ui!=null) {
				if(!account.isSystemAccount()) {
					ui.setAccount(account);
				}
				ui.setRemittance(remittance);
				ui.setRemittanceItems(buildRemittanceItems());
				super.setAccount(this.account);
			}
		} else {
			super.setAccount(account);
		}
	}
	
	public void updateActions() {
		ActionGroup groups[] = getActionGroups();
		for(int i=0;i<groups.length;i++) {
			// Every action group, including accept and discard, is enabled only while an account
			// is set.
			groups[i].setEnabled(account!=null);
		}
	}
	
	private PaymentBatchItem[] buildRemittanceItems() {
		PaymentBatchItem items[] = null;
		// Returns null unless the account is set and is not a system account and a batch is set.
		// It reads the panel's current rows before they are replaced, so amounts already typed
		// survive a toggle or an activation.
		if(account!=null && 
		   !account.isSystemAccount() &&
		   remittance!=null) {
			try {
				ArrayList<PaymentBatchItem> itemList = new ArrayList<PaymentBatchItem>();
				PaymentBatchItem[] registeredItems = remittance.getItemsForAccount(account);				
				for(PaymentBatchItem item:registeredItems) {
					itemList.add(item.copy());
				}
				PaymentBatchItem[] addedItems = ui.getRemittanceItems();
				if(addedItems!=null) {
					for(PaymentBatchItem item:addedItems) {
						if(item.getDebitItem()!=null && item.getAmount()!=null && item.getAmount() > 0) {
							PaymentBatchItem copy = item.copy();
							// Relies on PaymentBatchItem equality, so an entered row that matches
							// a registered one is not listed twice.
							if(!itemList.contains(copy)) {
								itemList.add(copy);
							}
						}
					}
				}
				// Holds the debit items already covered, by any registered item or by an entered
				// row with a positive amount. For example, with outstanding A, B and C, a
				// registered item for A and B entered at 20, only C gets a new blank row.
				ArrayList<DebitItem> paidItems = new ArrayList<DebitItem>(registeredItems.length);
				for(PaymentBatchItem item:registeredItems) {
					if(item.getDebitItem()!=null) {
						paidItems.add(item.getDebitItem());
					}
				}
				if(addedItems!=null) {
					for(PaymentBatchItem item:addedItems) {
						if(item.getAmount()!=null && item.getAmount() > 0 && item.getDebitItem()!=null) {
							paidItems.add(item.getDebitItem());
						}
					}
				}
				DebitItem[] payableItems = getPayableItems();
				for(int i=0;payableItems!=null && i<payableItems.length;i++) {
					if(!paidItems.contains(payableItems[i]))
					{
						// The blank row is made for this batch and bound to the account and debit
						// item, with no amount set here.
						PaymentBatchItem item = PaymentBatchItem.create(remittance);
						item.setAccount(account);
						item.setDebitItem(payableItems[i]);
						itemList.add(item);
					}
				}
				items = itemList.toArray(new PaymentBatchItem[itemList.size()]);
				// Sorts by date of service with null dates first, then by debit id, then by debit
				// item number. At a tie, an item with a debit sorts before one without. For
				// example, same-date items with debit ids 7 and 3 put 3 first. A getter that
				// throws is logged, and the comparison so far is returned.
				Arrays.sort(items,new Comparator<PaymentBatchItem>(){
					public int compare(PaymentBatchItem item,PaymentBatchItem item2) {
						int compare=0;
						try {
							Date item1DOS = item.getDateOfService();
							Date item2DOS = item2.getDateOfService();
						
							if(item1DOS==null && item2DOS==null) {
								compare=0;
							} else if(item1DOS==null) {
								return -1;
							} else if(item2DOS==null) {
								return 1;
							} else {
								compare = item1DOS.compareTo(item2DOS);
							}
							Debit debit1 = item.getDebit();
							Debit debit2 = item2.getDebit();
							if(compare==0 && debit1!=null) {
								if(debit2==null) {
									compare=-1;
								} else {
									compare = Long.valueOf(debit1.getId()).compareTo(Long.valueOf(debit2.getId()));
								}
							}
							DebitItem dItem1 = item.getDebitItem();
							DebitItem dItem2 = item2.getDebitItem();
							if(compare==0 && dItem1!=null) {
								if(dItem2==null) {
									compare=-1;
								} else {
									compare = Integer.valueOf(dItem1.getItemNo()).compareTo(Integer.valueOf(dItem2.getItemNo()));
								}
							}
						} catch(Exception ex) {LogUtils.logException(ex);}
						return compare;
					}
					
				});
			} catch (Exception e) {
				// A failure is shown; if it happens before the array is built, the method returns
				// null.
				Application.showException(e);
			}
		}
		return items;
	}
	
	/**
	 * Returns null on failure; buildRemittanceItems then adds no blank lines.
	 */
	private DebitItem[] getPayableItems() {
		try {
			return showAllItems?account.getAllItems(true):account.getOutstandingItems();
		} catch(Exception ex) {
			Application.showException(ex);
			return null;
		}
	}
	
	public Action[] getQuickKeys() {
		return ui.getQuickKeys();
	}

	public boolean discardChanges() {
		return true;
	}

	@Override
	public void activate() {
		// Each activation reloads the batch into the panel and rebuilds the rows from the batch
		// and from the panel's current rows.
		super.activate();
		ui.setRemittance(remittance);
		ui.setRemittanceItems(buildRemittanceItems());
		ui.activate();
	}
	
}
