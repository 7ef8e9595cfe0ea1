/*
 * Presents the members of an account as an eight-column Swing table showing line number, name,
 * title, date of birth, gender, medical aid option, membership number and dependant number. The
 * constructor calls setAccount, so the rows are filled from the start. setAccount swaps in the
 * account's member array and notifies the table. getPatient and getIndexOf convert between a row
 * position and a patient.
 */
package za.co.galdafen.account.ui;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.Strings;

public final class ChooseAccMembersTableModel extends AbstractTableModel {
    /**
     * Fixed-size list backed by the account's member array. setAccount replaces it as a whole and
     * never edits it in place.
     */
    private List<Patient> members;
    /**
     * Header labels by column index, kept in step with colTypes. The first label is a literal and
     * the rest come from Strings.getString.
     */
    private static final String[] colNames = {
        "LN",
        Strings.getString("Name"),
        Strings.getString("Title"),
        Strings.getString("DOB"),
        Strings.getString("MF"),
        Strings.getString("MedAid"),
        Strings.getString("Num"),
        Strings.getString("DepNo")
    };

    /**
     * Column classes by index, matching colNames. JTable uses these to pick renderers, so the line
     * number is treated as an Integer and the date of birth as a Date.
     */
    private static Class<?>[] colTypes = {
        Integer.class,
        String.class,
        String.class,
        Date.class,
        String.class,
        String.class,
        String.class,
        String.class
    };

    public ChooseAccMembersTableModel(Account account) {
        setAccount(account);
    }

    @Override
    public int getRowCount() {
        return members.size();
    }

    @Override
    public int getColumnCount() {
        return colNames.length;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // A null member in the list falls through the switch, so every column of that row shows
        // null.
        Patient patient = members.get(row);

        if (patient != null) {
            switch (column) {
                case 0:
                    // Returns the zero-based row index, boxed to match the Integer column type, so
                    // the first member shows 0.
                    return row; // Line number
                case 1:
                    // Joins the full names and surname with a space and then trims, so blank full
                    // names give just the surname without a leading space.
                    return (patient.getFullNames() + " " + patient.getSurname()).trim();
                case 2:
                    return patient.getTitle();
                case 3:
                    return patient.getDateOfBirth();
                case 4:
                    // A gender char of 0 counts as unset and shows as empty. Any other char shows
                    // as itself, for example 'F' becomes "F".
                    return patient.getGender() == 0 ?
                                    "" :
                                    Character.toString(patient.getGender());
                case 5:
                    // Checks each link from membership to option; a missing membership or option
                    // gives null instead of throwing.
                    return patient.getMedicalAidMembership() == null ? null :
                                    patient.getMedicalAidMembership().getOption() == null ? null :
                                    patient.getMedicalAidMembership().getOption().getFullDisplayName();
                case 6:
                    return patient.getMedicalAidMembership() == null ? null : patient.getMedicalAidMembership().getNumber();
                case 7:
                    // The dependant number is asked of the membership for this patient, so it
                    // depends on both.
                    return patient.getMedicalAidMembership() == null ? null : patient.getMedicalAidMembership().getDependantNumber(patient);
            }
        }

        return null;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return colTypes[column];
    }

    @Override
    public String getColumnName(int column) {
        return colNames[column];
    }

    /**
     * Obtain the ith patient.
     * @param index
     * @return the patient. If index < 0 or members is null, null is returned.
     */
    protected Patient getPatient(int index) {
        if (members != null && index >= 0) {
            return members.get(index);
        } else {
            return null;
        }
    }

    /**
     * Returns position in the list of members of the specified patient.
     * @param Patient patient The patient to search for in the members list.
     * @return int The position in the list.
     */
    public int getIndexOf(Patient patient) {
        int index = -1;

        if (patient != null) {
            // Linear search by equals that stops at the first match, because the loop runs only
            // while index is still negative. A null or absent patient returns -1.
            for (int nCount = 0; nCount < members.size() && index < 0; ++nCount) {
                if (patient.equals(members.get(nCount))) {
                    index = nCount;
                }
            }
        }

        return index;
    }

    public void setAccount(Account account) {
        // Firing the data-changed event makes the JTable re-read the row count and every cell.
        members = Arrays.asList(account.getMembers());
        fireTableDataChanged();
    }
}
