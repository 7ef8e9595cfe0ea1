/*
 * A patient-choosing view offers a title, its Swing component, and get/set access to the chosen
 * patient.
 */
package za.co.galdafen.patient.ui;

import javax.swing.JComponent;

import za.co.galdafen.patient.Patient;

public interface ChoosePatientView {
	public String getTitle();
	public JComponent getUI();
	public void setPatient(Patient patient);
	public Patient getPatient();
}
