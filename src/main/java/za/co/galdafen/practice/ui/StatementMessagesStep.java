/*
 * Wraps StatementMessagesPanel as the "Statement Settings" UI step with accept and discard
 * actions. Accepting commits the panel and, only on success, returns the main frame to the parent
 * step.
 */
package za.co.galdafen.practice.ui;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

final class StatementMessagesStep extends AbstractUIStep {

	private StatementMessagesPanel ui;

	protected StatementMessagesStep(String imagePath, UIStep parentStep) {
		super("Statement Settings", imagePath, null, parentStep);
		this.ui = new StatementMessagesPanel();
		final ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new AcceptStepAction(this));
		actionGroup.addAction(new DiscardStepAction(this));
		addActionGroup(actionGroup);
	}

	public boolean accept() throws ValidationException, IOException {

		if (!ui.commitChanges())
			return false;

		// When commitChanges fails, the method returns false before this line, so the step stays
		// on screen for the user to correct the values.
		getMainFrame().setUiStep(getParentStep());
		return true;
	}

    /**
     * This method returns the UI component once only.
     */
    public JComponent getUI() {
    	// The constructor already assigns ui and nothing clears it, so every call returns that
    	// same panel.
    	if (ui == null) {
        	ui = new StatementMessagesPanel();
    	}

		return ui;
	}

}
