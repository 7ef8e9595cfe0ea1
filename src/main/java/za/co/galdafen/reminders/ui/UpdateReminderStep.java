/*
 * Wraps UpdateReminderPanel as a step with accept, discard and, for unsent open reminders, delete
 * actions. getUI builds the panel once and loads the reminder into it. accept commits through the
 * panel and returns to the parent step only when the commit succeeds. Delete asks for
 * confirmation, deletes the reminder and returns to the parent step.
 */
package za.co.galdafen.reminders.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.reminders.Reminder;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Will display reminder details and history and allow for modifications.
 * 
 *
 */
public class UpdateReminderStep extends AbstractUIStep {

	private UpdateReminderPanel ui;
	private Reminder reminder;
	
	public UpdateReminderStep(String name, UIStep parent, Reminder reminder) {
		super("Update Reminder", name, null, parent);
		this.reminder = reminder;
		
		ActionGroup actions = new ActionGroup();
		actions.addAction(new AcceptStepAction(this));
		actions.addAction(new DiscardStepAction(this));
		
		// Delete is offered only for a reminder that has never been sent and is not closed.
		if(reminder != null && 
				reminder.getLastSentDate() == null && reminder.getClosedDate() == null) {
			actions.addAction(new DeleteStepAction());
		}
		
		addActionGroup(actions);
	}

	@Override
	public boolean accept() throws ValidationException, IOException {
		// Returning false keeps the user on this step so the rejected input can be corrected.
		if(!ui.commitChanges()) {
			return false;
		}
		// The parent is activated before it becomes the frame's current step.
		getParentStep().activate();
		getMainFrame().setUiStep(getParentStep());
		return true;
	}

	@Override
	public JComponent getUI() {
		if(ui == null) {
			ui = new UpdateReminderPanel();
			ui.setReminder(reminder);
		}
		return ui;
	}

	@Override
	public void activate() {
		// ui is only set in getUI, so getUI must have run before this is called.
		ui.activate();
	}
	
	protected void refreshUI() { }
	
	private class DeleteStepAction extends AbstractAction {
	
		public DeleteStepAction() {
			// The underlined D in the label matches the mnemonic key below.
			this.putValue(Action.NAME, "<HTML><b><u>D</u>elete</b></HTML>");
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int choice = Application.showConfirmation("Are you sure you " 
					+ "want to remove this reminder ?", "Confirm Delete");			
			if( choice == JOptionPane.YES_OPTION ) {
				try {
					reminder.delete();
				} catch (CacheException ce) {
					Application.showException(ce);
				}
				// Navigation back happens even when the delete failed, after the error has been
				// shown.
				UpdateReminderStep.getMainFrame().setUiStep(getParentStep());
			}
		}
	}
}
