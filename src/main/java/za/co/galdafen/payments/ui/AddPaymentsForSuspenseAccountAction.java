/*
 * A Swing action labelled for adding suspense account payments, with the mnemonic S and the plain
 * S key as its accelerator. When fired it opens an AddPaymentsForSuspenseAccountStep for the
 * current step's task, with the parent step, remittance and account held here. The setters let the
 * holder change the remittance and account between firings.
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

public class AddPaymentsForSuspenseAccountAction extends AbstractAction {
	
	private UIStep parentStep;
	private PaymentBatch remittance;
	private Account account;
	
	public AddPaymentsForSuspenseAccountAction(UIStep parentStep,PaymentBatch remittance,Account account) {
		// Calling this() first sets the label and keys, and the constructor's arguments are then
		// stored.
		this();
		this.parentStep = parentStep;
		this.remittance = remittance;
		this.account = account;
	}

	public AddPaymentsForSuspenseAccountAction() {
		super("<html>Add Payments for<br><b><u>S</u>uspense Account</b></html>");
		putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
		putValue(Action.SHORT_DESCRIPTION, "Add Suspense Account Payments");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S,0));
	}
	
	public void actionPerformed(ActionEvent event) {
		// The task comes from the current step at firing time, and the step's title differs from
		// the one AddPaymentToAccountAction passes.
		GaldaFen.getInstance().setUiStep(new AddPaymentsForSuspenseAccountStep(Application.getInstance().getCurrentStep().getCurrentTask(),"Add Suspense Account Payments",parentStep,remittance, account));
	}

	public void setRemittance(PaymentBatch remittance) {
		this.remittance = remittance;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

}
