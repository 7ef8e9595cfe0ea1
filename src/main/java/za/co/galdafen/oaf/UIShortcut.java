/*
 * Action that, when triggered while enabled, makes the step supplied by the subclass the
 * application's current UI step; a null step does nothing, and subclasses also supply an action
 * key.
 */
package za.co.galdafen.oaf;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class UIShortcut extends AbstractAction implements Action {
	protected abstract UIStep getUIStep();
	
	public void actionPerformed(ActionEvent e) {
		if(isEnabled() && getUIStep() != null) {
			Application.getInstance().setUiStep(getUIStep());
		}
	}
	
	public abstract String getActionKey();
	
}
