/*
 * A workflow step that shows the user admin fee editing panel and offers a single accept action.
 * Accepting commits the panel's edits and, only if that succeeds, returns the main frame to the
 * step that came before.
 */
package za.co.galdafen.practice.ui;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public class UserAdminFeesMaintenanceStep extends PracticeUIStep
{
	private UserAdminFeesMaintenancePanel ui;

	public UserAdminFeesMaintenanceStep(Task task, UIStep previousStep, Practice practice)
	{
		super("User Admin Fee Maintenance", task, previousStep, practice);
		ActionGroup actions = new ActionGroup();
		actions.addAction(new AcceptStepAction(this));
		addActionGroup(actions);
	}

	public JComponent getUI()
	{
		// Built on the first request and then reused, so accept relies on getUI having been called
		// first.
		if (ui == null)
			ui = new UserAdminFeesMaintenancePanel();
		return ui;
	}

	public boolean accept() throws ValidationException, IOException
	{
		if (!ui.commitChanges())
			return false;
		GaldaFen.getMainFrame().setUiStep(getPreviousStep());
		return true;
	}
}
