/*
 * Action that opens the patient-registration step, labelled in centered HTML and bound to the
 * shortcut the application holds for the Account.Add key, if there is one.
 */
package za.co.galdafen.account.ui;

import javax.swing.Action;
import javax.swing.KeyStroke;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.ui.RegisterPatientStep;
import za.co.galdafen.ui.GaldaFen;

public class NewPatientShortcut extends AccountUIShortcut{
	
	private UIStep currentStep;

	public NewPatientShortcut(UIStep currentStep){
		super();

		putValue(Action.NAME, "<html><body align=\"center\">Register <b>New Patient</b></body></html>");
		KeyStroke key = GaldaFen.getInstance().getShortcutKey(getActionKey());
		if (key!=null){
			putValue(Action.ACCELERATOR_KEY, key);
		}

		this.currentStep = currentStep;
	}
	
	public String getActionKey(){
		return "Account.Add";
	}
	
	protected UIStep getUIStep(){
		// Built once on first use, with the step given at construction supplying both the task and
		// the previous step.
		if (this.uiStep==null){
			this.uiStep = new RegisterPatientStep(currentStep.getCurrentTask(),currentStep);
		}
		return this.uiStep;
	}

	@Override
	public void setAccount(Account account){
		super.setAccount(account);
		this.setEnabled(true);
	}
}
