/*
 * Editable table model for an account's members, with an extra blank entry row at the end for a
 * new member. setAccount copies the members into a list. Cell edits write straight to the Patient
 * objects, and column 0 commits or removes a row. An ID number fills in an empty date of birth and
 * gender. validateMembers checks the required fields in column order and focuses the first empty
 * one.
 */
package za.co.galdafen.account.ui;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.IdNumber;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationException;

public final class AccountMembersTableModel extends AbstractTableModel {

    /**
     * When set, a newly committed member with a blank surname takes this patient's surname.
     */
    private Patient patient;

    /**
     * Committed members in display order; row i is index i.
     */
    private List<Patient> members;

    /**
     * Patient behind the last, uncommitted entry row; it joins members only when committed.
     */
    private Patient newMember;

    /**
     * Table that gets focus when validation fails.
     */
    private JTable table;

    private static final String[] colNames = { "LN #", Strings.getString("IDNo"), Strings.getString("Surname"),
            Strings.getString("FullNames"), Strings.getString("Title"), Strings.getString("DOB"),
            Strings.getString("MF") };

    private static Class<?>[] colTypes = { String.class, String.class, String.class, String.class, String.class,
            String.class, String.class };

    public AccountMembersTableModel(JTable table, Patient patient, Account account) {
        this.table = table;
        this.patient = patient;

        setAccount(account);
    }

    /**
     * One row more than there are members, for the entry row: 3 members give 4 rows.
     */
    public int getRowCount() {
        return members.size() + 1;
    }

    public int getColumnCount() {
        return colNames.length;
    }

    public Object getValueAt(int row, int col) {
        Patient member = row >= members.size() ? newMember : members.get(row);
        if (member != null){
        	    switch (col) {
	            case 0:
	                // Shows a 1-based line number, so row 0 shows 1; the entry row shows none.
	                return row >= members.size() ? null : Integer.valueOf(row+1);
	            case 1:
	                return member.getIdNumber();
	            case 2:
	                return member.getSurname();
	            case 3:
	                return member.getFullNames();
	            case 4:
	                return member.getTitle();
	            case 5:
	                return Utils.dateToString(member.getDateOfBirth());
	            case 6:
	                // '\0' means no gender is set and shows as an empty cell.
	                return member.getGender() == '\0' ? "" : Character.toString(member.getGender());
	        }
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return colTypes[col];
    }

    @Override
    public String getColumnName(int col) {
        return colNames[col];
    }

    /**
     * Column 0 is always editable; other columns only on committed rows, so a new member is
     * committed through column 0 before its other cells open.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        if (col > 0 && patient != null) {
            Patient member = row >= members.size() ? newMember : members.get(row);
            return member != newMember;
        }
        return col == 0 || row < members.size();
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // Edits go straight to the row's Patient; on the entry row that is the pending newMember.
        Patient member = row >= members.size() ? newMember : members.get(row);
        switch (col) {
            case 0:
                setPatientNumber(value, member);
                break;
            case 1:
                setIdNumber(value, row, member);
                break;
            case 2:
                member.setSurname(value.toString());
                break;
            case 3:
                String fullNames = value.toString();
                if (fullNames.trim().length() > 0) {
                	// Initials are the first letters of up to six whitespace-separated words; an
                	// empty piece from leading spaces is skipped, so " anna marie" gives "am".
                	// Blank names leave the initials as they were, but the text is still stored as
                	// typed.
                	String[] names = fullNames.split("\\s+");
                	String initials = "";
                	for (int i=0;i<Math.min(6, names.length);i++){
                		if (names[i].length()>0){
                			initials += names[i].substring(0,1);
                    	}
                	}
                	member.setInitials(initials);                	
                }
                
                member.setFullNames(fullNames);    
                break;
            case 4:
                member.setTitle(value.toString());
                break;
            case 5:
                // A date that fails to parse shows an error and clears the stored date; a future,
                // pre-1900 or ID-inconsistent date shows a warning but is still stored.
                String dob = (String) value; 
                Date dateOfBirth = null;
                if (dob != null && dob.length() > 0) {
                	try {
						dateOfBirth = Utils.getDefaultDateFormat().parse(dob);
					} catch (ParseException e) {
						GaldaFen.showError("Invalid Date of Birth entered");
					}
                }
                if (dateOfBirth != null) {
                	if (dateOfBirth.after(new Date())){
                		GaldaFen.showValidationError("Date of Birth cannot be in the future");
                	}
                	if (dateOfBirth.before(new GregorianCalendar(1900, 0, 1).getTime())){
                		GaldaFen.showValidationError(Strings.getString("DateOfBirthTooEarly"));
                	}
                	// The date is checked against the member's ID number, if one is already set.
                	String idNumber = member.getIdNumber();
                	if (idNumber != null && idNumber.length() > 0){
                		try {
	                		IdNumber id = IdNumber.fromString(idNumber);
	                		if (!id.isValidDateOfBirth(dateOfBirth)){
	                			GaldaFen.showValidationError(Strings.getString("DateOfBirthInconsistent"));
	                		}
                		} catch (ValidationException e) {
                			GaldaFen.showValidationError(e.getMessage());
						}
                	}
                }                	
                member.setDateOfBirth(dateOfBirth);
                break;
            // Empty input clears the gender; otherwise only the first character is kept.
            case 6:           
                if (value.toString().length() == 0) {
                    member.setGender('\0');
                    break;
                }
                member.setGender(value.toString().charAt(0));
                break;
        }
    }

    /**
     * Blank input clears the ID. A valid ID fills the date of birth and gender only when they are
     * empty; an invalid one shows the error and leaves the member unchanged. The row is redrawn so
     * the derived values appear.
     */
    private void setIdNumber(Object value, int row, Patient member) {
        String idNumber = value.toString().trim();
        if (idNumber.length() > 0) {
            try {
                IdNumber id = IdNumber.fromString(idNumber);
                if (member.getDateOfBirth() == null) {
                    member.setDateOfBirth(id.getDateOfBirth());
                }
                if (member.getGender() == '\0') {
                    member.setGender(id.getGender());
                }
            } catch (ValidationException e) {
                GaldaFen.showValidationError(e.getLocalizedMessage());
                return;
            }
        }
        member.setIdNumber(idNumber);
        fireTableRowsUpdated(row, row);
    }

    /**
     * Blank text on a committed row removes that member. Any text on the entry row commits it,
     * copies the patient's surname when its own is empty, and opens a fresh entry row. The typed
     * value itself is never stored.
     */
    private void setPatientNumber(Object value, Patient member) {
        if (value.toString().trim().length() == 0) {
            if (member != newMember) {
                members.remove(member);
                fireTableDataChanged();
            }
        } else if (member == newMember) {
            this.members.add(member);
            if (patient != null && member.getSurname().length() == 0) {
                member.setSurname(patient.getSurname());
            }
            this.newMember = new Patient();
            fireTableDataChanged();
        }
    }

    public Patient getPatient() {
        return patient;
    }

    /**
     * Wraps the member array in an ArrayList, because a list from Arrays.asList cannot grow or
     * shrink, and starts a fresh entry row.
     */
    public void setAccount(Account account) {
        this.members = new ArrayList<Patient>(Arrays.asList(account.getMembers()));
        newMember = new Patient();
        fireTableDataChanged();
    }

    /**
     * A member numbered 0 or more is committed, unless the list already holds it by equals, and
     * the entry row is reset. A negative number leaves the member in the entry row, uncommitted.
     */
    public void addMember(Patient member) {
        this.newMember = member;
        if (member.getNumber() >= 0) {
            if (!this.members.contains(member)) {
                this.members.add(member);
            }
            newMember = new Patient();
        }
        fireTableDataChanged();
    }

    /**
     * Returns only committed members, without the entry row.
     */
    public Patient[] getMembers() {
        Patient[] patients = new Patient[members.size()];
        members.toArray(patients);
        return patients;
    }

    /**
     * Stops at the first member missing surname, full names, title, date of birth or gender,
     * checked in that order, names the field and focuses its cell; columns 2 to 6 match
     * getValueAt.
     */
    public boolean validateMembers() {
        for (int i = 0; i < members.size(); i++) {
            Patient member = members.get(i);
            if (member.getSurname().trim().length() == 0) {
                GaldaFen.showValidationError(Strings.formatString("RequiredField", Strings.getString("Surname")));
                setTableFocus(i, 2);
                return false;
            }
            if (member.getFullNames().trim().length() == 0) {
                GaldaFen.showValidationError(Strings.formatString("RequiredField", Strings.getString("FullNames")));
                setTableFocus(i, 3);
                return false;
            }
            if (member.getTitle().trim().length() == 0) {
                GaldaFen.showValidationError(Strings.formatString("RequiredField", Strings.getString("Title")));
                setTableFocus(i, 4);
                return false;
            }
            if (member.getDateOfBirth() == null) {
                GaldaFen.showValidationError(Strings.formatString("RequiredField", Strings.getString("DateOfBirth")));
                setTableFocus(i, 5);
                return false;
            }
            if (member.getGender() == '\0') {
                GaldaFen.showValidationError(Strings.formatString("RequiredField", Strings.getString("Gender")));
                setTableFocus(i, 6);
                return false;
            }
        }
        return true;
    }

    /**
     * Focus is queued on the event thread, so it is applied after the current event has been
     * handled.
     */
    private void setTableFocus(int row, int col) {
        SwingUtilities.invokeLater(new TableFocusSetter(table, row, col));
    }

}
