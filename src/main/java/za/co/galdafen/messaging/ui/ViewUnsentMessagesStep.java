/*
 * Provides a task step whose UI is the unsent messages panel, with a Send action group. getUI
 * builds the panel and its view model together on the first call and keeps them for later calls.
 */
package za.co.galdafen.messaging.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.oaf.AbstractUIStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.progress.WorkerPane;

public class ViewUnsentMessagesStep extends AbstractUIStep {

	private static final String TITLE = "";
	private ViewUnsentMessagesPanel ui = null;
	private UnsentMessagesViewModel viewModel;

	public ViewUnsentMessagesStep(
			Task task,
			UIStep parent) {

		super(task, TITLE, parent);

		ActionGroup actions = new ActionGroup();

		actions.addAction(new SendAction());
		this.addActionGroup(actions);
	}

	@Override
	public JComponent getUI() {

		if (ui == null) {
			ui = new ViewUnsentMessagesPanel();
			viewModel = new UnsentMessagesViewModel();
			ui.setViewModel(viewModel);
		}
		return ui;
	}

	private class SendAction extends AbstractAction {
		public SendAction() {

			super("<b><u>S</u>end</b>");
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
		}

		public void actionPerformed(ActionEvent e) {

			// ui and viewModel are only assigned together in getUI, so a non-null viewModel means
			// the panel exists and its selection count can be checked.
			if (viewModel != null) {
				if (ViewUnsentMessagesStep.this.ui.getSelectedItemCount() > 0) {
					WorkerPane.showDialog(
							ViewUnsentMessagesStep.this.ui,
							"Sending",
							viewModel.sendMessages());
				}
			}
		}
	}
}
