/*
 * Lets the user pick a patient by typing a surname and initials, each field backed by its own
 * lookup popup, and shows the chosen patient's full names, title and ID number.
 * updateModelFromFields reconciles the surname lookup's selection with the surname text and with
 * the patient lookup's choice, then passes the result to setSelectedPatient. setSelectedPatient
 * stores the patient and fires a "patient" property change when the new value differs. It also
 * syncs both lookups and calls refresh; updateFieldsFromModel writes the display fields from the
 * stored patient. Both lookups are created inside the lazy field getters, so initialize must run
 * before either update method is used.
 */
package za.co.galdafen.patient.ui;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import za.co.galdafen.oaf.components.ValidatingSubPanel;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.patient.Patient;

public class MiniPatientChooserPanel extends ValidatingSubPanel {
	
	/**
	 * Property name passed to firePropertyChange when setSelectedPatient replaces the patient with
	 * a different one.
	 */
	public static final String PROPERTYNAME_PATIENT = "patient";

	private JLabel surnameLabel = null;
	private JTextField surnameField = null;
	private JLabel initialsLabel = null;
	private JTextField initialsField = null;
	private JLabel fullNamesLabel = null;
	private ValueLabel fullNamesField = null;
	private JLabel titleLabel = null;
	private ValueLabel titleField = null;
	private JLabel idNumberLabel = null;
	private JTextField idNumberField = null;
	/**
	 * Created in getSurnameField and getInitialsField respectively, so these stay null until
	 * initialize has added those fields.
	 */
	private SurnameLookup surnameLookup;
	private PatientLookup patientLookup;
	/**
	 * The panel's current choice; null means no patient, which updateFieldsFromModel shows as
	 * blank fields.
	 */
	private Patient selectedPatient;

	public MiniPatientChooserPanel() {
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.gridx = 6;
		gridBagConstraints10.weightx = 0.1D;
		gridBagConstraints10.gridy = 2;
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.gridx = 0;
		gridBagConstraints9.anchor = GridBagConstraints.SOUTHWEST;
		gridBagConstraints9.insets = new Insets(0, 0, 1, 0);
		gridBagConstraints9.gridwidth = 3;
		gridBagConstraints9.gridy = 0;
		surnameLabel = new JLabel();
		surnameLabel.setText("Surname");
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 3;
		gridBagConstraints7.anchor = GridBagConstraints.SOUTHWEST;
		gridBagConstraints7.insets = new Insets(0, 1, 1, 0);
		gridBagConstraints7.weightx = 0;
		gridBagConstraints7.gridy = 0;
		initialsLabel = new JLabel();
		initialsLabel.setText("Initials");
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 4;
		gridBagConstraints6.anchor = GridBagConstraints.SOUTHWEST;
		gridBagConstraints6.insets = new Insets(0, 1, 1, 0);
		gridBagConstraints6.gridy = 0;
		fullNamesLabel = new JLabel();
		fullNamesLabel.setText("Full Names");
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 7;
		gridBagConstraints5.anchor = GridBagConstraints.SOUTHWEST;
		gridBagConstraints5.insets = new Insets(0, 1, 1, 0);
		gridBagConstraints5.gridy = 0;
		titleLabel = new JLabel();
		titleLabel.setText("Title");
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.fill = GridBagConstraints.BOTH;
		gridBagConstraints4.gridy = 1;
		gridBagConstraints4.weightx = 0.3D;
		gridBagConstraints4.insets = new Insets(0, 0, 1, 1);
		gridBagConstraints4.gridwidth = 3;
		gridBagConstraints4.gridx = 0;
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.weightx = 0;
		gridBagConstraints3.insets = new Insets(0, 1, 1, 1);
		gridBagConstraints3.gridx = 3;
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 4;
		gridBagConstraints2.fill = GridBagConstraints.BOTH;
		gridBagConstraints2.insets = new Insets(0, 1, 1, 1);
		gridBagConstraints2.weightx = 1.0D;
		gridBagConstraints2.gridwidth = 3;
		gridBagConstraints2.gridy = 1;
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 7;
		gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints1.insets = new Insets(0, 0, 1, 1);
		gridBagConstraints1.gridy = 1;
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 8;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 1, 0);
		gridBagConstraints.gridy = 0;
		idNumberLabel = new JLabel();
		idNumberLabel.setText("ID Number");
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 3;
		gridBagConstraints11.anchor = GridBagConstraints.SOUTHWEST;
		gridBagConstraints11.insets = new Insets(0, 1, 1, 0);
		gridBagConstraints11.gridy = 2;
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.gridx = 8;
		gridBagConstraints8.insets = new Insets(0, 0, 1, 0);
		gridBagConstraints8.anchor = GridBagConstraints.NORTH;
		gridBagConstraints8.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints8.gridy = 1;
		// Row 0 holds the captions and row 1 the inputs beneath them: surname spans columns 0-2,
		// initials sits in 3, full names spans 4-6, title sits in 7 and ID number in 8. Full names
		// (weightx 1.0) and surname (0.3) share any extra width.
		this.setLayout(new GridBagLayout());

		this.add(surnameLabel, gridBagConstraints9);
		this.add(initialsLabel, gridBagConstraints7);
		this.add(fullNamesLabel, gridBagConstraints6);
		this.add(titleLabel, gridBagConstraints5);
		this.add(getSurnameField(), gridBagConstraints4);
		this.add(getInitialsField(), gridBagConstraints3);
		this.add(getFullNamesField(), gridBagConstraints2);
		this.add(getTitleField(), gridBagConstraints1);
		this.add(idNumberLabel, gridBagConstraints);
		this.add(getIdNumberField(), gridBagConstraints8);
	}

	/**
	 * This method initializes surnameField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getSurnameField() {
		if (surnameField == null) {
			surnameField = new JTextField();
			surnameField.setColumns(15);
			surnameField.setDocument(new UppercaseDocument(30));
			// Creating the surname field also creates surnameLookup with a 200 by 150 popup;
			// updateModelFromFields and setSelectedPatient both call it.
			surnameLookup = SurnameLookup.createLookup(surnameField, 0, 0, 200, 150);
			ValidationComponentUtils.setInputHint(surnameField, "<html>Type the surname of the patient and press <b>ENTER</b><br>Press <b>F3</b> to search for a Patient</html>");
			initializeValidatingComponent(surnameField, "Surname", false);
		}
		return surnameField;
	}

	/**
	 * This method initializes initialsField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getInitialsField() {
		if (initialsField == null) {
			initialsField = new JTextField();
			initialsField.setColumns(4);
			initialsField.setDocument(new UppercaseDocument(5));
			// Creating the initials field also creates patientLookup, which is given this whole
			// panel as its relative component.
			patientLookup = PatientLookup.createLookup(initialsField, 0);
			patientLookup.setRelativeComponent(this);
			initializeValidatingComponent(initialsField, "Patient", false);
		}
		return initialsField;
	}

	/**
	 * This method initializes fullNamesField
	 * 
	 * @return ValueLabel
	 */
	private ValueLabel getFullNamesField() {
		if (fullNamesField == null) {
			fullNamesField = new ValueLabel();
			fullNamesField.setColumns(15);
		}
		return fullNamesField;
	}

	/**
	 * This method initializes titleField
	 * 
	 * @return ValueLabel
	 */
	private ValueLabel getTitleField() {
		if (titleField == null) {
			titleField = new ValueLabel();
			titleField.setColumns(5);
			titleField.setHorizontalAlignment(SwingConstants.CENTER);
		}
		return titleField;
	}

	/**
	 * This method initializes idNumberField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getIdNumberField() {
		if (idNumberField == null) {
			// The ID number field is editable but is only written from the selected patient;
			// updateModelFromFields never reads it.
			idNumberField = new JTextField();
			idNumberField.setColumns(11);
			idNumberField.setHorizontalAlignment(SwingConstants.CENTER);
		}
		return idNumberField;
	}

	/**
	 * The patient lookup's choice survives only when the surname lookup's selection still matches
	 * the surname text and the patient's surname equals it. For example, with SMITH selected and
	 * shown and patient SMITH chosen, nothing changes. If the text was edited to SMYTH, the
	 * surname becomes null, the patient lookup's surname is set to null and the choice is cleared.
	 */
	public void updateModelFromFields() {
		// Only update the selected patient if the user entered text into the
		// surname Field and this is still displayed
		String surname = surnameLookup.getSelectedText();
		Patient patient = patientLookup.getSelectedPatient();
		if (surname != null) {
			// A selection that no longer matches the typed text counts as no surname; the check
			// below then always fails, because equals(null) is false.
			if (!surname.equals(surnameField.getText())) {
				surname = null;
			}
			if (patient == null || !patient.getSurname().equals(surname)) {
				patientLookup.setSurname(surname);
				patient = null;
			}
		} else {
			// With no surname selection, the patient lookup is reset to an empty surname and the
			// choice is cleared.
			patient = null;
			patientLookup.setSurname("");
		}
		// The result is always routed through setSelectedPatient, even when it is unchanged, so
		// refresh still runs.
		setSelectedPatient(patient);
	}

	/**
	 * @param selectedPatient The selectedPatient to set
	 */
	public void setSelectedPatient(Patient selectedPatient) {
		Patient oldPatient = this.selectedPatient;
		// The new value is stored before the event fires, so listeners calling getSelectedPatient
		// see it.
		this.selectedPatient = selectedPatient;
		// Notification and syncing are skipped only when the old patient is non-null and equal to
		// the new one. When both are null the block is still entered, but the reference check
		// stops the event, so only the patient lookup is set to null again.
		if (!(oldPatient != null && oldPatient.equals(selectedPatient))) {
			if (selectedPatient != oldPatient)
				firePropertyChange(PROPERTYNAME_PATIENT, oldPatient, this.selectedPatient);
			// This moves the surname lookup to the patient's surname so the two lookups agree; a
			// null patient leaves the surname lookup untouched.
			if (selectedPatient != null)
				surnameLookup.find(selectedPatient.getSurname());
			patientLookup.setSelectedPatient(selectedPatient);
		}
		this.refresh();
	}

	protected void updateFieldsFromModel() {
		// All three display fields are blanked when no patient is chosen; otherwise title, full
		// names and ID number are copied from the stored patient.
		if (selectedPatient == null) {
			fullNamesField.setText("");
			titleField.setText("");
			idNumberField.setText("");
		} else {
			titleField.setText(selectedPatient.getTitle());
			fullNamesField.setText(selectedPatient.getFullNames());
			idNumberField.setText(selectedPatient.getIdNumber());
		}
	}

	@Override
	public ValidationResult validateModel() {
		// This panel checks no rules, so it always reports an empty result.
		return ValidationResult.EMPTY;
	}

	public Patient getSelectedPatient() {
		return selectedPatient;
	}
}
