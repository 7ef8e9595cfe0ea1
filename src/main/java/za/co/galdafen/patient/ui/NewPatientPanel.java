/*
 * Stacks the identity panel above the contact details panel for one patient, new or existing.
 * Changes to identity are allowed only for a new patient. ID entry is checked and fills the date
 * of birth and gender. commitChanges validates identity and, for an unnumbered patient, offers
 * matching existing patients. The user can cancel, keep the new patient, or switch to a match. It
 * then writes the patient and commits the contact details against whichever patient was kept.
 */
package za.co.galdafen.patient.ui;

import java.io.IOException;
import java.sql.Connection;

import javax.swing.JPanel;

import za.co.galdafen.common.IdNumber;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public class NewPatientPanel extends JPanel {

	private PersonalDetailsPanel patientPanel;
	private NewMorePersonalDetailsPanel newMorePersonalDetailsPanel;
	private Patient patient;

	
	/**
	 * Patient Panel
	 */
	public NewPatientPanel(UIStep step, Patient aPatient) {
		super();
		// Worked out before a null patient is replaced, so a null argument counts as new.
		final boolean changesAllowed = (aPatient == null || aPatient.isNew());

		if (aPatient == null)
			aPatient = new Patient();

		this.patient = aPatient;
		setLayout(new VerticalLayout(2));

		patientPanel = new PersonalDetailsPanel() {
			protected boolean validateId() {

				// An ID that is non-empty and different from the stored one is parsed. A parse
				// failure shows the error and rejects it. A good ID stores the number, date of
				// birth and gender.
				String idNumber = idText.getText().trim();
				if (idNumber.length() > 0 && !idNumber.equals(patient.getIdNumber())) {
					// Validate the ID number
					IdNumber rsaId = null;
					try {
						rsaId = IdNumber.fromString(idNumber);
					} catch (ValidationException ex) {
						GaldaFen.showValidationError(ex.getMessage());
						return false;
					}
					patient.setIdNumber(idNumber);
					if (rsaId != null) {
						patient.setDateOfBirth(rsaId.getDateOfBirth());
						patient.setGender(rsaId.getGender());
					}
					refresh();										
				}
				// Even an unchanged or empty entry ends up as the stored ID, for example replacing
				// a null ID with an empty string.
				if (patient.getIdNumber() == null || !patient.getIdNumber().equals(idNumber))
					patient.setIdNumber(idNumber);

				
				return true;
			}
		};
		patientPanel.setAllowChanges(changesAllowed);
		patientPanel.setPatient(aPatient);
		
		add(patientPanel);
		
		newMorePersonalDetailsPanel = new NewMorePersonalDetailsPanel(aPatient);
		add(newMorePersonalDetailsPanel);
	}

	public Patient getPatient() {
		return patient;
	}
	public void setPatient(Patient patient) {
		this.patient = patient;
	}
	
	public void refreshPesonalDetailsPanel(){
		patientPanel.setPatient(patient);
		patientPanel.refresh();		
		
	}
	
	public void refreshMorePesonalDetailsPanel(){
		newMorePersonalDetailsPanel.setPatient(patient);
		newMorePersonalDetailsPanel.refresh();
		
		
	}
	
	private boolean validateAll() {
		return patientPanel.validateAll();
	}
	public boolean commitChanges(Connection con) throws ValidationException, IOException {
		//Save personal details
		if (!validateAll()){  
			return false;
		}
		// A negative number marks a patient not yet saved; only these are checked for duplicates.
		if (patient.getNumber() < 0) { // New 
			Patient[] patients;
			try {
				
				patients = patient.getPatientsFromProperties();}		
			 catch (IOException e) {
					GaldaFen.showException(e);
					return false;
			 }
			
			if (patients.length > 0) {
				DuplicatePatientsDialog dlg = new DuplicatePatientsDialog(patients);
				dlg.setVisible(true);
				switch (dlg.getResult()) {
					case DuplicatePatientsDialog.CANCEL_OPTION: // cancelled
						return false;
					case DuplicatePatientsDialog.NEW_OPTION: // keep as a new patient
						break;
					case DuplicatePatientsDialog.SELECT_OPTION: // use the selected existing patient
						// From here the chosen existing patient is written instead, and the
						// contact panel is pointed at it. Its fields are still copied into that
						// patient's details when the commit runs.
						patient = dlg.getSelectedPatient();						
						break;
					default:
						return false;
				}
			}
		} 		 
		// Post changes to the database
		patient.write(con);
		//Save more personal details
		newMorePersonalDetailsPanel.setPatient(patient);
		if(!newMorePersonalDetailsPanel.commitChanges(con))
			return false;
		
		return true;
	
	}
	public void activate() {
		// Recomputed from the current patient, which commitChanges or setPatient may have
		// replaced.
		patientPanel.setAllowChanges(patient == null || patient.isNew());
		patientPanel.activate();
	}
}
