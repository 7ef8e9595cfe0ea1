/*
 * Puts an AddSearchGroupPanel, with setEnable(false) applied, into the step flow; accept always
 * returns true and commit does nothing, so leaving this step never validates or saves anything.
 */
package za.co.galdafen.administration;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

public class ViewSearchGroupStep extends AbstractUIStep {

	private AddSearchGroupPanel ui;

	public ViewSearchGroupStep(String imageSubName, UIStep parentStep,
			UIStep secondaryParent) {
		super("User Defined Grouping", imageSubName, parentStep,
				secondaryParent);
	}

	public boolean accept() throws ValidationException, IOException {
		return true;
	}

	public void commit() {
	}

	public JComponent getUI() {
		// The panel is built on the first call and reused afterwards, so setEnable(false) runs
		// only once, before any caller gets the panel.
		if (ui == null) {
			ui = new AddSearchGroupPanel();
			ui.setEnable(false);
		}
		return ui;
	}
}
