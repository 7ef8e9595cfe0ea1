/*
 * A Swing action labelled for adding a payment to an account, with the mnemonic T and the plain T
 * key as its accelerator. When fired it opens an AddPaymentsForSuspenseAccountStep, using the task
 * of the application's current step and the parent step, remittance and account stored here; the
 * setters change those values before the next firing.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.ui.GaldaFen;

public class AddPaymentToAccountAction extends AbstractAction {
	
	private UIStep parentStep;
	private PaymentBatch remittance;
	private Account account;
	
	public AddPaymentToAccountAction(UIStep parentStep,PaymentBatch remittance,Account account) {
		// Calling this() first sets the label and keys, and the fields are assigned afterwards.
		this();
		this.parentStep = parentStep;
		this.remittance = remittance;
		this.account = account;
	}

	public AddPaymentToAccountAction() {
		super("<html>Add Payment to<br><b>Account</b></html>");
		putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
		putValue(Action.SHORT_DESCRIPTION, "Add Payment to Account");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T,0));
	}
	
	public void actionPerformed(ActionEvent event) {
		// The task is read from the current step when the action fires, not when it is built.
		GaldaFen.getInstance().setUiStep(new AddPaymentsForSuspenseAccountStep(Application.getInstance().getCurrentStep().getCurrentTask(),"Add Payment to Account",parentStep,remittance, account));
	}

	public void setRemittance(PaymentBatch remittance) {
		this.remittance = remittance;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

}
