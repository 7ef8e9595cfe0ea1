/*
 * Presents ViewUnallocatedPaymentsPanel as a UI step with a print tool and a Ctrl+H toggle that
 * switches the panel's row filter. getUI builds the panel once, hands it the accounts given at
 * construction and, when a payment is chosen, moves to an AllocateCreditsStep for that payment's
 * account. activate clears the panel's cached balances before the base step activates.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.PrintTableAction;
import za.co.galdafen.ui.PrintableTableFactory;
import za.co.galdafen.utils.validation.ValidationException;

public final class ViewUnalocatedPaymentsStep extends AbstractUIStep {
	
	/**
	 * Keeps the step's showAllPayments flag and the panel's filter in step, and updates the
	 * tooltip to describe what the next press will do.
	 */
	private final class ToggleAllocatablePaymentsAction extends AbstractAction {
		private static final String UNFILTER_PAYMENTS = "<html>Show <b>All</b> Payments</html>";
		private static final String FILTER_PAYMENTS = "<html>Filter Payments</html>";

		public ToggleAllocatablePaymentsAction() {
			putValue("toggle", Boolean.TRUE);
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_DOWN_MASK));
			putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("showhide.png"));
			// The selected state starts as the opposite of showAllPayments, so the toggle appears
			// unpressed while all payments are shown.
			putValue(Action.SELECTED_KEY, !showAllPayments);
			putValue(Action.SHORT_DESCRIPTION, FILTER_PAYMENTS);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			showAllPayments = !showAllPayments;
			ui.refresh(showAllPayments);
			putValue(Action.SHORT_DESCRIPTION, showAllPayments ? FILTER_PAYMENTS :UNFILTER_PAYMENTS);
		}
		
	}

	@Override
	public void activate() {
		ui.activate();
		super.activate();
	}
	
	ViewUnallocatedPaymentsPanel ui = null;
	private Account[] accounts;
	private boolean showAllPayments = true;

	protected ViewUnalocatedPaymentsStep() {
		// The cast passes a null array rather than an array holding one null account, so the panel
		// treats the step as covering all accounts.
		this((Account[])null);
	}
	
    public ViewUnalocatedPaymentsStep(Account... accounts) {
        // Takes the task and the previous step from the application's current step, so this
        // constructor needs a current step to exist.
        this(Application.getInstance().getCurrentStep().getCurrentTask(), Application.getInstance().getCurrentStep(), accounts);
    }
    
    protected ViewUnalocatedPaymentsStep(Task task, UIStep cameFrom) {
    	this(task, cameFrom, (Account[])null);
    }
     
    protected ViewUnalocatedPaymentsStep(Task task, UIStep cameFrom, Account... accounts) {
    	super("View Unallocated Payments", task, cameFrom);
    	this.accounts = accounts;
    	addTool(new PrintTableAction(new PrintableTableFactory() {
			
			@Override
			public JTable getTable() {
				return ui.getTable();
			}
			
			@Override
			public String getPrintTitle() {
				return "Unallocated Payments";
			}
		}));
    	addToggleTool(new ToggleAllocatablePaymentsAction());
    }
    
	@Override
	public boolean accept() throws ValidationException, IOException {
		return false;
	}
	
	@Override
	public JComponent getUI() {
		if (ui == null) {
			ui = new ViewUnallocatedPaymentsPanel();
			// The accounts are handed over once, when the panel is first built; the panel reloads
			// only if they differ from its own.
			ui.setAccount(accounts);
			ui.addObjectSelectionListener(new ObjectSelectionListener() {
				
				@Override
				public void objectSelected(ObjectSelectionEvent e) {
					final Transaction t = (Transaction)e.getSelection();
					// A null selection is ignored; otherwise allocation opens for that single
					// payment, with this step as the one to return to.
					if (t != null) {
						getMainFrame().setUiStep(new AllocateCreditsStep(getCurrentTask(), ViewUnalocatedPaymentsStep.this, t.getAccount(), new Transaction[]{t}));
					}
				}
			});
		}
		return ui;
	}

}
