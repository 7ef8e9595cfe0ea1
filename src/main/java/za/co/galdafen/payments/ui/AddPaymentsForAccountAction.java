/*
 * A package-private action that opens AddPaymentsForAccountStep for a payment batch, and it is
 * enabled only while a batch is held. The no-arg form takes its task and parent from the
 * application's current step with no batch, so it starts disabled until setBatch supplies one.
 * createStep builds the step from the fields as they are when the action fires.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.payments.PaymentBatch;

class AddPaymentsForAccountAction extends AbstractAction {
	
	private Task task;
	private UIStep parentStep;
	private PaymentBatch batch;
		
	public AddPaymentsForAccountAction() {
		// The task and parent step are captured here, at construction, not when the action is
		// performed.
		this(Application.getInstance().getCurrentStep().getCurrentTask(),Application.getInstance().getCurrentStep(),null);
	}
		
	public AddPaymentsForAccountAction(Task task,UIStep parentStep,PaymentBatch batch) {
		this.task = task;
		this.parentStep = parentStep;
		this.batch = batch;
		setEnabled(batch!=null);
		putValue(Action.NAME,"<html><body align=\"center\"><b>Add <u>P</u>ayments</b> for Account</body></html>");
		putValue(Action.MNEMONIC_KEY,KeyEvent.VK_P);
	}

	public void actionPerformed(ActionEvent event) {
		Application.getInstance().setUiStep(createStep());
	}
	
	protected AddPaymentsForAccountStep createStep() {
		return new AddPaymentsForAccountStep(task,parentStep,batch);
	}

	public PaymentBatch getBatch() {
		return batch;
	}

	public void setBatch(PaymentBatch cashRemittance) {
		this.batch = cashRemittance;
		// Keeps the enabled state in step with the batch: setting null disables the action again.
		this.setEnabled(cashRemittance!=null);
	}

}
