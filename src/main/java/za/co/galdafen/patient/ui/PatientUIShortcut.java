/*
 * Base class for shortcut actions tied to one patient and one UI step. The constructor sets any
 * key stroke configured for getActionKey as the accelerator, which means getActionKey runs before
 * any subclass fields are initialised.
 */
package za.co.galdafen.patient.ui;

import javax.swing.KeyStroke;

import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.UIShortcut;

public abstract class PatientUIShortcut extends UIShortcut {
    protected Patient patient;
    protected UIStep uiStep;

	protected PatientUIShortcut(final UIStep uiStep, final Patient patient) {
		this.patient = patient;
		this.uiStep = uiStep;
		
	    KeyStroke keyStroke = GaldaFen.getInstance().getShortcutKey(getActionKey());
	    if (keyStroke != null) {
	    	putValue(ACCELERATOR_KEY, keyStroke);
	    }
	}
	
	public Patient getPatient() {
		return patient;
	}
	
	/**
	 * The action is enabled only while a patient is set; passing null disables it.
	 */
	public void setPatient(Patient patient) {
		this.patient = patient;
		setEnabled(patient != null);
	}
}
