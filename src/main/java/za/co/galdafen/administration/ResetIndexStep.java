/*
 * Defines an administrator-only UI step that shows the index rebuild panel; its single Start
 * action runs the rebuild on that panel.
 */
package za.co.galdafen.administration;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

final class ResetIndexStep extends AbstractUIStep {

	private ResetIndexesPanel ui;

	public ResetIndexStep(Task task, AdminUIStep parent) {
		super("Re-Build Search Indexes", task, parent);
		ActionGroup group = new ActionGroup();
		group.addAction(new StartAction());
		this.addActionGroup(group);
	}

	@Override
	public boolean accept() throws ValidationException, IOException {
		// Returns false whatever the panel's state; the rebuild itself only runs through the Start
		// action.
		return false;
	}

	@Override
	public JComponent getUI() {
		// The panel is created once, on first request. The Start action relies on this having
		// happened, since it uses the same field.
		if (ui == null) {
			ui = new ResetIndexesPanel();
		}
		return ui;
	}

	@Override
	public boolean isUserAllowed() {
		return User.getCurrentUser().isAdministrator();
	}

	/**
	 * This class is used to start the rebuilding of the indexes.
	 */
	private final class StartAction extends AbstractAction {

		public StartAction() {
			super(
					"<html><body align=\"center\"><b><u>S</u>tart</b></body></html>");
			// Alt+S matches the underlined S in the label.
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ui.rebuild();
		}

	}

}
