/*
 * A Swing action that, when it is enabled and the subclass supplies a non-null UIStep, makes that
 * step the main frame's current step.
 */
package za.co.galdafen.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import za.co.galdafen.oaf.UIStep;

public abstract class UIShortcut extends AbstractAction implements Action
{
	protected abstract UIStep getUIStep();
	
	public void actionPerformed(ActionEvent e)
	{
		if(isEnabled() && getUIStep() != null)
		{
			GaldaFen.getMainFrame().setUiStep(getUIStep());
		}
	}
	
	public abstract String getActionKey();
}
