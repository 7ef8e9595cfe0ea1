/*
 * Action, with mnemonic V, that replaces the main frame's current step with a ChoosePatientStep
 * for viewing or changing patient details, passing along the UIStep it was built with.
 */
package za.co.galdafen.patient.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;

public class ViewPatientAction extends AbstractAction {

	private UIStep uiStep;

	public ViewPatientAction(UIStep uiStep) {
		super(Strings.getString("ViewPatientAction.ChangePatientDetails"));
		putValue(Action.MNEMONIC_KEY, new Integer('V'));
		putValue("infotext", "viewPatient");
		this.uiStep = uiStep;
	}

	public void actionPerformed(ActionEvent e) {
		GaldaFen.getMainFrame().setUiStep(new ChoosePatientStep(new SimpleTask("View / Change Patient Details"), uiStep));
	}
}
