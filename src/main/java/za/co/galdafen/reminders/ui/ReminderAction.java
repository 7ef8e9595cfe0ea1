/*
 * A Ctrl+R action with a small reminder icon that opens the reminders list in a new Reminders task
 * for the current patient. It is enabled only while a patient is set. setUIStep chooses the step
 * the list is opened under.
 */
package za.co.galdafen.reminders.ui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;

public final class ReminderAction extends AbstractAction {
	private Patient patient;
	private UIStep uiStep;
	
	public ReminderAction() {
		this(null);
	}

	public ReminderAction(final Patient patient) {
		super();
		this.patient = patient;
		setEnabled(patient != null);
		putValue(NAME, "Reminders");
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
		putValue(SMALL_ICON, Application.getInstance().getTinyIcon("reminder.png"));
	}

	public void setPatient(final Patient patient) {
		this.patient = patient;
		setEnabled(patient != null);
	}
	
	public void setUIStep(UIStep uiStep) {
		this.uiStep = uiStep;
	}

	/**
	 * Each trigger builds a new task and step. uiStep is still null if setUIStep was never called.
	 */
	public void actionPerformed(final ActionEvent e) {
		
		GaldaFen.getMainFrame().setUiStep(new ViewRemindersStep(new SimpleTask("Reminders"), uiStep, patient));
	}
}
