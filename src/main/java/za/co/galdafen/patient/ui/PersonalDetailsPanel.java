/*
 * Builds a titled patient-details form and keeps the fields and one shared Patient object in step.
 * The grid has three label-and-field rows: ID number and surname, then full names, initials and
 * title, then date of birth, gender and language. Each field's InputVerifier calls a validate
 * method with required=false when focus leaves it, and that method writes the trimmed value into
 * the Patient when it differs. validateAll repeats the checks with required=true. refresh copies
 * the Patient back into the fields and sets whether they can be edited, so setPatient must come
 * before any verifier runs, and refresh, activate or setAllowChanges must follow it to show the
 * values.
 */
package za.co.galdafen.patient.ui;

import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.common.IdNumber;
import za.co.galdafen.oaf.components.DateTextField;
import za.co.galdafen.oaf.components.text.GenderDocument;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.Lookups;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationException;

public class PersonalDetailsPanel extends TitledPanel {

	/**
	 * Record that every validator reads and writes in place; it is only assigned through
	 * setPatient and never created here, so it must be non-null before focus can leave any field.
	 */
	protected Patient         patient;
	protected JTextField      idText;
	protected JTextField      surnameText;
	protected JTextField      namesText;
	protected JTextField      initialsText;
	protected JTextField      langText;
	protected JTextField      genderText;
	protected JTextField      titleText;
	protected DateTextField   dobText;
	/**
	 * Starts false: refresh then makes every field except the ID number read-only and unfocusable,
	 * and validateAll skips all checks.
	 */
	private boolean           allowChanges = false;

	public PersonalDetailsPanel() {
		super(Strings.getString("PatientInformation"));

		final JPanel center = new JPanel();
		center.setLayout(new GridBagLayout());
		add(center);
		
		// One constraints object is reused for every add, so each setting carries forward to later
		// cells; that is why gridwidth, insets, anchor, fill and weightx are reset by hand
		// wherever a later cell needs a different value.
		final GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        
    
		center.add(new FieldLabel(Strings.getString("IDNumber")), c);
        // REMAINDER ends the first label row after Surname, so the ID label sits in column 0 and
        // the Surname label in column 1.
        c.gridwidth = GridBagConstraints.REMAINDER;
        center.add(new FieldLabel(Strings.getString("Surname")), c);

		idText = new JTextField(12);

        idText.setDocument(new NumberDocument(13));
        
        c.gridwidth = 1;
        c.insets = new Insets(0, 1, 0, 1);
		center.add(idText, c);
		
		ValidationComponentUtils.setInputHint(idText, Strings.getString("NewPatientPanel.idInfoText"));
		// Swing calls this when focus tries to leave the field; returning false keeps focus in the
		// ID field until the number parses.
		idText.setInputVerifier(new InputVerifier() {
			public boolean verify(final JComponent input) {
				return validateId();
			}
		});

		surnameText = new JTextField(30);
		surnameText.setDocument(new UppercaseDocument(30));

	    c.gridwidth = GridBagConstraints.REMAINDER;
		center.add(surnameText, c);
		
		surnameText.putClientProperty("infotext", "surnameInfoText");
		surnameText.setInputVerifier(new InputVerifier() {
			public boolean verify(final JComponent input) {
				return validateSurname(false);
			}
		});	
		SurnameLookup.createLookup(surnameText, 0, 0, 240, 150);
		
		c.insets = new Insets(0, 0, 0, 1);
		// The second and third rows start at column 1, under the surname, which leaves column 0
		// beside the ID field empty.
		c.gridx = 1;
        c.gridwidth = 3;
		center.add(new FieldLabel(Strings.getString("FullNames")), c);
        c.gridx = GridBagConstraints.RELATIVE;
		center.add(new FieldLabel(Strings.getString("Initials")), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
		center.add(new FieldLabel(Strings.getString("Title")), c);
		
		namesText = new JTextField(30);
		namesText.setDocument(new UppercaseDocument(35));
		
		c.gridx = 1;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
		center.add(namesText, c);		
		
		namesText.putClientProperty("infotext", "NewPatientPanel.namesInfoText");
		namesText.setInputVerifier(new InputVerifier() {
			public boolean verify(final JComponent input) {
				return validateNames(false);
			}
		});	

		initialsText = new JTextField(5);
		initialsText.setDocument(new UppercaseDocument(5));

        c.gridx = GridBagConstraints.RELATIVE;
        c.fill = GridBagConstraints.NONE;
		center.add(initialsText, c);
		
		initialsText.putClientProperty("infotext", "NewPatientPanel.initialsInfoText");
		initialsText.setInputVerifier(new InputVerifier() {
			public boolean verify(final JComponent input) {
				return validateInitials(false);
			}
		});	
		
		titleText = new JTextField(5);
		titleText.setDocument(new UppercaseDocument(5));
        c.gridwidth = GridBagConstraints.REMAINDER;
		center.add(titleText, c);
		
		titleText.putClientProperty("infotext", "NewPatientPanel.titleInfoText");
		titleText.setInputVerifier(new InputVerifier() {
			public boolean verify(final JComponent input) {
				return validateTitle(false);
			}
		});
		Lookups.attachSimpleLookup("Titles", titleText);

		c.insets = new Insets(0, 1, 0, 1);
		c.gridx = 1;
		c.gridwidth = 1;
		center.add(new FieldLabel(Strings.getString("DateOfBirth")), c);
		c.gridx = GridBagConstraints.RELATIVE;
		c.weightx = 1;
		c.anchor = GridBagConstraints.CENTER;
		center.add(new FieldLabel(Strings.getString("Gender")), c);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		center.add(new FieldLabel(Strings.getString("Language")), c);		

		dobText = new DateTextField();

        c.gridx = 1;
        c.gridwidth = 1;
        c.insets.bottom = 0;
		center.add(dobText, c);
		
		dobText.putClientProperty("infotext", "NewPatientPanel.dobInfoText");
		// PERSIST keeps typed text on focus loss without committing or reverting it, so
		// validateDOB can catch unparseable input through isEditValid.
		dobText.setFocusLostBehavior(JFormattedTextField.PERSIST);
		java.util.Calendar cal = Calendar.getInstance();
        // Only year, month and day are set, so the picker's lower bound keeps the current time of
        // day.
        cal.set(1900, Calendar.FEBRUARY, 1);
        dobText.setMinSelectableDate(cal.getTime());
		dobText.setInputVerifier(new InputVerifier() {
			public boolean verify(final JComponent input) {
				return validateDOB(false);
			}
		});

		genderText = new JTextField(3);
		genderText.setHorizontalAlignment(JTextField.CENTER);
		genderText.setDocument(new GenderDocument());
		
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = GridBagConstraints.RELATIVE;
		center.add(genderText, c);
		genderText.putClientProperty("infotext", Strings.getString("NewPatientPanel.genderInfoText"));
		genderText.setInputVerifier(new InputVerifier() {
			public boolean verify(final JComponent input) {
				return validateGender(false);
			}
		});
		Lookups.attachSimpleLookup("Genders", genderText).setFixedList(true);

		langText = new JTextField(8);
		langText.setDocument(new UppercaseDocument(10));

		c.anchor = GridBagConstraints.WEST;
		center.add(langText, c);
		
		langText.putClientProperty("infotext", "NewPatientPanel.langInfoText");
		langText.setInputVerifier(new InputVerifier() {
			public boolean verify(final JComponent input) {
				return validateLanguage();
			}
		});
		Lookups.attachSimpleLookup("Languages", langText).setFixedList(true);
	}
	
	/**
	 * An empty title passes unless required; any entered value, including an empty one, replaces a
	 * different stored title.
	 */
	protected boolean validateTitle(final boolean required) {
		final String title = titleText.getText().trim();
		
		if (required && title.length() == 0) {
			GaldaFen.showValidationError(Strings.getString("TitleRequired"));
			titleText.requestFocus();
			return false;
		}
		if ((patient.getTitle() == null) || (!patient.getTitle().equals(title))) {
			patient.setTitle(title);
		}
		return true;
	}

	/**
	 * Checks the Patient's Date of Birth field
	 * @param required if checks for null value 
	 * @return true if check passed otherwise false
	 */
	protected boolean validateDOB(final boolean required) {
		// Checks run in a fixed order: parseable text, then presence, then agreement with the ID
		// number, then not in the future, then not before 1900. Only a date that passes all of
		// them is stored.
		Date dob = dobText.getDate();
		if (!dobText.isEditValid()) {
			GaldaFen.showValidationError("Invalid Date of Birth entered");
			dobText.requestFocus();
			return false;
		}
		if (dob == null) {
			if (required) {
				GaldaFen.showValidationError(Strings.getString("DateOfBirthRequired"));
				dobText.requestFocus();
				return false;
			}
			return true;
		}
		
		// A date that disagrees with the ID's encoded birth date fails without moving focus. If
		// the ID itself does not parse, its message is shown and the remaining checks still run.
		if (idText.getText().trim().length() > 0) {
			try {
				final IdNumber id = IdNumber.fromString(idText.getText().trim());
				if (!id.isValidDateOfBirth(dob)) {
					GaldaFen.showValidationError(Strings.getString("DateOfBirthInconsistent"));
					return false;
				}
			} catch (ValidationException e) {
				GaldaFen.showValidationError(e.getMessage());
			}
		}
		Date now = new Date();
		if (dob.after(now)) {
			GaldaFen.showValidationError(Strings.getString("DateOfBirthInvalid"));
			dobText.requestFocus();
			return false;
		}
		// Month 0 is January, so the earliest accepted date is midnight on 1 January 1900 in local
		// time.
		if (dob.before(new GregorianCalendar(1900, 0, 1).getTime())) {
			GaldaFen.showValidationError(Strings.getString("DateOfBirthTooEarly"));
			dobText.requestFocus();
			return false;
		}
		if ((patient.getDateOfBirth() == null) || (!patient.getDateOfBirth().equals(dob))) {
			patient.setDateOfBirth(dob);
		}
		return true;
	}

	protected boolean validateGender(final boolean required) {
		// Zero stands for an empty field, and the switch's case 0 handles it.
		char g = 0;

		if (genderText.getText().length() > 0) {
			g = genderText.getText().charAt(0);
		}
		switch (g) {
			case 0 :
				if (required) {
					GaldaFen.showValidationError(Strings.getString("GenderRequired"));
					genderText.requestFocus();
					return false;
				}
				return true;
			case 'M' :
			case 'F' :
				// The ID is compared only when the patient already has one and the field is not
				// empty. A mismatch only warns, and only on the focus-loss path, and the typed
				// gender is still stored; for example, an ID encoding F with M typed shows the
				// warning and saves M.
				if (patient.getIdNumber() != null && idText.getText().length() > 0) {
					try
					{
						IdNumber id = IdNumber.fromString(idText.getText().trim());
						if (!required && g != id.getGender()) {
							GaldaFen.showWarning(Strings.getString("GenderInconsistent"));
						}
					} catch (ValidationException noId) {
						// ignore, no id number to validate against
					}
				}				
				if (patient.getGender() != g) {
					patient.setGender(g);
				}
				return true;
			default :
				GaldaFen.showValidationError(Strings.getString("GenderInvalid"));
				genderText.requestFocus();
				return false;
		}
	}

	/**
	 * Always returns true; the trimmed text, possibly empty, replaces a different stored language.
	 */
	protected boolean validateLanguage() {
		final String lang = langText.getText().trim();

		if ((patient.getLanguage() == null) || (!patient.getLanguage().equals(lang))) { 
			patient.setLanguage(lang);
		}
		return true;
	}

	protected boolean validateInitials(boolean required) {
		final String initials = initialsText.getText().trim();

		if (required && initials.length() == 0) {
			GaldaFen.showValidationError(Strings.getString("InitialsRequired"));
			initialsText.requestFocus();
			return false;
		}
		
		if (!patient.getInitials().equals(initials)) {
			patient.setInitials(initials);
		}
		return true;
	}

	/**
	 * Empty names pass when not required but leave the stored full names unchanged rather than
	 * clearing them.
	 */
	protected boolean validateNames(boolean required) {
		final String names = namesText.getText().trim();
		if (names.length() == 0) {
			if (required) {
				GaldaFen.showValidationError(Strings.getString("FullNamesRequired"));
				namesText.requestFocus();
				return false;
			}
            return true;
		}
		
		if ((patient.getFullNames() == null) || (!patient.getFullNames().equals(names))) {
			patient.setFullNames(names);
		}
		
		// When no initials are entered, they are built from the first letter of each word
		// separated by whitespace; "ANNA MARIE" gives "AM". validateInitials then stores them.
		final String initials = initialsText.getText().trim();
		if (initials.length() == 0) {
			final String[] nai = names.split("\\s+");
			String in = "";
			for (int i = 0; i < nai.length; i++) {
				in += nai[i].substring(0, 1);
			}
			initialsText.setText(in);
			validateInitials(false);
		}
		return true;
	}

	/**
	 * The ID is parsed only when it is non-empty and differs from the stored one, and a parse
	 * failure shows the parser's message and keeps focus here. On success the date of birth and
	 * gender decoded from the ID overwrite the patient's values, and refresh redisplays them in
	 * their fields.
	 */
	protected boolean validateId() {
		final String id = idText.getText().trim();
		
		if (id.length() > 0 && !id.equals(patient.getIdNumber())) {
			IdNumber num = null;
			try {
				num = IdNumber.fromString(id);
			} catch (ValidationException e) {
				GaldaFen.showValidationError(e.getMessage());
				return false;
			}
			patient.setIdNumber(id);
			
			if (num != null) {
				patient.setDateOfBirth(num.getDateOfBirth());
				patient.setGender(num.getGender());
			}
			refresh();
		}
		// Runs on every path that reaches it, so clearing the field stores an empty ID.
		if ((patient.getIdNumber() == null) || (!patient.getIdNumber().equals(id))) { 
			patient.setIdNumber(id);
		}
		return true;
	}	

	protected boolean validateSurname(boolean required) {
		final String sn = surnameText.getText().trim();

		if (required && sn.length() == 0) {
			GaldaFen.showValidationError(Strings.getString("SurnameRequired"));
			surnameText.requestFocus();
			return false;
		}
		
		if ((patient.getSurname() == null) || (!patient.getSurname().equals(sn))) { 
			patient.setSurname(sn);
		}
		return true;
	}
	
	public Patient getPatient() {
		return patient;
	}

	/**
	 * Only swaps the reference when Utils.equals reports a difference; the fields are not
	 * refreshed here.
	 */
	public void setPatient(Patient patient) {
		if (!Utils.equals(this.patient, patient)) {
			this.patient = patient;
		}
	}
		

	/**
	 * The && chain stops at the first failure, so at most one error is shown and focus lands on
	 * that field. Because gender is checked with required=true, the ID-mismatch warning is not
	 * raised here.
	 */
	public boolean validateAll() {
		if (!allowChanges) {
			return true;
		}
		
		return validateId()
		        && validateSurname(true) 
		        && validateNames(true)
		        && validateTitle(true) 
		        && validateDOB(true) 
		        && validateGender(true) 
		        && validateInitials(true) 
		        && validateLanguage()
		;		
	}

	/**
	 * With no patient, only the editable and focusable flags change. A gender of zero is shown as
	 * an empty field, and the ID field is never made read-only.
	 */
	public final void refresh() {
		if (patient != null) {
			idText.setText(patient.getIdNumber());
			surnameText.setText(patient.getSurname());
			initialsText.setText(patient.getInitials());
			namesText.setText(patient.getFullNames());
			langText.setText(patient.getLanguage());
			titleText.setText(patient.getTitle());
			dobText.setDate(patient.getDateOfBirth());
			if (patient.getGender() > 0) {
				genderText.setText(Character.toString(patient.getGender()));
			} else {
				genderText.setText("");
			}
		}
		
		surnameText.setEditable(allowChanges);
		namesText.setEditable(allowChanges);
		dobText.setEditable(allowChanges);
		genderText.setEditable(allowChanges);
		initialsText.setEditable(allowChanges);
		langText.setEditable(allowChanges);
		titleText.setEditable(allowChanges);
		
		surnameText.setFocusable(allowChanges);
		namesText.setFocusable(allowChanges);
		dobText.setFocusable(allowChanges);
		genderText.setFocusable(allowChanges);
		initialsText.setFocusable(allowChanges);
		langText.setFocusable(allowChanges);
		titleText.setFocusable(allowChanges);
	}

	/**
	 * Focus goes to the ID field first, then the fields are filled from the patient.
	 */
	public void activate() {
		idText.requestFocus();
		refresh();
	}

	public boolean allowChanges() {
		return allowChanges;
	}

	/**
	 * Refreshes at once so the fields' editability follows the new flag.
	 */
	public void setAllowChanges(final boolean allowChanges) {
		this.allowChanges = allowChanges;
		refresh();
	}

}
