/*
 * Runs the user step for recording one new reminder for a patient. getUI lazily builds a
 * RecordReminderPanel holding a fresh Reminder. On accept, the panel is committed and the main
 * frame goes back to the parent step. When the parent's task is not titled Reminders, a View
 * Reminders action is added.
 */
package za.co.galdafen.reminders.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.reminders.Reminder;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public class RecordReminderStep extends AbstractUIStep {

	private RecordReminderPanel ui;
	private Patient patient;

	public RecordReminderStep(Task task, UIStep parentStep, Patient patient) {
		super("Record Reminder", task, null, parentStep);
		this.patient = patient;

		ActionGroup group = new ActionGroup();
		group.addAction(new AcceptStepAction(this));
		group.addAction(new DiscardStepAction(this));

		if (!parentStep.getCurrentTask().getTitle().equals("Reminders"))
			group.addAction(new ViewStepAction());
		addActionGroup(group);
	}

	/**
	 * Needs getUI to have run first, since that is where ui is created. When commitChanges reports
	 * false, the step stays open and nothing is activated. Otherwise the parent is reactivated
	 * before it is shown again.
	 */
	@Override
	public boolean accept() throws ValidationException, IOException {
		if (ui.commitChanges() == false)
			return false;

		getParentStep().activate();
		this.getMainFrame().setUiStep(getParentStep());

		return true;
	}

	private class ViewStepAction extends AcceptStepAction {
		public ViewStepAction() {
			super(RecordReminderStep.this);
			this.putValue(Action.NAME, "<HTML><u>V</u>iew <b>Reminders</b></HTML>");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);

		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Replaces the inherited behaviour. The main frame switches to the reminders list for
			// this patient, with this step as parent, and the panel is not committed.
			GaldaFen.getMainFrame().setUiStep(new ViewRemindersStep(task,
					RecordReminderStep.this, patient, false));
		}
	}

	protected void refreshUI() {
	}

	@Override
	public JComponent getUI() {
		if (ui == null) {
			ui = new RecordReminderPanel();
			ui.setReminder(new Reminder(patient));
		}

		return ui;
	}
	
	/**
	 * Like accept, this relies on getUI having already created the panel.
	 */
	@Override
	public void activate() {
		ui.activate();
	}

}
