/*
 * A workflow step that shows the user maintenance panel for its practice, with an accept action.
 * Accepting writes all users and, on success, switches the main frame back to the previous step.
 */
package za.co.galdafen.practice.ui;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public class UserMaintenanceStep extends PracticeUIStep
{
	private UserMaintenancePanel ui;
	private ArrayList<Action> actions;

	public UserMaintenanceStep(Task task, UIStep previousStep, Practice practice)
	{
		super("User Maintenance", task, previousStep, practice);
		actions = new ArrayList<Action>();
		ActionGroup actions = new ActionGroup();
		actions.addAction(new AcceptStepAction(this));
		addActionGroup(actions);
		loadExtensionActions();
	}

	public JComponent getUI()
	{
		// Created once on the first call. Accept uses this instance, so getUI must have run before
		// accept.
		if (ui == null)
			ui = new UserMaintenancePanel(practice);
		return ui;
	}

	public boolean accept() throws ValidationException, IOException
	{
		if (!ui.commitChanges())
			return false;
		GaldaFen.getMainFrame().setUiStep(getPreviousStep());
		return true;
	}

	private void loadExtensionActions()
	{
	}
}
