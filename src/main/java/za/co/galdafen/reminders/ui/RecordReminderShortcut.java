/*
 * A patient shortcut action, labelled Record Reminder with an underlined R, that opens a
 * reminder-recording step for its patient.
 */
package za.co.galdafen.reminders.ui;

import javax.swing.Action;

import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.PatientUIShortcut;

public class RecordReminderShortcut extends PatientUIShortcut {

	private UIStep parentStep;

	public RecordReminderShortcut(UIStep parentStep, Patient patient) {
		super(parentStep, patient);
		this.parentStep = parentStep;
		putValue(Action.NAME,
				"<html><body align=\"center\">Record <b><u>R</u>eminder</body></html>");
	}

	public String getActionKey() {
		return "Patient.RecordReminder";
	}

	/**
	 * Builds a new step on each call and also keeps it in the inherited uiStep field. Returns null
	 * when no patient is set.
	 */
	@Override
	protected UIStep getUIStep() {
		if (patient == null)
			return null;
		uiStep = new RecordReminderStep(parentStep.getCurrentTask(),
				parentStep, patient);
		return uiStep;
	}
}
