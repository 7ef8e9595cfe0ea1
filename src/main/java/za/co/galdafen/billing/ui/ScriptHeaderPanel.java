/*
 * Swing panel that edits a dispensing script's header: a patient sub-panel, one primary and three
 * secondary diagnosis fields, each beside a one-character dagger/asterisk marker, plus allergies,
 * special requirements, repeats, authorisation and profile numbers, and a patient name field that
 * appears only for company schemes. refresh copies the bill's diagnoses and markers into the
 * fields, updateFieldsFromModel fills the other fields from the bill, patientScript and script,
 * and updateModelFromFields writes them back and fires property changes. Secondary diagnoses are
 * written into the bill by an input verifier when focus leaves their field, and markers are
 * written by key bindings as they are toggled. The constructor must create every field before it
 * calls refresh, because refresh and the validation setup dereference them.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.billing.PatientScript;
import za.co.galdafen.billing.ScriptHeaderValidation;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.patient.ui.PatientAllergies;
import za.co.galdafen.treatment.DiagnosesLookup;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Fields are registered through initializeValidatingComponent under property paths such as
 * "patientScript.allergies" and "script.authorisationNumber", which link each component to a
 * property for the inherited validation support.
 */
public class ScriptHeaderPanel extends DefaultValidatingPanel {

	// A lone '+' or '*' is not typed into the field; those keys toggle the dagger/asterisk marker instead.
	private final class DiagnosisDocument extends UppercaseDocument {
		@Override
		public void replace( int offset, int length, String text, AttributeSet attr ) throws
			BadLocationException {
			// String.matches must match the whole inserted text, so only a single '+' or '*' is
			// dropped; a paste such as "A+" still passes through. The key bindings added by
			// addDaggerAsteriskActions turn those keys into marker toggles.
			if ( text.matches( "[\\+\\*]" ) ) {
				return;
			} else {
				super.replace( offset, length, text, attr );
			}
		}

		@Override
		public void insertString( int offset, String text, AttributeSet attributes ) throws
			BadLocationException {
			// Same single-character filter as replace, so plain typing and programmatic inserts
			// are treated alike.
			if ( text.matches( "[\\+\\*]" ) ) {
				return;
			}
			super.insertString( offset, text, attributes );
		}
	}

	/**
	 * Swing calls verify when focus tries to leave a secondary diagnosis field; returning false
	 * keeps focus in that field.
	 */
	private final class SecDiagnosisVerifier extends InputVerifier {
		/**
		 * Secondary slot, 0 to 2, that is passed to validateSecondaryDiagnosis.
		 */
		private int idx;

		public SecDiagnosisVerifier( int idx ) {
			this.idx = idx;
		}

		@Override
		public boolean verify( JComponent input ) {
			return validateSecondaryDiagnosis( idx );
		}

	}

	private Bill bill;
	private Script script;
	private PatientScript patientScript;
	/**
	 * When false, updateFieldsFromModel does not try the macro linked to the primary diagnosis
	 * code.
	 */
	private boolean allowMacros = true;

	private ScriptPatientHeaderPanel patientHeader;

	private JTextField primDiagText;

	private JTextField authText;

	private JTextField profileNoText;

	private JTextField allergiesText;

	private JTextField requirementsText;

	/**
	 * Loaded lazily from the first plugin that provides it; stays null when none is found or none
	 * can be created.
	 */
	private PatientAllergies patientAllergies;

	/**
	 * Four markers: slot 0 belongs to the primary diagnosis and slot i + 1 to secondary field i.
	 * Each holds "", "+" or "*".
	 */
	private ValueLabel[] daggerAsterisk;
	private JTextField patientName;
	/**
	 * Three secondary fields; field i also stores i as its "idx" client property.
	 */
	private JTextField[] secDiagText;
	private Action diagSearchAction;
	private DiagnosesLookup primDiagnosisLookup;
	/**
	 * One lookup per secondary field, created with it and read by validateSecondaryDiagnosis.
	 */
	private DiagnosesLookup[] secDiagnosisLookup;

	/**
	 * Shared with the patient header panel, which receives it in the constructor, so both validate
	 * against the same bill.
	 */
	private ScriptHeaderValidation validation = new ScriptHeaderValidation();

	/**
	 * Reused by every getSecondaryDiagnoses call, so callers holding the array see later
	 * overwrites.
	 */
	private Diagnosis diags[];

	private JTextField repeatsText;

	public ScriptHeaderPanel( Bill bill, Script script, PatientScript patientScript ) {
		this.bill = bill;
		this.script = script;
		this.patientScript = patientScript;
		diags = new Diagnosis[3];
		setLayout( new GridBagLayout() );
		validation.setBill( this.bill );
		// Placed in outer row 1; the separator goes in row 3, the diagnoses in row 4 and the
		// requirements in row 5. GridBagLayout gives the unused rows 0 and 2 no height, so only
		// the order matters.
		patientHeader = new ScriptPatientHeaderPanel( this.bill, validation );
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints1.gridwidth = 1;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		add( patientHeader, gridBagConstraints1 );
		JPanel diagPanel = new JPanel( new GridBagLayout() );
		TitleSeparator titleSeparator = new TitleSeparator();
		titleSeparator.setTitle( "Diagnoses" );
		GridBagConstraints gridBagConstraints_sep = new GridBagConstraints();
		gridBagConstraints_sep.gridx = 0;
		gridBagConstraints_sep.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_sep.weightx = 1.0;
		gridBagConstraints_sep.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints_sep.gridwidth = 1;
		gridBagConstraints_sep.gridy = 3;
		gridBagConstraints_sep.anchor = GridBagConstraints.EAST;
		add( titleSeparator, gridBagConstraints_sep );

		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.weightx = 1.0;
		gridBagConstraints2.anchor = GridBagConstraints.EAST;
		gridBagConstraints2.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints2.gridwidth = 1;
		gridBagConstraints2.gridy = 0;

		GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
		gridBagConstraints21.gridx = 1;
		gridBagConstraints21.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints21.weightx = 0.0;
		gridBagConstraints21.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints21.gridwidth = 1;
		gridBagConstraints21.gridy = 0;
		gridBagConstraints21.anchor = GridBagConstraints.EAST;

		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 2;
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints3.gridwidth = 1;
		gridBagConstraints3.gridy = 0;
		gridBagConstraints3.anchor = GridBagConstraints.EAST;

		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 3;
		gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints4.weightx = 0.0;
		gridBagConstraints4.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints4.gridwidth = 1;
		gridBagConstraints4.gridy = 0;
		gridBagConstraints4.anchor = GridBagConstraints.EAST;

		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints5.weightx = 1.0;
		gridBagConstraints5.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints5.gridwidth = 1;
		gridBagConstraints5.gridy = 1;
		gridBagConstraints5.anchor = GridBagConstraints.EAST;

		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 1;
		gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints6.weightx = 0.0;
		gridBagConstraints6.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints6.gridwidth = 1;
		gridBagConstraints6.gridy = 1;
		gridBagConstraints6.anchor = GridBagConstraints.EAST;

		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 2;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.weightx = 1.0;
		gridBagConstraints7.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints7.gridwidth = 1;
		gridBagConstraints7.gridy = 1;
		gridBagConstraints7.anchor = GridBagConstraints.EAST;

		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.gridx = 3;
		gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints8.weightx = 0.0;
		gridBagConstraints8.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints8.gridwidth = 1;
		gridBagConstraints8.gridy = 1;
		gridBagConstraints8.anchor = GridBagConstraints.EAST;
		diagPanel.setLayout( new GridBagLayout() );
		// The diagnosis grid is two rows of four columns: row 0 holds the primary field, marker 0,
		// secondary 0 and marker 1; row 1 holds secondary 1, marker 2, secondary 2 and marker 3.
		// Each marker therefore sits to the right of its own field.
		diagPanel.add( getPrimDiagText(), gridBagConstraints2 );
		diagPanel.add( getSecDiagText( 0 ), gridBagConstraints3 );
		diagPanel.add( getSecDiagText( 1 ), gridBagConstraints5 );
		diagPanel.add( getSecDiagText( 2 ), gridBagConstraints7 );
		diagPanel.add( getDaggerAsterisk( 0 ), gridBagConstraints21 );
		diagPanel.add( getDaggerAsterisk( 1 ), gridBagConstraints4 );
		diagPanel.add( getDaggerAsterisk( 2 ), gridBagConstraints6 );
		diagPanel.add( getDaggerAsterisk( 3 ), gridBagConstraints8 );
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.gridx = 0;
		gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints9.weightx = 1.0;
		gridBagConstraints9.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints9.gridwidth = 1;
		gridBagConstraints9.gridy = 4;
		gridBagConstraints9.anchor = GridBagConstraints.EAST;
		add( diagPanel, gridBagConstraints9 );
		// Rows of this sub-panel: 0 allergies, 1 special requirements, 2 the repeats label with
		// the auth panel spanning two columns, and 3 the patient name when the scheme is a
		// company.
		JPanel requirementsPanel = new JPanel( new GridBagLayout() );
		FieldLabel allergiesLabel = new FieldLabel( Strings.getString( "Allergies" ) );
		FieldLabel reqLabel = new FieldLabel( Strings.getString( "SpecialRequirements" ) );
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints11.weightx = 0.1;
		gridBagConstraints11.anchor = GridBagConstraints.EAST;
		gridBagConstraints11.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints11.gridwidth = 1;
		gridBagConstraints11.gridy = 0;
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.gridx = 1;
		gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints12.weightx = 1.0;
		gridBagConstraints12.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints12.gridwidth = 1;
		gridBagConstraints12.gridy = 0;
		gridBagConstraints12.anchor = GridBagConstraints.EAST;
		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 0;
		gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints13.weightx = 0.1;
		gridBagConstraints13.anchor = GridBagConstraints.EAST;
		gridBagConstraints13.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints13.gridwidth = 1;
		gridBagConstraints13.gridy = 1;
		GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
		gridBagConstraints14.gridx = 1;
		gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints14.weightx = 1.0;
		gridBagConstraints14.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints14.gridwidth = 1;
		gridBagConstraints14.gridy = 1;
		gridBagConstraints14.anchor = GridBagConstraints.EAST;
		FieldLabel repeatsLabel = new FieldLabel( "Repeats" );
		GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
		gridBagConstraints16.gridx = 0;
		gridBagConstraints16.fill = GridBagConstraints.NONE;
		gridBagConstraints16.weightx = 0.1;
		gridBagConstraints16.anchor = GridBagConstraints.WEST;
		gridBagConstraints16.insets = new Insets( 1, 0, 0, 2 );
		gridBagConstraints16.gridwidth = 1;
		gridBagConstraints16.gridy = 2;
		GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
		gridBagConstraints17.gridx = 1;
		gridBagConstraints17.fill = GridBagConstraints.NONE;
		gridBagConstraints17.weightx = 0.0;
		gridBagConstraints17.insets = new Insets( 1, 0, 0, 2 );
		gridBagConstraints17.gridwidth = 2;
		gridBagConstraints17.gridy = 2;
		gridBagConstraints17.anchor = GridBagConstraints.WEST;
		requirementsPanel.add( allergiesLabel, gridBagConstraints11 );
		requirementsPanel.add( getAllergiesText(), gridBagConstraints12 );
		requirementsPanel.add( reqLabel, gridBagConstraints13 );
		requirementsPanel.add( getRequirementsText(), gridBagConstraints14 );
		requirementsPanel.add( repeatsLabel, gridBagConstraints16 );
		requirementsPanel.add( getAuthPanel(), gridBagConstraints17 );
		// Every link in the chain is checked for null before isCompany is called. When the test
		// fails, patientName stays null and updateFieldsFromModel skips it.
		if ( bill != null && bill.getPatient() != null &&
			bill.getPatient().getMedicalAidMembership() != null &&
			bill.getPatient().getMedicalAidMembership().getScheme() != null &&
			bill.getPatient().getMedicalAidMembership().getScheme().isCompany() ) {
			GridBagConstraints patientNameConstraints = new GridBagConstraints();
			patientNameConstraints.gridx = 0;
			patientNameConstraints.fill = GridBagConstraints.NONE;
			patientNameConstraints.weightx = 0.1;
			patientNameConstraints.anchor = GridBagConstraints.WEST;
			patientNameConstraints.insets = new Insets( 1, 0, 0, 2 );
			patientNameConstraints.gridwidth = 1;
			patientNameConstraints.gridy = 3;
			GridBagConstraints patientNameTextConstraints = new GridBagConstraints();
			patientNameTextConstraints.gridx = 1;
			patientNameTextConstraints.fill = GridBagConstraints.NONE;
			patientNameTextConstraints.weightx = 1.0;
			patientNameTextConstraints.insets = new Insets( 1, 0, 0, 2 );
			patientNameTextConstraints.gridwidth = 1;
			patientNameTextConstraints.gridy = 3;
			patientNameTextConstraints.anchor = GridBagConstraints.WEST;
			JLabel patientNameLabel = new JLabel( "Patient Name" );
			patientName = new JTextField();
			requirementsPanel.add( patientNameLabel, patientNameConstraints );
			requirementsPanel.add( patientName, patientNameTextConstraints );
		}
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints10.weightx = 1.0;
		gridBagConstraints10.insets = new Insets( 1, 0, 0, 1 );
		gridBagConstraints10.gridwidth = 1;
		gridBagConstraints10.gridy = 5;
		gridBagConstraints10.anchor = GridBagConstraints.EAST;
		add( requirementsPanel, gridBagConstraints10 );

		// repeatsText is non-null here only because getAuthPanel, called a few steps earlier,
		// created it through getRepeatsText.
		initializeValidatingComponent( repeatsText, "patientScript.repeats", false );

		// refresh reads bill without a null check, so the bill passed to the constructor must be
		// non-null even though the test above allows for null.
		refresh();
	}

	/**
	 * The listener is attached to the patient header panel, so it receives every property change
	 * that panel fires, not one named property.
	 */
	public void addScriptTypePropertyChangeListener( PropertyChangeListener l ) {
		patientHeader.addPropertyChangeListener( l );
	}

	/**
	 * Builds a new panel each time it is called, but the field getters are lazy, so the same text
	 * fields are reused. Columns: repeats at x 1, then the Auth label and field, then the Profile
	 * No label and field. Column 0 is left empty because the outer "Repeats" label already sits to
	 * the left.
	 */
	private JPanel getAuthPanel() {
		JPanel authPanel = new JPanel();
		authPanel.setLayout( new GridBagLayout() );
		GridBagConstraints repeatsConstraints = new GridBagConstraints();
		repeatsConstraints.gridx = 1;
		repeatsConstraints.fill = GridBagConstraints.NONE;
		repeatsConstraints.weightx = 1.0;
		repeatsConstraints.insets = new Insets( 1, 0, 0, 10 );
		repeatsConstraints.gridwidth = 1;
		repeatsConstraints.gridy = 0;
		repeatsConstraints.anchor = GridBagConstraints.WEST;
		GridBagConstraints authLabelConstraints = new GridBagConstraints();
		authLabelConstraints.gridx = 2;
		authLabelConstraints.fill = GridBagConstraints.NONE;
		authLabelConstraints.weightx = 0.1;
		authLabelConstraints.anchor = GridBagConstraints.WEST;
		authLabelConstraints.insets = new Insets( 1, 0, 0, 2 );
		authLabelConstraints.gridwidth = 1;
		authLabelConstraints.gridy = 0;
		GridBagConstraints authTextConstraints = new GridBagConstraints();
		authTextConstraints.gridx = 3;
		authTextConstraints.fill = GridBagConstraints.NONE;
		authTextConstraints.weightx = 0.1;
		authTextConstraints.insets = new Insets( 0, 0, 0, 2 );
		authTextConstraints.gridwidth = 1;
		authTextConstraints.gridy = 0;
		authTextConstraints.anchor = GridBagConstraints.WEST;

		GridBagConstraints profileNoLabelConstraints = new GridBagConstraints();
		profileNoLabelConstraints.gridx = 4;
		profileNoLabelConstraints.fill = GridBagConstraints.NONE;
		profileNoLabelConstraints.weightx = 0.1;
		profileNoLabelConstraints.anchor = GridBagConstraints.WEST;
		profileNoLabelConstraints.insets = new Insets( 1, 0, 0, 2 );
		profileNoLabelConstraints.gridwidth = 1;
		profileNoLabelConstraints.gridy = 0;
		GridBagConstraints profileNoTextConstraints = new GridBagConstraints();
		profileNoTextConstraints.gridx = 5;
		profileNoTextConstraints.fill = GridBagConstraints.NONE;
		profileNoTextConstraints.weightx = 0.1;
		profileNoTextConstraints.insets = new Insets( 0, 0, 0, 2 );
		profileNoTextConstraints.gridwidth = 1;
		profileNoTextConstraints.gridy = 0;
		profileNoTextConstraints.anchor = GridBagConstraints.WEST;

		FieldLabel authLabel = new FieldLabel( "Auth" );
		authPanel.add( authLabel, authLabelConstraints );
		authPanel.add( getAuthText(), authTextConstraints );
		authPanel.add( getRepeatsText(), repeatsConstraints );
		authPanel.add( new FieldLabel( "Profile No" ), profileNoLabelConstraints );
		authPanel.add( getProfileNoText(), profileNoTextConstraints );
		return authPanel;
	}

	/**
	 * Created once. The starting text comes from getDefaultAllergies, which may also seed
	 * patientScript's allergies as a side effect.
	 */
	private JTextField getAllergiesText() {
		if ( allergiesText == null ) {
			allergiesText = new JTextField();
			allergiesText.setDocument( new UppercaseDocument( 255 ) );
			allergiesText.setText( getDefaultAllergies() );
			initializeValidatingComponent( allergiesText, "patientScript.allergies", false );
		}
		return allergiesText;
	}

	private JTextField getRequirementsText() {
		if ( requirementsText == null ) {
			requirementsText = new JTextField();
			requirementsText.setDocument( new UppercaseDocument( 255 ) );
			initializeValidatingComponent( requirementsText, "patientScript.requirements", false );
		}
		return requirementsText;
	}

	/**
	 * Created once with 21 visible columns. The Java literal passes the regex \\ to
	 * MixedCaseRegexDocument, which matches one backslash character.
	 */
	private JTextField getAuthText() {
		if ( authText == null ) {
			authText = new JTextField( 21 );
			authText.setDocument( new MixedCaseRegexDocument( 25, "\\\\" ) );
			initializeValidatingComponent( authText, "script.authorisationNumber", false );
		}
		return authText;
	}

	private JTextField getProfileNoText() {
		if ( profileNoText == null ) {
			profileNoText = new JTextField( 25 );
			profileNoText.setDocument( new MixedCaseRegexDocument( 35, "\\\\" ) );
			initializeValidatingComponent( profileNoText, "patientScript.profileNo", false );
		}
		return profileNoText;
	}

	/**
	 * Update the UI from the model objects.
	 * 
	 */
	protected void updateFieldsFromModel() {
		// Because of short-circuiting, applyLinkedMacro is called only when macros are allowed.
		// The field text is set only when macros are off or no macro was applied; when a macro is
		// applied, the field keeps its current text.
		if ( bill != null ) {
			// Check for macro:
			if ( bill.getPrimaryDiagnosis() != null && ( !allowMacros ||
				!BillUIStep.applyLinkedMacro( bill, bill.getPrimaryDiagnosis().getCode(),
					MacroItem.Type.DIAGNOSIS ) ) ) {
				primDiagText.setText( bill.getPrimaryDiagnosis().getDisplayName() );
			}
			if ( bill.getPatient() != null ) {
				try {
					// The profile number is looked up by patient number; a CacheException is
					// logged and the field keeps its previous text.
					profileNoText.setText( PatientScript.getProfileNoForPatient( bill.getPatient().getNumber() ) );
				} catch ( CacheException e ) {
					LogUtils.logException( e );
				}
			}
		}
		if ( patientScript != null ) {
			// A count of 0 or less shows as an empty field, because setText(null) clears a
			// JTextField; for example, 2 shows "2" and 0 shows nothing.
			repeatsText.setText( patientScript.getRepeats() > 0 ? patientScript.getRepeats() + "" : null );
			if ( patientName != null ) {
				patientName.setText( patientScript.getPatientName() );
			}
			// This replaces the default allergies set when the field was created, so a
			// patientScript with null allergies leaves the field empty unless getDefaultAllergies
			// seeded it first.
			allergiesText.setText( patientScript.getAllergies() );
			requirementsText.setText( patientScript.getRequirements() );
		}
		if ( script != null ) {
			authText.setText( script.getAuthorisationCode() );
		}
	}

	/**
	 * Update the script header from fields on the UI.
	 */
	public void updateModelFromFields() {
		// Fields are trimmed before storing. script and bill must be non-null when this is
		// called; patientScript may be null.
		script.setAuthorisationCode( authText.getText() == null ? null : authText.getText().trim() );
		if ( patientScript != null ) {
			// The repeats text is trimmed before SQLUtils.fieldToInt converts it; the field
			// accepts input through a one-character NumberDocument.
			patientScript.setRepeats( SQLUtils.fieldToInt( repeatsText.getText() == null ? null : repeatsText.getText().trim() ) );
			patientScript.setProfileNo( profileNoText.getText() == null ? null : profileNoText.getText().trim() );
			patientScript.setAllergies( allergiesText.getText() == null ? null : allergiesText.getText().trim() );
			patientScript.setRequirements( requirementsText.getText() == null ? null : requirementsText.getText().trim() );
		}
		// Fired before the bill changes, so the old value is still the bill's current primary
		// diagnosis. The new value is parsed from the field text with today's date.
		firePropertyChange( "PrimaryDiagnosis", bill.getPrimaryDiagnosis(),
			Diagnosis.getDiagnoses( primDiagText.getText(), new Date() ) );
		// An empty field clears the primary diagnosis. Otherwise the lookup's selected diagnosis
		// is stored, not the typed text.
		bill.setPrimaryDiagnosis( primDiagText.getText() == null || primDiagText.getText().length() == 0 ? null
			: primDiagnosisLookup.getSelectedDiagnosis() );
		// Old and new values always differ, so PropertyChangeSupport always delivers this event.
		firePropertyChange( "nodechange", false, true );
	}

	/**
	 * Combines the patient header's result with either patientScript's own validation or, when
	 * there is no patientScript, the inherited panel validation.
	 */
	@Override
	public ValidationResult validateModel() {
		EntityValidationSupport support = new EntityValidationSupport( this, "scriptOnly" );

		support.addAll( validatePatientHeader() );
		if ( patientScript != null ) {
			support.addAll( patientScript.validate() );
		} else {
			support.addAll( super.validateModel() );
		}

		return support.getResult();
	}

	public ValidationResult validatePatientHeader() {
		return patientHeader.validateModel();
	}

	/**
	 * Created once with 33 columns. The "infotext" client property and the validating registration
	 * are set before the lookup is attached.
	 */
	private JTextField getPrimDiagText() {
		if ( primDiagText == null ) {
			primDiagText = new JTextField();
			primDiagText.setDocument( new DiagnosisDocument() );
			primDiagText.setColumns( 33 );
			primDiagText.putClientProperty( "infotext", "diagnosisInfoText" );
			initializeValidatingComponent( primDiagText, "scriptValidation.diagnosis", false );

			// Toggles marker 0. For a key binding, Swing uses the typed character as the action
			// command, so pressing '+' on a blank marker gives "+", pressing '+' again gives "",
			// and pressing '*' while it shows "+" gives "*". The result is then copied into bill
			// slot 0.
			AbstractAction a = new AbstractAction() {

				public void actionPerformed( ActionEvent ae ) {
					if ( daggerAsterisk[0].getText().equals( ae.getActionCommand() ) ) {
						daggerAsterisk[0].setText( "" );
					} else {
						daggerAsterisk[0].setText( ae.getActionCommand() );
					}
					bill.setDaggerAsterisk( daggerAsterisk[0].getText(), 0 );
				}
			};

			addDaggerAsteriskActions( primDiagText, a );

			primDiagnosisLookup = DiagnosesLookup.create( primDiagText );
		}
		return primDiagText;
	}

	/**
	 * Binds four keys in the component's focused input map: Shift+= and Shift+8, which type '+'
	 * and '*' on the main keyboard, and the keypad add and multiply keys. Together with
	 * DiagnosisDocument, these keys change the marker and never the text.
	 */
	private static void addDaggerAsteriskActions( JTextComponent c, Action l ) {
		c.getActionMap().put( "daggerAsterisk", l );
		InputMap im = c.getInputMap();
		im.put( KeyStroke.getKeyStroke( KeyEvent.VK_EQUALS, KeyEvent.SHIFT_MASK ), "daggerAsterisk" );
		im.put( KeyStroke.getKeyStroke( KeyEvent.VK_8, KeyEvent.SHIFT_MASK ), "daggerAsterisk" );
		im.put( KeyStroke.getKeyStroke( KeyEvent.VK_ADD, 0 ), "daggerAsterisk" );
		im.put( KeyStroke.getKeyStroke( KeyEvent.VK_MULTIPLY, 0 ), "daggerAsterisk" );
	}

	/**
	 * Valid indexes are 0 to 3; any other index throws ArrayIndexOutOfBoundsException. The array
	 * is allocated on first use and each label is created once.
	 */
	private ValueLabel getDaggerAsterisk( int index ) {
		if ( daggerAsterisk == null ) {
			daggerAsterisk = new ValueLabel[4];
		}
		if ( daggerAsterisk[index] == null ) {
			daggerAsterisk[index] = new ValueLabel( "" );
			daggerAsterisk[index].setColumns( 1 );
			daggerAsterisk[index].setHighlight( 0 );
		}
		return daggerAsterisk[index];
	}

	private JTextField getRepeatsText() {
		if ( repeatsText == null ) {
			repeatsText = new JTextField();
			// Repeats are limited to one digit by NumberDocument(1), so the value shown ranges
			// from 1 to 9 or is empty.
			repeatsText.setDocument( new NumberDocument( 1 ) );
			repeatsText.setColumns( 1 );
		}
		return repeatsText;
	}

	/**
	 * F3 and Ctrl+F both trigger the action stored under "search".
	 */
	private static void addDiagnosisSearchActions( JTextComponent c, Action l ) {
		c.getActionMap().put( "search", l );
		InputMap im = c.getInputMap();
		im.put( KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ), "search" );
		im.put( KeyStroke.getKeyStroke( KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK ), "search" );
	}

	/**
	 * Valid indexes are 0 to 2. The field is built once with its verifier, key bindings and
	 * lookup; the secDiagnosisLookup array is allocated with the first field.
	 */
	private JTextField getSecDiagText( int index ) {
		if ( secDiagText == null ) {
			secDiagText = new JTextField[3];
		}
		if ( secDiagText[index] == null ) {
			secDiagText[index] = new JTextField();
			secDiagText[index].setDocument( new DiagnosisDocument() );
			secDiagText[index].putClientProperty( "infotext", "diagnosisInfoText" );

			// The shared toggle action reads this value back from the event source to find which
			// marker to change.
			secDiagText[index].putClientProperty( "idx", index );
			secDiagText[index].setInputVerifier( new SecDiagnosisVerifier( index ) );

			secDiagText[index].setColumns( 33 );
			if ( secDiagnosisLookup == null ) {
				secDiagnosisLookup = new DiagnosesLookup[3];
			}

			addDiagnosisSearchActions( secDiagText[index], diagSearchAction );
			AbstractAction a = new AbstractAction() {

				public void actionPerformed( ActionEvent ae ) {
					// The marker index is one higher than the field index: secondary field 1
					// toggles marker 2 and writes bill dagger/asterisk slot 2.
					// setSecondaryDiagnosis, by contrast, uses the field index itself.
					if ( ae.getSource() instanceof JComponent ) {
						int idx =
							SQLUtils.fieldToInt( ( ( JComponent ) ae.getSource() ).getClientProperty( "idx" ) );
						if ( idx >= 0 ) {
							if ( daggerAsterisk[idx + 1].getText().equals( ae.getActionCommand() ) ) {
								daggerAsterisk[idx + 1].setText( "" );
							} else {
								daggerAsterisk[idx + 1].setText( ae.getActionCommand() );
							}
							bill.setDaggerAsterisk( daggerAsterisk[idx + 1].getText(), idx + 1 );
						}
					}
				}
			};

			addDaggerAsteriskActions( secDiagText[index], a );

			addDiagnosisSearchActions( secDiagText[index], diagSearchAction );

			// Stored by index so that validateSecondaryDiagnosis can read the selection for the
			// same field.
			secDiagnosisLookup[index] = DiagnosesLookup.create( secDiagText[index] );
		}
		return secDiagText[index];
	}

	private boolean validateSecondaryDiagnosis( int idx ) {
		// Blank text is accepted and leaves the bill untouched. Text without a lookup selection
		// shows an error and keeps focus in the field.
		String value = secDiagText[idx].getText().trim();
		if ( ValidationUtils.isBlank( value ) ) {
			return true;
		}
		if ( secDiagnosisLookup[idx].getSelectedDiagnosis() == null ) {
			Application.showValidationError( "Invlaid Diagnosis entered." );
			return false;
		}
		Diagnosis d = bill.getSecondaryDiagnosis( idx );

		// If the text still equals the description of the bill's current diagnosis in this slot,
		// the bill is not rewritten and updateModelFromFields is not called.
		if ( bill.getSecondaryDiagnosis( idx ) != null && value.equals( d.getDescription() ) ) {
			return true;
		}
		if ( value.length() > 0 && secDiagnosisLookup[idx].getSelectedDiagnosis() != null ) {
			bill.setSecondaryDiagnosis( secDiagnosisLookup[idx].getSelectedDiagnosis(), idx );
		} else {
			bill.setSecondaryDiagnosis( null, idx );
		}
		// Writes every field back and fires the "PrimaryDiagnosis" and "nodechange" events, so
		// leaving a secondary field that changed also saves the rest of the header; script must be
		// non-null here.
		updateModelFromFields();
		return true;
	}

	/**
	 * Copies marker 0 into the postfix of the bill's own diagnosis object before returning it, so
	 * the bill itself changes. The bill and the markers must already exist.
	 */
	public Diagnosis getPrimaryDiagnosis() {
		Diagnosis d = bill.getPrimaryDiagnosis();
		if ( d != null ) {
			d.setPostFix( daggerAsterisk[0].getText() );
		}
		return d;
	}

	/**
	 * Returns the same three-slot array on every call. Each slot holds the bill's diagnosis at that
	 * index, or null when there is none.
	 */
	public Diagnosis[] getSecondaryDiagnoses() {
		// Each slot i takes its postfix from marker i + 1. The null check matters only if the
		// marker array slot was never filled; the loop always covers three slots.
		for ( int i = 0; i < 3; ++i ) {
			Diagnosis d = bill.getSecondaryDiagnosis( i );
			if ( d != null ) {
				if ( daggerAsterisk[i + 1] != null ) {
					d.setPostFix( daggerAsterisk[i + 1].getText() );
				}
			}
			diags[i] = d;
		}
		return diags;
	}

	public Bill getBill() {
		return bill;
	}

	/**
	 * refresh reloads the diagnosis fields and passes the new bill to the patient header.
	 */
	public void setBill( Bill bill ) {
		this.bill = bill;
		refresh();
	}

	/**
	 * refresh updates only the diagnosis fields and the patient header; the auth field follows the
	 * new script only through updateFieldsFromModel.
	 */
	public void setScript( Script script ) {
		this.script = script;
		refresh();
	}

	/**
	 * One-way: nothing here turns macros back on.
	 */
	public void setDisableMacros() {
		allowMacros = false;
	}

	/**
	 * Final, so a subclass cannot override a method the constructor calls. It requires bill, the
	 * primary field and the marker array to exist. Secondary slots whose field was never created
	 * are skipped; for the others, the text and marker are set from the diagnosis, or cleared when
	 * there is none.
	 */
	public final void refresh() {

		if ( bill.getPrimaryDiagnosis() != null ) {
			primDiagText.setText( bill.getPrimaryDiagnosis().getDisplayName() );
			daggerAsterisk[0].setText( bill.getPrimaryDiagnosis().getPostFix() );
		} else {
			primDiagText.setText( "" );
			daggerAsterisk[0].setText( "" );
		}
		for ( int i = 0; i < secDiagText.length; ++i ) {
			if ( secDiagText[i] == null ) {
				continue;
			}
			Diagnosis d = bill.getSecondaryDiagnosis( i );
			secDiagText[i].setText( d == null ? "" : d.getDisplayName() );
			daggerAsterisk[i + 1].setText( d == null ? "" : d.getPostFix() );
		}

		if ( patientHeader != null ) {
			patientHeader.setBill( bill );
		}
	}

	/**
	 * Loading is retried on each call while no provider has been found; with none, it returns "".
	 * When a provider exists and patientScript's allergies are null, the provider's string for the
	 * bill's patient is also stored in patientScript.
	 */
	private String getDefaultAllergies() {
		if ( patientAllergies == null ) {
			loadPatientAllergies();
		}
		if ( patientAllergies != null ) {
			if ( patientScript != null && patientScript.getAllergies() == null ) {
				patientScript.setAllergies( patientAllergies.getAllergiesString( bill.getPatient() ) );
			}
			return patientAllergies.getAllergiesString( bill.getPatient() );
		}
		return "";
	}

	/**
	 * Walks the extensions connected to the "patientAllergies" point of the core plugin, loading
	 * each "class" parameter with its plugin's class loader. The first class that loads and
	 * instantiates wins and the loop stops. A failure on one extension is shown and the next is
	 * tried, while a registry failure is only logged. The double cast through the raw Collection
	 * converts the result to Collection<Extension>.
	 */
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	private void loadPatientAllergies() {
		PluginManager manager = GaldaFen.getInstance().getPluginManager();
		try {
			for ( Extension extension : ( Collection<Extension> ) ( Collection ) manager.getRegistry()
				.getExtensionPoint( "za.co.galdafen.plugin.core", "patientAllergies" ).getConnectedExtensions() ) {
				Extension.Parameter classNameParam = extension.getParameter( "class" );
				if ( classNameParam != null ) {
					PluginClassLoader classLoader =
						manager.getPluginClassLoader( extension.getDeclaringPluginDescriptor() );
					try {
						Class<?> clazz = classLoader.loadClass( classNameParam.valueAsString() );
						patientAllergies = ( PatientAllergies ) clazz.newInstance();
						break;
					} catch ( Exception e ) {
						Application.showException( e );
					}
				}
			}
		} catch ( Exception e ) {
			LogUtils.logException( e );
		}
	}

	/**
	 * Clears only repeats, profile number and auth; diagnoses, allergies and requirements keep
	 * their text. The patient header is reset by passing it the current bill again.
	 */
	public void clear() {
		getRepeatsText().setText( "" );
		getProfileNoText().setText( "" );
		getAuthText().setText( "" );
		patientHeader.setBill( bill );
	}

	/**
	 * Delegates to the patient header.
	 */
	public void activate() {
		patientHeader.activate();
	}

}
