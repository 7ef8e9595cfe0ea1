/*
 * Menu action with mnemonic P and an info-text key that opens RecordPaymentsStep under the current
 * task of the step it was built with.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;

public class RecordPaymentsAction extends AbstractAction {
	private UIStep	uiStep = null;

	public RecordPaymentsAction(UIStep uiStep) {
		super(Strings.getString("RecordPaymentsAction.RecordAllocatePayments"));
		
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
		
		putValue("infotext", "recordPaymentsInfo");
		
		this.uiStep = uiStep;
	}

	public void actionPerformed(ActionEvent e) {
		// The stored step supplies both the task and the parent of the new step.
		GaldaFen.getMainFrame().setUiStep(new RecordPaymentsStep(this.uiStep.getCurrentTask(), this.uiStep));
	}
}
