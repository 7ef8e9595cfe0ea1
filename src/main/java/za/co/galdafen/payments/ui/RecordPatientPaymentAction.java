/*
 * Action that switches the application to a patient payment step and passes that step the current
 * step along with the task selected in it.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;

public class RecordPatientPaymentAction extends AbstractAction {

	public RecordPatientPaymentAction() {
		super();
		
		putValue(Action.NAME, "Record <b><u>P</u>atient</b> Payment");
		// The mnemonic matches the underlined P in the name.
		putValue(Action.MNEMONIC_KEY, (int) 'P');
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		// The current step is read before setUiStep replaces it, because the new step's
		// constructor takes both this step and its task.
		UIStep currentStep = Application.getInstance().getCurrentStep();
		
		// Work out what task was selected prior to this command

		RecordPatientPaymentStep patientPaymentStep = new RecordPatientPaymentStep(currentStep.getCurrentTask(), currentStep);
		Application.getInstance().setUiStep(patientPaymentStep);
	}
}
