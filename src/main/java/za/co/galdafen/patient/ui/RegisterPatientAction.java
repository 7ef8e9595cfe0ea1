/*
 * Swing action, labelled for registering a new patient with mnemonic N. When fired, it sets the
 * main frame's UI step to a new RegisterPatientStep, built from a SimpleTask with the same label
 * and the step given to the constructor.
 */
package za.co.galdafen.patient.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;

public class RegisterPatientAction extends AbstractAction {
	
	private UIStep uiStep;

	public RegisterPatientAction(UIStep step) {
		super(Strings.getString("RegisterPatientAction.RegisterNewPatient"));
		putValue(MNEMONIC_KEY, KeyEvent.VK_N);
		// Uses the same "infotext" key that the patient panel sets on its fields.
		putValue("infotext", "registerPatient");
		this.uiStep = step;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		GaldaFen.getMainFrame().setUiStep(new RegisterPatientStep(
				new SimpleTask(Strings.getString("RegisterPatientAction.RegisterNewPatient")), uiStep));
	}
}
