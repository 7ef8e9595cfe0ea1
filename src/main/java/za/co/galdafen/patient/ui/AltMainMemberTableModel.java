/*
 * Backs a Swing table of a medical aid membership's dependants other than the main member,
 * followed by one extra blank row for entering a new dependant. refresh rebuilds the row list from
 * the membership, sorted by dependant number, and starts a fresh blank row. setCellValue sends
 * each edited column to a setter that checks the value and writes it onto the row's Dependant and
 * Patient. Typing a number on the blank row appends it to the list and starts another blank row.
 * Clearing a number asks for confirmation and removes the row. validateDependants walks the rows
 * and moves the editor to the first missing required field.
 */
package za.co.galdafen.patient.ui;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.common.IdNumber;
import za.co.galdafen.patient.Dependant;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.ValidatingTableModel;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationException;

final class AltMainMemberTableModel extends ValidatingTableModel {
    /**
     * The patient being edited: its surname fills in blank surnames of new dependants, and refresh
     * may add it as a placeholder row numbered "??".
     */
    private Patient patient;

    private MedicalAidMembership membership;

    /**
     * Rows 0 to size-1 of the table; the row after them always shows newDependant, which joins
     * this list only once it is given a number.
     */
    private List<Dependant> dependants;

    /**
     * The blank entry row, kept outside dependants so an empty list still shows one editable row.
     */
    private Dependant newDependant;

    /**
     * Used by refresh to stop an active edit, and by validation to move the editor; refresh runs
     * from the constructor, so this is read during construction.
     */
    private JTable table;

    /**
     * Column order matches the switch cases in getValueAt, setCellValue and validateDependants: 0
     * number, 1 main-member flag, 2 ID, 3 surname, 4 full names, 5 title, 6 date of birth, 7
     * gender.
     */
    private static final String colNames[] = { Strings
            .getString("DepNo"), "MM", Strings.getString("IDNo"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            Strings.getString("Surname"), Strings.getString("FullNames"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            Strings.getString("Title"), Strings.getString("DOB"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            Strings.getString("MF") }; //$NON-NLS-1$

    public AltMainMemberTableModel(JTable table, Patient patient,
            MedicalAidMembership membership) {
        // table and patient must be assigned before setMembership, because it calls refresh, which
        // reads both.
        this.table = table;
        this.patient = patient;
        setMembership(membership);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        // The extra row is newDependant, so a membership with three listed dependants shows four
        // rows.
        return dependants.size() + 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return colNames.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col) {
        // Any row at or past the list size maps to the blank newDependant row.
        Dependant dependant = row >= dependants.size() ? newDependant
                : dependants.get(row);
        Patient patient = dependant.getPatient();
        // A dependant without a Patient shows null in every column.
        if (patient != null)
            switch (col) {
            case 0:
                return dependant.getNumber();
            case 1:
                return membership.isMainMember(dependant.getPatient()) ? "Y"
                        : "";
            case 2:
                return patient.getIdNumber();
            case 3:
                return patient.getSurname();
            case 4:
                return patient.getFullNames();
            case 5:
                return patient.getTitle();
            case 6:
                return Utils.dateToString(patient.getDateOfBirth());
            case 7:
                // '\0' marks an unset gender and is shown as an empty cell rather than a control
                // character.
                return patient.getGender() == '\0' ? "" : Character
                        .toString(patient.getGender());
            }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    public Class<?> getColumnClass(int col) {
        return String.class;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int col) {
        return colNames[col];
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int row, int col) {
        if (col > 0) {
            Dependant dependant = row >= dependants.size() ? newDependant
                    : dependants.get(row);
            if (dependant.getNumber().length() == 0)
                // Don't allow editing of anything except number if the number
                // is
                // blank.
                return false;
        }
        return true;
    }

    private boolean setIdNumber(Dependant dependant, Object value, int row) {
        // A new Patient is attached first, so the later setters can assume one exists.
        String idNumber = value.toString();
        Patient patient = dependant.getPatient();
        if (patient == null) {
            patient = new Patient();
            dependant.setPatient(patient);
        }
        // A non-empty ID is parsed, and its date of birth and gender fill only fields that are
        // still unset, so values already typed are kept. On a parse failure nothing is stored and
        // false is returned. An empty ID skips parsing and is stored as given.
        if (idNumber != null && idNumber.length() > 0)
            try {
                IdNumber id = IdNumber.fromString(idNumber);
                if (patient.getDateOfBirth() == null)
                    patient.setDateOfBirth(id.getDateOfBirth());
                if (patient.getGender() == '\0')
                    patient.setGender(id.getGender());
            } catch (ValidationException e) {
                GaldaFen.showValidationError(e.getLocalizedMessage());
                return false;
            }
        patient.setIdNumber(idNumber);
        // The whole row is repainted because the date of birth and gender columns may have been
        // filled from the ID.
        fireTableRowsUpdated(row, row);
        return true;
    }

    private boolean setDependantNumber(Dependant dependant, Object value) {
        String sValue = value.toString().trim();

        // The stored number is compared with the untrimmed value, so " 01" against a stored "01"
        // is not treated as unchanged.
        if (dependant.getNumber().equals(value)) {
            return true;
        }
        // Read before the number changes, for use when updating the option's main-member number
        // below.
        boolean dependantWasMainMember = membership.isMainMember(dependant
                .getPatient());
        if (sValue.length() == 0) {
            if (JOptionPane.showConfirmDialog(GaldaFen.getMainFrame(),
                    "Are you sure you want to remove this dependant?",
                    "Delete Dependant", JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                // When the user declines the removal, this is signalled through the inherited
                // resetValue field and false is returned.
                resetValue = true;
                return false;
            } else if (dependant != newDependant
                    && dependant.getNumber().length() > 0) {
                dependants.remove(dependant);
                fireTableDataChanged();
            }
        } else {
            // The option receives the trimmed text, while the dependant below receives
            // value.toString() untrimmed.
            if (dependantWasMainMember
                    && membership.getOption() != null
                    && !membership.getOption().getMainMemberDependantNo()
                            .equals(value)) {
                // If the main member's dependant number changes, then 
                // the MM Dependant Number in the membership must change too.
                membership.getOption().setMainMemberDependantNo(sValue);
            }
            dependant.setNumber(value.toString());
            // Promotes the blank row. For example, with three listed dependants, typing "04" on
            // row 3 appends it as the fourth entry and a new blank row appears at row 4.
            if (dependant == newDependant) {
                if (dependant.getPatient().getSurname().equals(""))
                    dependant.getPatient().setSurname(patient.getSurname());
                dependants.add(dependant);
                newDependant = new Dependant();
                newDependant.setPatient(new Patient());
                fireTableDataChanged();
            }

        }
        return true;
    }

    /**
     * @return the patient being updated.
     */
    public Patient getPatient() {
        return patient;
    }

    /**
     * @param membership the membership to set
     */
    public void setMembership(MedicalAidMembership membership) {
        this.membership = membership;
        refresh();
    }

    /**
     * @return the new membership
     */
    public MedicalAidMembership getMembership() {
        return membership;
    }

    /**
     * Adds a new dependant to the table.
     * 
     * @param dependant
     *            the dependant to be added.
     */
    public void addDependant(Dependant dependant) {
        newDependant = dependant;
        if (newDependant.getNumber().length() > 0) {
            dependants.add(dependant);
            newDependant = new Dependant();
            newDependant.setPatient(new Patient());
        }
        fireTableDataChanged();
    }

    /**
     * Retrieves a list of the dependants currently entered into the table.
     * 
     * @return the list of dependants in the table.
     */
    public Dependant[] getDependants() {
        // Returns a new array, so resizing it does not affect the rows; the Dependant objects
        // themselves are shared.
        Dependant[] deps = new Dependant[dependants.size()];
        dependants.toArray(deps);
        return deps;
    }

    /**
     * Refreshes the table's data.
     */
    final void refresh() {
        // Any edit in progress is stopped before the row list it points at is replaced.
        TableCellEditor editor = table == null ? null : table.getCellEditor();
        if (editor != null)
            editor.stopCellEditing();
        Dependant[] deps = membership.getDependants();

        // The array is sized to hold every dependant and is then trimmed to the non-MM dependants
        // actually found.
        Dependant[] otherDeps = new Dependant[deps.length];
        int i = 0;
        // Build a list of non-MM dependants
        for (int idx = 0; idx < deps.length; idx++) {
            if (!membership.isMainMember(deps[idx].getPatient())) {
                otherDeps[i] = deps[idx];
                i++;
            }
        }
        otherDeps = Arrays.copyOf(otherDeps, i);

        // Sorts by plain string comparison of numbers, so "10" sorts before "9". A dependant whose
        // patient equals the main member is placed first.
        Arrays.sort(otherDeps, new Comparator<Dependant>() {
            @Override
            public int compare(Dependant d1, Dependant d2) {
                Patient mm = membership.getMainMember();
                if (mm != null)
                    if (mm.equals(d1.getPatient()))
                        return -1;
                    else if (mm.equals(d2.getPatient()))
                        return 1;
                return d1.getNumber().compareTo(d2.getNumber());
            }
        });

        // Wrapped in a Vector so the add and remove calls made during editing work on a resizable
        // list.
        dependants = new Vector<Dependant>(Arrays.asList(otherDeps));

        // When the membership has a number and scheme but the patient is not yet among its
        // dependants, a "??" row is added. The editor opens on its number cell so the user
        // replaces it; validateDependants rejects "??".
        if (membership.getNumber() != null && membership.getScheme() != null) {
            if (!membership.isDependant(patient)) {
                // Create a dummy dependant for the MM themself.
                dependants.add(new Dependant("??", patient));
                table.editCellAt(dependants.size() - 1, 0);
            }
        }
        // A new blank row is created on each refresh, so text typed into the old one before the
        // refresh is dropped.
        newDependant = new Dependant();
        newDependant.setPatient(new Patient()); // Always have one in the list.
        fireTableDataChanged();
    }

    /**
     * @param dependant
     * @param value
     * @return
     */
    private boolean setDOB(Dependant dependant, String value) {
        if (value == null || value.trim().length() == 0) {
            GaldaFen.showValidationError("Date of Birth must be entered"); //$NON-NLS-1$
            return false;
        }
        Date dob = null;
        try {
            // Parsed with the application's default date format; text that fails to parse is
            // rejected.
            dob = Utils.getDefaultDateFormat().parse(value.trim());
        } catch (ParseException e1) {
            GaldaFen.showValidationError("Invalid Date of Birth entered"); //$NON-NLS-1$
            return false;
        }
        if (dob != null) {
            if (dob.after(new Date())) {
                GaldaFen.showValidationError("Date of Birth cannot be in the future"); //$NON-NLS-1$
                return false;
            }
            // Month 0 is January, so the earliest accepted date is 1 January 1900.
            if (dob.before(new GregorianCalendar(1900, 0, 1).getTime())) {
                GaldaFen.showValidationError(Strings
                        .getString("DateOfBirthTooEarly")); //$NON-NLS-1$
                return false;
            }
            // When an ID number is present, the date must agree with it. If the ID itself fails to
            // parse, the message is shown and the date is still stored.
            String idNumber = dependant.getPatient().getIdNumber();
            if (idNumber != null && idNumber.length() > 0)
                try {
                    if (!IdNumber.fromString(idNumber).isValidDateOfBirth(dob)) {
                        GaldaFen.showValidationError(Strings
                                .getString("DateOfBirthInconsistent")); //$NON-NLS-1$
                        return false;
                    }
                } catch (ValidationException exc) {
                    GaldaFen.showValidationError(exc.getMessage());
                }

        }
        dependant.getPatient().setDateOfBirth(dob);
        return true;
    }

    public boolean setCellValue(Object value, int row, int col) {
        // Cleared on every edit, so only a removal declined during this call leaves it set.
        resetValue = false;
        boolean changed = true;
        // Rows past the list edit the blank row, in line with getValueAt.
        Dependant dependant = row >= dependants.size() ? newDependant
                : dependants.get(row);

        switch (col) {
        case 0:
            changed = setDependantNumber(dependant, value);
            break;

        case 1:
            changed = setMainMember(dependant, (String) value);
            break;

        case 2: // ID Number
            changed = setIdNumber(dependant, value, row);
            break;

        case 3:
            dependant.getPatient().setSurname((String) value);
            changed = true;
            break;

        case 4:
            changed = setFullNames(dependant, (String) value);
            break;

        case 5:
            dependant.getPatient().setTitle((String) value);
            changed = true;
            break;

        case 6: // DOB
            changed = setDOB(dependant, (String) value);
            break;

        case 7: // Gender
            // Only the first character is kept, so "female" stores 'f'; empty text clears the
            // gender to '\0'.
            if (value.toString().length() == 0)
                dependant.getPatient().setGender('\0');
            else
                dependant.getPatient().setGender(value.toString().charAt(0));
            changed = true;
            break;

        default:
            // Do nothing
        }
        // false means a setter rejected the value; the surname, title and gender columns always
        // report true.
        return changed;
    }

    /**
     * @param dependant
     * @param value
     * @return
     */
    private boolean setMainMember(Dependant dependant, String value) {
        // Only the exact text "Y" makes this patient the main member. Any other value, including
        // blank, changes nothing and still returns true.
        boolean isMainMember = value != null && value.equals("Y");
        if (isMainMember) {
            membership.setMainMember(dependant.getPatient());
            // The whole table is repainted because the main-member column of other rows can change
            // too.
            fireTableDataChanged();
        }
        return true;
    }

    /**
     * @param dependant
     * @param value
     * @return
     */
    private boolean setFullNames(Dependant dependant, String value) {
        // Initials are the first letters of at most six whitespace-separated words. For example,
        // "Anna Marie van Wyk" gives "AMvW". Leading spaces produce an empty first word, which is
        // skipped but still counts toward the six.
        String[] names = value.split("\\s+");
        String initials = "";
        for (int i = 0; i < Math.min(6, names.length); ++i) {
            if (names[i].length() > 0) {
                initials += names[i].substring(0, 1);
            }
        }
        dependant.getPatient().setFullNames(value);
        dependant.getPatient().setInitials(initials);
        return true;
    }

    public boolean validateDependants() {
        // Only list rows are checked, not the blank entry row. Each row is checked in column
        // order, and checking stops at the first failure, with the editor moved to the offending
        // cell.
        for (int row = 0; row < dependants.size(); ++row) {
            Dependant dependant = dependants.get(row);
            Patient patient = dependant.getPatient();

            if (dependant.getNumber().trim().length() == 0) {
                GaldaFen
                        .showValidationError(Strings.formatString(
                                "RequiredField", Strings
                                        .getString("DependantNumber")));
                // The focus change is queued on the event thread after the error dialog, unlike
                // the direct editCellAt calls used below.
                SwingUtilities.invokeLater(new TableFocusSetter(table, row, 0));
                return false;
            }
            // Catches the placeholder row that refresh adds for the patient.
            if (dependant.getNumber().trim().equals("??")) {
                GaldaFen.showValidationError("Invalid Dependant Number");
                table.editCellAt(row, 0);
                return false;
            }
            if (patient == null) {
                GaldaFen.showError("Dependant " + dependant.getNumber()
                        + " contains no Patient Information and is invalid.");
                table.editCellAt(row, 0);
                return false;
            }
            if (patient.getSurname().trim().length() == 0) {
                GaldaFen.showValidationError(Strings.formatString(
                        "RequiredField", Strings.getString("Surname")));
                table.editCellAt(row, 3);
                return false;
            }
            if (patient.getFullNames().trim().length() == 0) {
                GaldaFen.showValidationError(Strings.formatString(
                        "RequiredField", Strings.getString("FullNames")));
                table.editCellAt(row, 4);
                return false;
            }
            if (patient.getTitle().trim().length() == 0) {
                GaldaFen.showValidationError(Strings.formatString(
                        "RequiredField", Strings.getString("Title")));
                table.editCellAt(row, 5);
                return false;
            }
            if (patient.getDateOfBirth() == null) {
                GaldaFen.showValidationError(Strings.formatString(
                        "RequiredField", Strings.getString("DateOfBirth")));
                table.editCellAt(row, 6);
                return false;
            }
            if (patient.getGender() == '\0') {
                GaldaFen.showValidationError(Strings.formatString(
                        "RequiredField", Strings.getString("Gender")));
                table.editCellAt(row, 7);
                return false;
            }
        }
        return true;
    }

}
