/*
 * A Swing panel for editing one patient's medical aid membership: its scheme, plan, option and
 * membership number, plus a table of the membership's dependants. setPatient takes a copy of the
 * patient's membership as the working `membership` field. Focus-lost handlers on the four text
 * fields resolve typed names into the panel's `scheme`, `plan` and `option` fields, clear or
 * auto-fill the fields below them, and may swap in an existing membership found by number. The
 * inner table model reads and edits dependants directly on that shared `membership` field.
 * commitChanges validates, resolves possible duplicate patients, detaches the patient from a
 * membership they left, and writes the patients before the membership through the given
 * connection.
 */
package za.co.galdafen.patient.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.common.IdNumber;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.medicalaids.ui.SchemeLookup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Dependant;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GenderCellEditor;
import za.co.galdafen.ui.IDNoCellEditor;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.RoundedPanel;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitleCellEditor;
import za.co.galdafen.ui.TitleLabel;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.ui.YesNoCellEditor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Edit Medical Aid details in properties of patient
 */
final class MedicalAidDetailsPanel extends DefaultValidatingPanel {
	
	private Patient patient;
	/**
	 * The current selections resolved from the text fields; they can differ from the membership's
	 * own values until updateModelFromFields copies them across.
	 */
	private Scheme scheme;
	private Plan plan;
	private Option option;
	private MedicalAidMembership membership; 
	/**
	 * Membership number as it was when setPatient ran. The member number handler compares against
	 * it so that re-entering the patient's own number does not offer to switch memberships.
	 */
	private String oldMemberNo; 
	
	private RoundedPanel patientPanel; 
	private TitledPanel membershipPanel; 
	private TitledPanel dependantsPanel; 
	
	private JTextField schemeText; 
	private JTextField planText; 
	private JTextField optionText;
	private JTextField memberNoText; 
	
	private MesTable dependantsTable;
    private PlanLookup planLookup;
    private OptionLookup optionLookup;
	private DependantsTableModel dependantsTableModel;
	private JScrollPane scrollPane;
	private TitleLabel patientLabel;
	/**
	 * Copy taken in setPatient before any edits. commitChanges compares its id with the working
	 * membership's id to tell whether the patient moved to another membership.
	 */
	private MedicalAidMembership originalMembership;
	/**
	 * Set only when the member number field loses focus, so it is null until then.
	 */
	private String memberNo;

	/**
	 * The table shows every dependant of the panel's membership, followed by one extra row backed
	 * by `newDependant`. Typing a dependant number into that last row adds it to the membership
	 * and starts a fresh blank entry row.
	 */
	final class DependantsTableModel extends ValidatingTableModel {
		private Dependant newDependant;
		/**
		 * Column positions here match the indices used by getValueAt, setCellValue, getColumnIndex
		 * and the cell editor. setColumnWidth also looks up columns by these header names.
		 */
		private final String[] colNames = { Strings.getString("DepNo"), "MM", Strings.getString("IDNo"), 
				Strings.getString("Surname"), Strings.getString("FullNames"), Strings.getString("Title"),   
				Strings.getString("DOB"), Strings.getString("MF") }; 
		/** this is used to stop editing before sorting */
		private JTable table = null; 
				
		public DependantsTableModel(final JTable table) {
			super();
			this.table = table;
		}
		
		public int getRowCount() {
			// One row per dependant plus the entry row. With three dependants this gives four
			// rows, and row 3 is `newDependant`.
			return ((membership.getDependants() == null) ? 0 : membership.getDependants().length + 1 );
		}
		
		public int getColumnCount() {
			return colNames.length;
		}
		
		public Object getValueAt(final int row, final int col) {
			// Any row at or past the dependants array length maps to the entry row; the same
			// mapping is used in isCellEditable and setCellValue.
			Dependant dependant = (row >= membership.getDependants().length) ? newDependant: 
				membership.getDependants()[row];
			Patient patient = dependant == null ? null : dependant.getPatient();
			// A row whose dependant has no patient shows as blank in every column.
			if (patient != null) { 
				switch (col) {
					case 0 : 
						return dependant.getNumber();
					case 1: 
						return (membership.isMainMember(dependant.getPatient()) ? "Y" : "");
					case 2 : 
						return patient.getIdNumber();
					case 3 : 
						return patient.getSurname(); 
					case 4 :
						return patient.getFullNames();
					case 5 : 
						return patient.getTitle();
					case 6 :
						return Utils.dateToString(patient.getDateOfBirth());
					case 7 :
						// A gender of char 0 means not set and is shown as an empty cell.
						return patient.getGender() == 0 ? "" : Character.toString(patient.getGender()); 
				}
			}
			return null;
		}
			
		public Class<?> getColumnClass(final int col) {
			return String.class;
		}
		
		public String getColumnName(final int col) {
			return colNames[col];
		}
		
		public boolean isCellEditable(final int row, final int col) {
			// Only the dependant number column is editable until the row has a non-empty number.
			// For the entry row this forces the number to be typed first.
			if (col > 0 && 
					(row >= membership.getDependants().length ? newDependant : 
						membership.getDependants()[row]).getNumber().length() == 0) {
				return false;
			}
			return true;
		}
		
		/**
		 * An ID number that parses supplies the date of birth, and supplies the gender only when
		 * none was chosen. An ID number that fails validation still gets stored as text, and the
		 * existing date of birth and gender are kept. Always returns true.
		 */
		private boolean setIdNumber(Dependant dependant, final Object value, final int row) {
			String idNo = value.toString();
			Patient pt = dependant.getPatient();
			if (idNo != null && idNo.length() > 0) { // parse date of birth and gender from id number 
				try {
					IdNumber id = IdNumber.fromString(idNo);
					pt.setDateOfBirth(id.getDateOfBirth());
					if (pt.getGender() == 0) { // if no gender has been set explicitly then use gender from id
						pt.setGender(id.getGender());
					}
				}
				catch (ValidationException exception) {
					// do not reset any date of birth etc. 
				}
			}
			if (pt == null) { 
				pt = new Patient(); 
				dependant.setPatient(pt);
			}
			pt.setIdNumber(idNo);
			fireTableRowsUpdated(row, row);
			return true;
		}
		
		/**
		 * A blank value takes the delete path, and any other value assigns the number.
		 * `resetValue` set to true tells DependantCellEditor.stopCellEditing to put the old number
		 * back in the editor.
		 */
		private boolean setDependantNumber(Dependant dependant, Object value) {
			String depNo = value.toString().trim(); 
			// Compared against the untrimmed value, so a number that differs only by surrounding
			// spaces goes on through the assignment path.
			if (dependant.getNumber() != null && dependant.getNumber().equals(value)) {
				return true; 
			}
			boolean isMainMember = membership.isMainMember(dependant.getPatient());
			if (depNo.length() == 0) { // delete this Dependant 
				// the current patient may not be removed from their own Medical Aid details 
				if (patient.equals(dependant.getPatient())) { 
					// The patient whose details are open can never be removed this way, and
					// nothing else is changed.
					Application.showValidationError("You are attemting to remove the current Patient from their own Medical Aid Details.\n" +
							"Please enter this Patients new Medical Aid Details instead.");     
					resetValue = true; 
					return false; 
				}
				else if (JOptionPane.showConfirmDialog(GaldaFen.getMainFrame(), "Are you sure you want to remove this dependant?", 
					"Delete Dependant", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
					resetValue = true; 
					return false; 
				}
				else if (dependant != newDependant && dependant.getNumber() != null && dependant.getNumber().length() > 0) { 
					membership.removeDependant(dependant.getPatient());
					fireTableDataChanged();  
				}
			}
			else { // set dependant number 
				// Editing the main member's number also updates the option's main-member dependant
				// number, using the trimmed text.
				if (isMainMember && membership.getOption() != null &&
						!membership.getOption().getMainMemberDependantNo().equals(value)) {
					membership.getOption().setMainMemberDependantNo(depNo);  
				}
				dependant.setNumber(value.toString());
				// Committing the entry row adds it to the membership and replaces it with a new
				// blank Dependant and Patient, so the table gains a row.
				if (dependant == newDependant) { 
					// if the surname is empty then use surname of main patient 
					if (dependant.getPatient().getSurname().equals("")) { 
						// A new dependant left without a surname takes the current patient's
						// surname.
						dependant.getPatient().setSurname(patient.getSurname()); 
					}
					membership.addDependant(dependant);
					newDependant = new Dependant();
					newDependant.setPatient(new Patient());
					fireTableDataChanged();  
				}
			}
			return true;
		}
		
		public Patient getPatient() {
			return patient;
		}
		
		/**
		 * The argument is not read. refresh works on the panel's `membership` field, so callers
		 * assign that field before calling.
		 */
		public void setMembership(final MedicalAidMembership membership) { 
			refresh();
		}

		public MedicalAidMembership getMembership() { 
			return membership;
		}
		
		/**
		 * A dependant that already has a number is added straight to the membership behind a new
		 * blank entry row. A dependant without a number becomes the entry row itself.
		 */
		public void addDependant(final Dependant dependant) {
			this.newDependant = dependant;
			if (newDependant.getNumber().length() > 0) { 
				this.newDependant = new Dependant();
				this.newDependant.setPatient(new Patient());
				membership.addDependant(dependant);
			}
			fireTableDataChanged();
		}
		
		final void refresh() {
			// Editing stops first because the sort below reorders rows under the editor's row
			// index, and an edit committed afterwards would land on a different dependant.
			if (table != null) { 
				// stop editing cell before the rows are sorted 
				TableCellEditor editor = table.getCellEditor();
				if (editor != null) { 
					editor.stopCellEditing();
				}
			}
			
			// Ordering: null entries first, then the main member, then numeric order when both
			// numbers parse as longs, otherwise string order. For example "2" sorts before "10"
			// numerically, but "A" against "10" falls back to string comparison and "10" comes
			// first. If either number is blank or not numeric, the numeric step is skipped and
			// string order decides.
			Arrays.sort(membership.getDependants(), new Comparator<Dependant>() {
				public int compare(final Dependant dep1, final Dependant dep2) {
					if (dep1 == null && dep2 == null) return 0;
					if (dep1 == null) return -1; 
					if (dep2 == null) return 1;
					// the main member sorts first, then by dependant number 
					Patient mainMember = membership.getMainMember();
					if (mainMember != null) {
						if (mainMember.equals(dep1.getPatient())) { return -1; } 
						else if (mainMember.equals(dep2.getPatient())) { return 1; }					
					}
					if (dep1.getNumber() != null && dep1.getNumber().trim().length() > 0) {
						try {
							Long value = Long.parseLong(dep1.getNumber().trim());
							if (dep2.getNumber() != null && dep2.getNumber().trim().length() > 0) {
								return value.compareTo(Long.parseLong(dep2.getNumber().trim()));
							}
						}
						catch (NumberFormatException ex) { 
							// numbers may be text - sort alphabetically 
						}
					}
					if (dep1.getNumber() == null && dep2.getNumber() == null) {
						return 0;
					}
					if (dep1.getNumber() == null) {
						return -1;
					}
					if (dep2.getNumber() == null) {
						return 1;
					}
					return dep1.getNumber().compareTo(dep2.getNumber());
				}
			});	
			// make sure the current patient is listed as a dependant 
			if (membership.getNumber() != null && membership.getScheme() != null&&
					!membership.isDependant(patient)) {
				// A membership with a number and a scheme always lists the current patient. The
				// patient is added under the placeholder number "??" when missing. The entry row
				// is then reset to a blank dependant.
				membership.addDependant(new Dependant("??", patient)); 
			}
			newDependant = new Dependant();
			newDependant.setPatient(new Patient());
			
			fireTableDataChanged();
		}
		
		/**
		 * Text that does not parse in the default date format clears the date of birth rather than
		 * rejecting the edit. Always returns true.
		 */
		private boolean setDOB(Dependant dep, String value) {
			try { 
				Date date = Utils.getDefaultDateFormat().parse(value.trim());
				dep.getPatient().setDateOfBirth(date);
			}
			catch (ParseException ex) { 
				// if date cannot be parsed then clear the value 
				dep.getPatient().setDateOfBirth(null);
			}
			return true; 
		}
		
		public boolean setCellValue(final Object value, final int row, final int col) {
			boolean result = true; 
			// Cleared before each edit so that `resetValue` reports only this edit's outcome to
			// the cell editor.
			resetValue = false;
			Dependant dep = null;
			dep = ((row >= membership.getDependants().length) ? newDependant : 
				membership.getDependants()[row]);
			
			switch (col) {
				case 0 : 
					result = setDependantNumber(dep, value);
					break;
				case 1: 
					result = setMainMember(dep, (String) value);
					break;
				case 2 : 
					result = setIdNumber(dep, value, row);
					break;
				case 3 : 
					dep.getPatient().setSurname((String) value);
					break;
				case 4 :
					result = setFullNames(dep, (String) value);
					break;
				case 5 : 
					dep.getPatient().setTitle((String) value);
					break;
				case 6 :
					result = setDOB(dep, (String) value);
					break;
				// An empty value resets gender to char 0, meaning unset; otherwise only the first
				// character is kept.
				case 7 :
					if (value.toString().length() == 0) {
						dep.getPatient().setGender((char) 0); 
					}
					else {
						dep.getPatient().setGender(value.toString().charAt(0));
					}
					break; 
			}
			return result;
		}
	
		
		/**
		 * Only "Y" has an effect. Any other value leaves the current main member unchanged, so a
		 * main member cannot be unset from this column. The full data change redraws the old main
		 * member's row too.
		 */
		private boolean setMainMember(Dependant dep, String value) {
			boolean mainMember = (value != null && value.equals("Y")); 
			if (mainMember) { 
				membership.setMainMember(dep.getPatient()); 
				fireTableDataChanged();
			}
			return true;
		}
		
		/**
		 * Initials are the first letters of the first six whitespace-separated tokens. For " JOHN
		 * PAUL SMITH", split gives "", "JOHN", "PAUL", "SMITH". The empty token counts toward the
		 * six but adds nothing, so the initials are "JPS".
		 */
		private boolean setFullNames(Dependant dep, String value) { 
			String[] names = value.split("\\s+");
			String initials = "";
			for (int i = 0; i < Math.min(6, names.length); i++) {
				if (names[i].length() > 0) 
					initials += names[i].substring(0, 1);
			}
			dep.getPatient().setFullNames(value);
			dep.getPatient().setInitials(initials);
			return true;
		}
		
		
		/**
		 * Maps the lower-case keys used in the validation property names built by
		 * initializeValidatingTable to column indices. Any other key gives -1.
		 */
		public int getColumnIndex(final String column) {
			if (column.equals("depno")) {
				return 0;
			}
			
			if (column.equals("ismainmember")) {
				return 1;
			}
			
			if (column.equals("idno")) {
				return 2;
			}
			
			if (column.equals("surname")) {
				return 3;
			}
			
			if (column.equals("fullnames")) {
				return 4;
			}
			
			if (column.equals("title")) {
				return 5;
			}
			
			if (column.equals("dob")) {
				return 6;
			}
			
			if (column.equals("gender")) {
				return 7;
			}
			
			return -1;
		}
		
		
		/**
		 * Searches only the membership's dependants using equals, so the entry row is never found.
		 * Null gives -1.
		 */
		public int getIndexOf(final Object value) {
			if (value == null) return -1;
			int i = 0; 
			Dependant[] set = membership.getDependants();
			for (Dependant dependant : set) {
				if (value.equals(dependant)) {
					return i;
				}
				i++;
			}
			return -1;
		}
			
	}

	/**
	 * Fetched from the application on the first updateNode call and reused after that.
	 */
	private InteractionNode node = null;
	/**
	 * The focus handlers set the flag for the field being edited to false, and validateModel
	 * passes all three flags to membership.validate.
	 */
	private boolean planValidation;
	private boolean schemeValidation;
	private boolean optionValidation;
	/**
	 * Set when the scheme or plan changes while the membership has more than one dependant. The
	 * option handler and commitChanges read it to ask whether every dependant moves to the new
	 * option.
	 */
	private boolean optionChanged = false;
	
	/**
	 * The getters called by the add calls create the text fields, so they exist before being bound
	 * to their membership property paths.
	 */
	public MedicalAidDetailsPanel() {
		super();
		setLayout(new VerticalLayout(3));
		add(getPatientPanel());
		add(getMembershipPanel());
		add(getDependantsPanel());
		
		initializeValidatingComponent(schemeText, "membership.scheme", false);
		initializeValidatingComponent(planText, "membership.plan", false);
		initializeValidatingComponent(optionText, "membership.option", false);
		initializeValidatingComponent(memberNoText, "membership.number", false);
	}

	/**
	 * When the patient has no membership and none is held yet, a new one is attached directly to
	 * the patient with the patient as main member. The lookups must already exist, which the
	 * constructor ensures. The refresh is queued on the event thread to run after the current
	 * event.
	 */
	public void setPatient(Patient patient) {
		this.patient = patient; 
		// if the patient already has membership details then work on a copy 
		if (patient.getMedicalAidMembership() != null) {
			this.membership = patient.getMedicalAidMembership().copy(); 
		}
		if (this.membership == null) { // new medical aid details will be added by default
			this.membership = new MedicalAidMembership();
			patient.setMedicalAidMembership(membership);
			membership.setMainMember(patient);
			oldMemberNo = null; 
		} 
		else { 
			oldMemberNo = this.membership.getNumber();
		}

		scheme = this.membership.getScheme();
		plan = this.membership.getPlan();
		option = this.membership.getOption();
		this.membership.setForValidationOnly(scheme);
		planLookup.setScheme(scheme);
		optionLookup.setPlan(plan);
		// Snapshot taken after the working copy is set up; commitChanges uses it to detect a move
		// to another membership.
		originalMembership = membership.copy(); 
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}

	/**
	 * @return TitledPanel
	 */
	private TitledPanel getMembershipPanel() {
		if (membershipPanel == null) {
			// Components are added in groups of three, each ending with an empty JLabel except the
			// last. This places the scheme and membership number pair above the plan and option
			// pair.
			membershipPanel = new TitledPanel(Strings.getString("MedicalAidMembership")); 
			membershipPanel.setLayout(new ColumnLayout(3, 4, 1)); 
		    membershipPanel.add(new FieldLabel(Strings.getString("MedicalAidScheme"))); 
		    membershipPanel.add(new FieldLabel(Strings.getString("MembershipNo")));
		    membershipPanel.add(new JLabel()); 
		    membershipPanel.add(getSchemeText());
		    membershipPanel.add(getMemberNoText());
		    membershipPanel.add(new JLabel());
		    membershipPanel.add(new FieldLabel(Strings.getString("Plan"))); 
		    membershipPanel.add(new FieldLabel(Strings.getString("Option")));
		    membershipPanel.add(new JLabel()); 
		    membershipPanel.add(getPlanText());
		    membershipPanel.add(getOptionText());
		}
		return membershipPanel;
	}

	/**
	 * @return RoundedPanel
	 */
	private RoundedPanel getPatientPanel() { 
		if (patientPanel == null) {
			patientPanel = new RoundedPanel(new GridLayout(1, 0)); 
			patientLabel = new TitleLabel();
			patientPanel.add(patientLabel);
		}
		return patientPanel;
	}
	
	/**
	 * Setting the minimum and maximum to the same width, with resizing off, pins the column. The
	 * column is found by its header text, which must match colNames.
	 */
	private void setColumnWidth(String column, int width) { 
		TableColumn col = dependantsTable.getColumn(column);
		col.setResizable(false); 
		col.setMinWidth(width);
		col.setMaxWidth(width);
	}
	
	protected void updateFieldsFromModel() {
		patientLabel.setText(patient.getDisplayName());
		if (membership != null) { 
			setMedicalAidDetails();
		}
		// Refreshing the model also stops any cell edit and re-sorts the dependants.
		dependantsTableModel.refresh();
	}
	
	/**
	 * The scheme goes in through setForValidationOnly, like in setPatient and the scheme handler.
	 * The member number is stored trimmed.
	 */
	public void updateModelFromFields() {
		if (membership != null) {
			membership.setOption(option);			
			membership.setPlan(plan);
			membership.setForValidationOnly(scheme);
			membership.setNumber(memberNoText.getText() == null ? null : 
				memberNoText.getText().trim()); 
		}		
	}
	
	/**
	 * @return ValidationResult
	 */
	public ValidationResult validateModel() {
		// The table's property bindings are rebuilt on every validation because dependants may
		// have been added or removed since the last one.
		initializeValidatingTable();
		return membership == null ? super.validateModel() : 
			membership.validate(schemeValidation, planValidation, optionValidation);		
	}

	/**
	 * Each dependant contributes eight property names, each suffixed with its hashCode so the
	 * rows' properties stay distinct. Two dependants give sixteen names.
	 */
	private void initializeValidatingTable() {
		ArrayList<String> cols = new ArrayList<String>();
		Dependant[] dependants = membership.getDependants();
		for (int i = 0; i < membership.getDependants().length; i++) {
			cols.add(new String("membership.depno" + dependants[i].hashCode()));
			cols.add(new String("membership.idno" + dependants[i].hashCode()));
			cols.add(new String("membership.ismainmember" + dependants[i].hashCode()));
			cols.add(new String("membership.surname" + dependants[i].hashCode()));
			cols.add(new String("membership.fullnames" + dependants[i].hashCode()));
			cols.add(new String("membership.title" + dependants[i].hashCode()));
			cols.add(new String("membership.dob" + dependants[i].hashCode()));
			cols.add(new String("membership.gender" + dependants[i].hashCode()));
		}
		Object[] s = new Object[cols.size()];
		cols.toArray(s);
		initializeValidatingComponent(dependantsTable, s, false);
	}
	
	/**
	 * Patients not already on the membership are added under the placeholder number "??". A null
	 * array only refreshes the table.
	 */
	public void setMembers(Patient[] patients) {
		if (patients != null) {
			for (int i = 0; i < patients.length; i++) {
				if (!membership.isDependant(patients[i])) {
					Dependant dep = new Dependant("??", patients[i]); 
					membership.addDependant(dep);
				}
			}
		}
		dependantsTableModel.setMembership(membership);
	}
	
	/**
	 * Replaces the working membership, fills the fields and table from it, then re-reads the
	 * panel's selections from it.
	 */
	final void refresh(final MedicalAidMembership membership) {
		this.membership = membership; 
		setMedicalAidDetails();
		dependantsTableModel.setMembership(membership);
		memberNoText.requestFocus(); 
		scheme = membership.getScheme();
		plan = membership.getPlan();
		option = membership.getOption();
	}
	
	/**
	 * Only non-null parts overwrite their text fields. A part that is null leaves whatever text
	 * the field already shows.
	 */
	private void setMedicalAidDetails() {
		if (membership != null) { 
			if (membership.getOption() != null) 
				optionText.setText(membership.getOption().getName());
			if (membership.getPlan() != null) 
				planText.setText(membership.getPlan().getName());
			if (membership.getScheme() != null) 
				schemeText.setText(membership.getScheme().getName());
			if (membership.getNumber() != null) 
				memberNoText.setText(membership.getNumber());
		}
	}
	
	public boolean commitChanges(Connection c) throws IOException, ValidationException {
		// check if option has changed 
		if (optionChanged) {
			// A pending option change with more than one dependant asks whether they all move.
			// Answering No replaces the working membership with a new one that holds only this
			// patient as main member.
			boolean wasMainMember = membership.isMainMember(patient); 
			if (membership.getDependantCount() > 1 && Application.showConfirmation(
					"Do you want to change all of the Dependants to the new Option?", 
					"Change Medical Aid Detials") == JOptionPane.NO_OPTION) {
				membership = new MedicalAidMembership(); 
				membership.setMainMember(patient);
				dependantsTableModel.setMembership(membership);
				if (wasMainMember) { 
					GaldaFen.showInformation("Any Dependants that were on the old option now need new medical aid details", 
						   "Medical Aid Changes");
				}
			}
		}
		// Any failed check below returns false before anything is written.
		ValidationResult vr = membership.validate();
		if (vr.hasErrors()) { 
			Application.showValidationMessages(vr);
			return false; 
		}
		if (membership.getMainMember() == null) { 
			Application.showValidationError("Please choose a Main Member");
			return false; 
		}
		if (!membership.isDependant(patient))  { 
			Application.showValidationError(Strings.getString("PatientNotMember"));
			return false;  
		}
		// This can swap a dependant's patient for an existing one chosen in the dialog, so it runs
		// before the writes.
		if (!checkForExistingDuplicates(membership.getDependants())) { 
			return false; 
		}
		// update the previous membership if the patient has moved to another one 
		if (originalMembership.getId() >= 0 && originalMembership.getId() != membership.getId()) { 
			if (originalMembership.isMainMember(patient)) {
				originalMembership.removeAllDependants(); 
				originalMembership.setMainMember(null);
				originalMembership.write(c);  
			} 
			else { 
				originalMembership.removeDependant(patient);
				originalMembership.write(c); 
			}
		}
		// The main member is written first. Later it is rewritten only if its language was filled
		// in below.
		membership.getMainMember().write(c); // write the main member first
		for (int i = 0; i < membership.getDependants().length; i++) { 
			Patient p = membership.getDependants()[i].getPatient(); 
			p.setMedicalAidMembership(membership); 
			// When the practice uses its default language, dependants with no language take the
			// current patient's language.
			if (Practice.getInstance().isDefaultLanguage() && 
				p.getLanguage().length() < 1) { 
				p.setLanguage(patient.getLanguage()); 
				if (p.getMedicalAidMembership().isMainMember(p)) { // the main member was written above 
					p.write(c); 
				}
			}
			if (!p.getMedicalAidMembership().isMainMember(p)) { // write all non main members 
				p.write(c); 
			}
		}
		// The number is cleared just before the membership write when the selected scheme does not
		// require one.
		if (!scheme.requiresMembershipNo()) { 
			membership.setNumber(null); 
		}
		membership.write(c); // written after its dependants 
		// write the membership of each dependant 
		for (int i = 0; i < membership.getDependants().length; i++) { 
			Patient p = membership.getDependants()[i].getPatient(); 
			p.setMedicalAidMembership(membership); 
			p.getMedicalAidMembership().write(c); 			
		}
		return true; 
	}
	
	protected MedicalAidMembership getMembership() { 
		return this.membership; 
	}
		
	/**
	 * Only new patients are checked against existing records. Cancelling makes the result false,
	 * but the loop still goes on to later dependants. Selecting an existing patient replaces the
	 * dependant's patient in place. Any other dialog result keeps the new patient.
	 */
	private boolean checkForExistingDuplicates(Dependant[] dependants) throws IOException { 
		boolean result = true; 
		for (int i = 0; i < dependants.length; i++) { 
			Patient pt = dependants[i].getPatient(); 
			if (pt.isNew()) { 
				Patient[] patients = pt.getPatientsFromProperties(); 
				if (patients.length > 0) { 
					DuplicatePatientsDialog dlg = new DuplicatePatientsDialog(patients); 
					dlg.setVisible(true); 
					switch (dlg.getResult()) {
						case DuplicatePatientsDialog.CANCEL_OPTION : 
							result = false; 
							break; 
						case DuplicatePatientsDialog.SELECT_OPTION : 
							Patient found = dlg.getSelectedPatient(); 
							dependants[i].setPatient(found); 
							break; 
					}
				}
			}
		}
		return result; 
	}

	
	/**
	 * Picks an editor per column. The inherited text editor is shared by the number, surname and
	 * full-names columns and is given a fresh document each time editing starts.
	 */
	static private class DependantCellEditor extends ValidatingCellEditor {
		
		private TableCellEditor idNoCellEditor = new IDNoCellEditor();
		private TableCellEditor genderCellEditor = new GenderCellEditor();
		private TableCellEditor titleCellEditor = new TitleCellEditor();
		private TableCellEditor ynCellEditor = new YesNoCellEditor(); 
		
		public DependantCellEditor(final ValidatingTableModel tableModel) {
			super(tableModel);
		}
		
		public boolean stopCellEditing() {
			boolean result = super.stopCellEditing();
			// When the model flagged a refused edit in the dependant number column, the editor's
			// previous value is restored, so a refused deletion puts the number back.
			if (table != null && tableModel.resetValue()) { 
				int col = table.getEditingColumn();
				switch (col) { 
					case 0: 
						textCellEditor.setCellEditorValue(oldValue);
				}
			}
			return result;
		}
		
		protected TableCellEditor getCellEditor(int row, int col) {
			switch (col) { 
				case 0 : 
					textCellEditor.setDocument(new MixedCaseRegexDocument(15, "\\\\")); 
					textCellEditor.setInputHint(Strings.getString("depNoInfoText")); 
					return textCellEditor;
				case 1: 
					return ynCellEditor; 
				case 2 : 
					return idNoCellEditor; 
				case 3 : 
					textCellEditor.setDocument(new UppercaseDocument(40));
					textCellEditor.setInputHint(Strings.getString("surnameInfoText"));
					return textCellEditor;
				case 4 :
 					textCellEditor.setDocument(new UppercaseDocument(50)); 
 					textCellEditor.setInputHint(Strings.getString("namesInfoText"));
 					return textCellEditor;
				case 5 : 
 					textCellEditor.setDocument(new UppercaseDocument(5)); 
 					return titleCellEditor;
				case 6 : 
					return dateCellEditor;
				case 7 :
					return genderCellEditor;
			}
			return textCellEditor;
		}
	}
	
	/**
	 * Publishes the panel state to the interaction node before focusing the scheme field.
	 */
	public void activate() {
		updateNode();
		schemeText.requestFocus(); 
	}
	
	private void updateNode() { 
		// The node captured on the first call is kept even if the application's current node
		// changes later. All six attributes are overwritten on every call.
		if (node == null) node = Application.getInstance().getCurrentNode();
		node.putAttribute("patient", patient); 
		node.putAttribute("membership", membership);
		node.putAttribute("memberNo", memberNo);
		node.putAttribute("option", option);
		node.putAttribute("plan", plan);
		node.putAttribute("scheme", scheme);
	}
	
	/**
	 * @return JTextField
	 */
	private JTextField getSchemeText() {
		if (schemeText == null) {
			schemeText = new JTextField(25);
			schemeText.setDocument(new UppercaseDocument());
			schemeText.putClientProperty("infotext", "schemeInfoText");
			SchemeLookup.attachSchemeLookup(schemeText, 0, 0, 0, 250);
			schemeText.addFocusListener(new FocusAdapter() {
				// While the scheme is being edited, its own validation is off and plan and option
				// validation are on.
				public void focusGained(FocusEvent event) { 
					schemeValidation = false;
					planValidation = true;
					optionValidation = true;
				}
				public void focusLost(FocusEvent event) {
					schemeValidation = true;
					// An unknown or empty name gives a null scheme, which clears plan, option and
					// plan code in both the membership and the fields, and detaches both lookups.
					scheme = Scheme.getSchemeByName(schemeText.getText() == null ? 
							null : schemeText.getText().trim());
					if (scheme == null) { 
						membership.setOption(null);
						membership.setPlan(null);
						membership.setPlanCode(null);
						planText.setText(null);
						optionText.setText(null);
						scheme = null; 
						plan = null;
						option = null;
						planLookup.setScheme(null);
						optionLookup.setPlan(null);
						membership.setForValidationOnly(scheme); 
					}
					else if (membership.getScheme() == null || !membership.getScheme().equals(scheme)) {
						// A different scheme resets plan and option. If the scheme has exactly one
						// plan, that plan is filled in, and if the plan has exactly one option,
						// that option is filled in as well. Re-entering the same scheme changes
						// nothing except the flags and the node.
						membership.setForValidationOnly(scheme);
						plan = null; 
						membership.setPlan(null); 
						planLookup.setScheme(scheme);
						planText.setText("");
						optionText.setText(null); 
						optionLookup.setPlan(null); 
						membership.setOption(null);
						option = null; 
						if (scheme != null) {
							Plan[] plans = scheme.getPlans();
							if (plans != null && plans.length == 1) { 
								planText.setText(plans[0].getName());
								plan = plans[0];
								membership.setPlan(plan);
								optionLookup.setPlan(plans[0]); 
								Option[] options = plans[0].getOptions();
								if (options != null && options.length == 1) { 
									optionText.setText(options[0].getName());
									option = options[0];
									membership.setOption(option); 
								}
							}
						}
						// Schemes that do not require a membership number have the number field
						// blanked.
						if (scheme != null && !scheme.requiresMembershipNo()) { 
							memberNoText.setText("");
						}
						// With more than one dependant, the scheme change is flagged so the option
						// handler or commitChanges asks about moving them all.
						if (membership.getDependantCount() > 1) { 
							optionChanged = true;
						}
					}
					updateNode(); 
				}
			});
		}
		return schemeText;
	}
	
	/**
	 * @return JTextField
	 */
	private JTextField getPlanText() {
		if (planText == null) {
			planText = new JTextField(25);
			planText.putClientProperty("infotext", "planInfoText");
			planText.setDocument(new UppercaseDocument());			
			planLookup = PlanLookup.attachPlanLookup(planText, 0, 0, 
					planText.getPreferredSize().width, 250); 
			planLookup.setScheme(scheme);
			planText.addFocusListener(new FocusAdapter() {
				// While the plan is being edited, its own validation is off and scheme and option
				// validation are on.
				public void focusGained(FocusEvent event) { 
					schemeValidation = true;
					planValidation = false;
					optionValidation = true;
				}
				public void focusLost(FocusEvent event) {
					planValidation = true; 
					optionValidation = false;  
					String planName = planText.getText().trim(); 
					// Leaving the same plan name returns early, skipping the lookup and the node
					// update.
					if (plan != null && plan.getName().equals(planName)) { 
						return; 
					}
					// Clearing the plan also clears the option and the plan code.
					if (planName == null || planName.length() < 1) { // allow user to delete plan 
						membership.setOption(null);
						membership.setPlan(null);
						membership.setPlanCode(null);
						optionText.setText(null);
						option = null;
						plan = null; 
					}						
					else { 					
						if (scheme != null) { 
							// With no scheme selected, a typed plan name is ignored apart from
							// updating the node. A name not found under the scheme gives a null
							// plan and clears the plan code.
							plan = scheme.getPlanByName(planName);
							// flag the change if the plan has changed and there is more than one dependant 
							if ((membership.getPlan() == null || 
									!membership.getPlan().equals(plan)) && 
								membership.getDependantCount() > 1) { 
								optionChanged = true; 
							}
							if (plan == null) { 
								membership.setPlanCode(null);
							}
							membership.setPlan(plan);
							planLookup.find(planName);
							option = null; 
							optionText.setText(null);
							optionLookup.setPlan(plan); 
							if (plan != null) {
								// The practice's preferred option for the plan takes priority;
								// otherwise a plan with exactly one option gets it filled in. The
								// option is set only in the panel's `option` field and text here,
								// not on the membership.
								option = Practice.getInstance().getOptionForPlan(plan);
								if (option == null) { 
									Option[] options = plan.getOptions();
									if (option == null && options != null && options.length == 1) {
										option = options[0];
										optionText.setText(option.getName());
									}
								}
								else { 
									optionText.setText(option.getName()); 
								}
							}
						}
						updateNode(); 
					}
				}
			});	
		}
		return planText;
	}
	
	/**
	 * @return JTextField
	 */
	private JTextField getOptionText() {
		if (optionText == null) {
			optionText = new JTextField(25);
			optionText.setDocument(new UppercaseDocument());
			optionText.putClientProperty("infotext", "optionInfoText");
			optionLookup = OptionLookup.attachOptionLookup(optionText, 0, 0, 
					optionText.getPreferredSize().width, 250);
			optionLookup.setPlan(plan);
			optionText.addFocusListener(new FocusAdapter() {
				// While the option is being edited, its own validation is off and scheme and plan
				// validation are on.
				public void focusGained(FocusEvent event) { 
					schemeValidation = true;
					planValidation = true;
					optionValidation = false;							
				}
				public void focusLost(FocusEvent event) {
					optionValidation = true; 
					String optionName = optionText.getText().trim(); 
					if (optionName == null || optionName.length() < 1) { 
						membership.setOption(null);
						option = null;
					}
					else { 
						// With no plan selected, a typed option name is not resolved.
						if (plan != null) { 
							option = plan.getOptionByName(optionName); 
							boolean wasMainMember = membership.isMainMember(patient); 
							// The question is asked when the option actually differs or a scheme
							// or plan change is pending. optionChanged is cleared so commitChanges
							// does not ask again.
							if (membership.getOption() == null || 
								!membership.getOption().equals(option) || 
								optionChanged) { 
								optionChanged = false; 
								if (membership.getDependantCount() > 1 && Application.showConfirmation(
										"Do you want to change all of the Dependants to the new Option?", 
										"Change Medical Aid Detials") == JOptionPane.NO_OPTION) {
									// Answering No starts a fresh membership holding only this
									// patient as main member. It receives just the option below.
									membership = new MedicalAidMembership(); 
									membership.setMainMember(patient);
									dependantsTableModel.setMembership(membership);
									if (wasMainMember) { 
										GaldaFen.showInformation("Any Dependants that were on the old option now need new medical aid details", 
											   "Medical Aid Changes");
									}
								}
							}
							membership.setOption(option);
						}
					}
					updateNode(); 
				}
			});	
		}
		return optionText;
	}
	
	/**
	 * @return JTextField
	 */
	private JTextField getMemberNoText() {
		if (memberNoText == null) {
			memberNoText = new JTextField(15);
			memberNoText.setDocument(new UppercaseDocument(35));
			memberNoText.putClientProperty("infotext", "memberNoInfoText");
			memberNoText.addFocusListener(new FocusAdapter() {
				// All three validations are on while the member number is being edited.
				public void focusGained(FocusEvent event) { 
					schemeValidation = true; 
					planValidation = true;
					optionValidation = true;
				}
				
				public void focusLost(FocusEvent event) {
					planValidation = false; 
					// A blank number is stored on the membership as null.
					memberNo = memberNoText.getText().trim(); 
					if (memberNo != null && memberNo.trim().length() >= 1) {
						membership.setNumber(memberNo);
					}
					else { 
						membership.setNumber(null);  
					}
					if (scheme != null) { 
						Object result = null;
						try {
							MedicalAidMembership existing = 
								MedicalAidMembership.getMedicalAidMembership(scheme, memberNo);
							// Only a different stored membership with this scheme and number
							// matters. If its number is the one the patient started with and its
							// scheme matches, nothing changes and the node is not updated.
							if (existing != null && 
								existing.getId() != membership.getId()) { 
								// if the existing membership is the same as the old one then do nothing 
								if (existing.getNumber().equals(oldMemberNo) && 
									existing.getScheme().equals(membership.getScheme())) { 
									return; 
								}
								// An existing membership with dependants is used only if the user
								// agrees; its copy then gains this patient if missing. Declining
								// keeps the current membership and skips the node update.
								if (existing.getDependantCount() > 0) { 
									if (Application.showConfirmation(
												"This Medical Aid Number already exists on the system." + 	
												"\nDo you want to use the existing details?", 
												"Existing Details Found") == JOptionPane.YES_OPTION) {
										existing = existing.copy(); 
										if (!existing.isDependant(patient)) { 
											existing.addDependant(new Dependant(patient)); 
										}
									}
									else {
										return; 
									}
								}
								else { // existing membership has no dependants - patient becomes main member
									existing = existing.copy(); // work on a copy 
									// add all the previous dependants 
									Dependant[] dependants = membership.getDependants(); 
									// An existing membership without dependants takes over all
									// current dependants, and this patient becomes its main
									// member.
									for (Dependant dependant : dependants) { 
										existing.addDependant(dependant);
									}
									existing.setMainMember(patient);
								}
								// The chosen membership replaces the working one, then the table,
								// the fields and the panel's selections are reloaded from it.
								membership = existing;
								dependantsTableModel.setMembership(membership);
								setMedicalAidDetails();
								scheme = membership.getScheme(); 
								plan = membership.getPlan(); 
								option = membership.getOption();
								membership.setForValidationOnly(scheme);
								refresh();
							}
						}
						catch (CacheException ex) {
							// A lookup failure is only logged, and the current membership is kept.
							LogUtils.logException(ex);
						}
						updateNode();
					}
				}
			});
		}
		return memberNoText;
	}
	
	/**
	 * @return TitledPanel
	 */
	private TitledPanel getDependantsPanel() {
		if (dependantsPanel == null) {
			dependantsPanel = new TitledPanel(Strings.getString("Dependants"));
			dependantsPanel.setLayout(new GridLayout(1, 0));
			dependantsPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
			dependantsTable = new MesTable(); 
			dependantsTableModel = new DependantsTableModel(dependantsTable);
			dependantsTable.setModel(dependantsTableModel);
			dependantsTable.getTableHeader().setReorderingAllowed(false);
			scrollPane = new JScrollPane(dependantsTable);
			scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent e) {
					// On each vertical scroll the feedback decorator receives a "result" property
					// change, as if a new validation result had arrived.
					feedbackDecorator.propertyChange(new PropertyChangeEvent(e, "result", null, null));
				}
			});
			// Surname and full names are the only columns left without a fixed width.
			setColumnWidth(Strings.getString("DepNo"), 75); 
			setColumnWidth("MM", 25);	
			setColumnWidth(Strings.getString("IDNo"), 100);	
			setColumnWidth(Strings.getString("Title"), 40);	
			setColumnWidth(Strings.getString("DOB"), 70);
			setColumnWidth(Strings.getString("MF"), 30);
			DependantCellEditor dependantCellEditor = new DependantCellEditor(dependantsTableModel);
			dependantsTable.setCellEditor(dependantCellEditor);
			// The model reports String for every column, so the String registration is the one the
			// table uses.
			dependantsTable.setDefaultEditor(String.class, dependantCellEditor); 
			dependantsTable.setDefaultEditor(Date.class, dependantCellEditor); 
			DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
			renderer.setHorizontalAlignment(JLabel.CENTER);
			dependantsTable.getColumn("MM").setCellRenderer(renderer);
			dependantsTable.setRowHeight(18);
			dependantsPanel.add(scrollPane);
		}
		return dependantsPanel;
	}

	/**
	 * The panel's current selection, which may differ from the membership's option.
	 */
	public Option getOption() {
		return option;
	}
	
	/**
	 * Null until the member number field has lost focus at least once.
	 */
	public String getMemberNo() {
		return memberNo;
	}

}
