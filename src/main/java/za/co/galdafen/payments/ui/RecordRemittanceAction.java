/*
 * Starts recording a new medical aid remittance by opening an editor step for a freshly created
 * remittance batch.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.payments.PaymentBatch;

public class RecordRemittanceAction extends AbstractAction
{

	public RecordRemittanceAction()
	{
		this.putValue("Name", "Record Medical Aid <b><u>R</u>emittance</b>");
		this.putValue("MnemonicKey", Integer.valueOf('R'));
	}

	public void actionPerformed(ActionEvent e)
	{
		// Each click creates a new batch, and the step showing at that moment supplies both the
		// task and the parent to return to.
		Application.getInstance().setUiStep(
		        new RecordRemittanceStep(Application.getInstance().getCurrentStep().getCurrentTask(), Application.getInstance()
		                .getCurrentStep(), PaymentBatch.create(PaymentBatch.Type.REMITTANCE)));
	}
}
