/*
 * Shows a popup table of patients who share a surname beneath a text component and lets the user
 * pick one. PatientLookupModel loads the rows for a surname through
 * Patient.getPatientsWithSurname, wraps each patient in a PatientItem and sorts them by initials,
 * full names and date of birth. Each PatientItem fetches its account and medical aid details only
 * when its cells are first shown. The constructor wires the table to a TableLookupAdaptor and a
 * LookupController, and the adaptor holds the selection as a PatientItem. setSelectedPatient loads
 * the patient's surname before selecting, and setRelativeComponent ties the popup's offset and
 * width to another component's size.
 */
package za.co.galdafen.patient.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.lookup.LookupAdaptor;
import za.co.galdafen.oaf.lookup.LookupController;
import za.co.galdafen.oaf.lookup.LookupTable;
import za.co.galdafen.oaf.lookup.LookupTableModel;
import za.co.galdafen.oaf.lookup.TableLookupAdaptor;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.Utils;

public class PatientLookup {

    /**
     * Column headers. Their order must match the COLUMN_ constants in PatientLookupModel, and
     * getColumnCount takes the number of columns from this array's length.
     */
    public static final String[] colNames = new String[] { "Initials",
            "Full Names", "Title", "DOB", "Acc No", "Acc Name", "Med. Aid", "Dep. No"};

    private LookupController controller;

    private PatientLookupModel tableModel;

    private LookupAdaptor adaptor;
    /**
     * Wraps one Patient for display and caches its account and medical aid membership. Equality
     * and hash code depend only on the patient, so a fresh PatientItem built for a patient matches
     * the row already in the model; setSelectedPatient and getIndexOf rely on this.
     */
    private static class PatientItem {

        private Patient patient;
        
        private Account account;
        
        private MedicalAidMembership medicalAidDetails;
        
        private String medAidName;
        private String depNo;

        public PatientItem(Patient patient) {
            this.patient = patient;
        }

        @Override
        public String toString() {
            // The initials serve as the item's text form.
            return patient.getInitials();
        }

        public Patient getPatient() {
            return patient;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((patient == null) ? 0 : patient.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            PatientItem other = (PatientItem) obj;
            if (patient == null) {
                if (other.patient != null) {
                    return false;
                }
            } else if (!patient.equals(other.patient)) {
                return false;
            }
            return true;
        }

        public String getAccNo() {
            // The account number is returned as decimal text, or null when the patient has no
            // account.
            return getAccount() == null ? null : Long.toString(account.getNumber());
        }

        public String getAccName() {
            return getAccount() == null ? null : account.getName() ;
        }

        /**
         * Fetches the account on first use. A null result is not cached, so a patient without an
         * account is asked again on every call.
         */
        private Account getAccount() {
            if (account == null) {
                account = patient.getAccount();
            }
            return account;
        }

        /**
         * medAidName stays null until the membership has been loaded. After that it holds at least
         * an empty string, so the load runs once.
         */
        public String getMedicalAid() {
            if (medAidName == null) {
                getMedicalAidDetails();
            }
            return medAidName;
        }

        public String getDepNo() {
            if (depNo == null) {
                getMedicalAidDetails();
            }
            return depNo;
        }

        private MedicalAidMembership getMedicalAidDetails() {
            if (medicalAidDetails == null) {
                medicalAidDetails = patient.getMedicalAidMembership();
                // Empty strings mark a patient with no membership, which stops getMedicalAid and
                // getDepNo from loading again.
                medAidName = medicalAidDetails == null ? "" : medicalAidDetails.getOption().getFullDisplayName();
                depNo = medicalAidDetails == null ? "" :  medicalAidDetails.getDependantNumber(patient);
            }
            return medicalAidDetails;
        }

    }

    /**
     * Table model behind the popup. Rows come from patientItems, the selected item is stored here
     * for the lookup framework, and the columns follow colNames.
     */
    private static final class PatientLookupModel extends
            AbstractTableModel implements LookupTableModel {
        
        // The patients we're currently displaying anything for
        private PatientItem[] patientItems;
        private Object selectedItem;
        private Comparator<PatientItem> comparator;
        
        // the surname that patientItems is currently built for
        private Object surname;

        // Some consts to make it easier to read in switch statements...
        public static final int COLUMN_INITALS = 0;
        public static final int COLUMN_FULLNAME = 1;
        public static final int COLUMN_TITLE = 2;
        public static final int COLUMN_DOB = 3;
        public static final int COLUMN_ACCNO = 4;
        public static final int COLUMN_ACCNAME = 5;
        public static final int COLUMN_MEDICALAID = 6;
        public static final int COLUMN_DEPNO = 7;

        public PatientLookupModel() {
        }
        
        /**
         * Reloads the rows only when the surname changes. The field is set before the load, so
         * after a failed load the same surname is not retried until a different one is set. A null
         * surname is recorded, but the previous rows stay and no change event fires.
         */
        private void setSurname(String surname) {
            if (Utils.equals(this.surname, surname)) {
                return;
            }
            this.surname = surname;
            if (surname == null) {
                return;
            }
            try {
                // A null result leaves the table with zero rows.
                Patient[] patientsWithSurname = Patient.getPatientsWithSurname(surname);
                if (patientsWithSurname != null) {
                    patientItems = new PatientItem[patientsWithSurname.length];
                    for (int i = 0; i < patientsWithSurname.length; i++) {
                        patientItems[i] = new PatientItem(patientsWithSurname[i]);
                    }
                    Arrays.sort(patientItems, getComparator() );
                }
                else {
                    patientItems = null;
                }
                
                // Tells the table that the whole row set was replaced, including when it became
                // empty.
                fireTableDataChanged();
                
            } catch (Exception e) {
                // A failed load is shown to the user rather than thrown.
                Application.showException(e);
            }
            
        }

        /**
         * Built once and reused. Items compare by initials ignoring case, then by full names
         * ignoring case, then by date of birth ascending. For example, initials "AB" and "ab" tie
         * on the first key, so those two are ordered by full names.
         */
        private Comparator<PatientItem> getComparator() {
            if (comparator == null) {
                comparator = new Comparator<PatientItem>() {

                    public int compare(PatientItem o1, PatientItem o2) {
                        // Use the initials of the patient initially
                        int result = o1.getPatient().getInitials().compareToIgnoreCase(o2.getPatient().getInitials());
                        // Followed by the full names
                        if (result == 0) {
                            result = o1.getPatient().getFullNames().compareToIgnoreCase(o2.getPatient().getFullNames());
                        }
                        // Then by DateOfBirth ascending
                        if (result == 0) {
                            result = o1.getPatient().getDateOfBirth().compareTo(o2.getPatient().getDateOfBirth());
                        }
                        return result;
                    }

                };
            }
            return comparator;
        }

        public Object getSelectedItem() {
            return selectedItem;
        }

        public void setSelectedItem(Object anItem) {
            selectedItem = anItem;
        }

        @Override
        public String getColumnName(int column) {
            return colNames[column];
        }

        @Override
        public int getColumnCount() {
            return colNames.length;
        }

        public int getRowCount() {
            // There are no rows until a surname whose lookup returns non-null has been loaded.
            return patientItems == null ? 0 : patientItems.length;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            // A row index past the end, or a column outside 0 to 7, returns null.
            if (patientItems != null && rowIndex < patientItems.length) {
                Patient patient = patientItems[rowIndex].getPatient();
                switch (columnIndex) {
                case COLUMN_INITALS:
                    return patient.getInitials();
                case COLUMN_FULLNAME:
                    return patient.getFullNames();
                case COLUMN_TITLE:
                    return patient.getTitle();
                case COLUMN_DOB:
                    return patient.getDateOfBirth();
                case COLUMN_ACCNO:
                    // The last four columns go through PatientItem, so account and medical aid
                    // details are fetched when a row is first shown, not when the list is loaded.
                    return patientItems[rowIndex].getAccNo();
                case COLUMN_ACCNAME:
                    return patientItems[rowIndex].getAccName();
                case COLUMN_MEDICALAID:
                    return patientItems[rowIndex].getMedicalAid();
                case COLUMN_DEPNO:
                    return patientItems[rowIndex].getDepNo();
                }
            }
            return null;
        }

        /**
         * Matches with PatientItem.equals, so only a PatientItem wrapping an equal patient is
         * found. A bare Patient or any other object gives -1.
         */
        public int getIndexOf(Object anObject) {
            for (int i = 0; patientItems != null && i < patientItems.length; i++) {
                if (patientItems[i].equals(anObject)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case COLUMN_DOB:
                // Reporting Date for the date of birth lets JTable use its date renderer; every
                // other column is shown as text.
                return java.util.Date.class;
            default:
                return String.class;
            
            }
        }

        public Object getItemAt(int index) {
            // A negative or out-of-range index, or an empty model, gives null.
            return index >= 0 && patientItems != null && index < patientItems.length ? 
                    patientItems[index] : null;
        }

        public void setFilter(String filterText) {
        }
    };

    /**
     * The model and table are built first because the adaptor needs the table and the controller
     * needs the adaptor. width and height set the table's preferred viewport size.
     */
    private PatientLookup(JTextComponent component, boolean isActive,
            int offset, int width, int height) {
        // The model is kept in tableModel so the surname and selection methods can reach it.
        LookupTable table = new LookupTable(tableModel = new PatientLookupModel());
        table.setPreferredScrollableViewportSize(new Dimension(width, height));
        setColumnWidths(table);
        adaptor = new TableLookupAdaptor(table, component);
        controller = new LookupController(component, adaptor, isActive);
        controller.setPopupOffset(offset);
    }

    /**
     * Preferred widths are in pixels, and the eight of them add up to 583. The title column can
     * grow no wider than 40.
     */
    private void setColumnWidths(LookupTable table) {
        TableColumnModel colModel = table.getColumnModel();
        TableColumn col = null;
        col = colModel.getColumn(PatientLookupModel.COLUMN_INITALS);
        col.setPreferredWidth(38);
        col.setMaxWidth(35);
        
        col = colModel.getColumn(PatientLookupModel.COLUMN_FULLNAME);
        col.setPreferredWidth(120);
        
        col = colModel.getColumn(PatientLookupModel.COLUMN_TITLE);
        col.setPreferredWidth(40);
        col.setMaxWidth(40);
        
        col = colModel.getColumn(PatientLookupModel.COLUMN_DOB);
        col.setPreferredWidth(70);
        
        col = colModel.getColumn(PatientLookupModel.COLUMN_ACCNO);
        col.setPreferredWidth(65);
        
        col = colModel.getColumn(PatientLookupModel.COLUMN_ACCNAME);
        col.setPreferredWidth(100);
        
        col = colModel.getColumn(PatientLookupModel.COLUMN_MEDICALAID);
        col.setPreferredWidth(120);
        
        col = colModel.getColumn(PatientLookupModel.COLUMN_DEPNO);
        col.setPreferredWidth(30);
    }
    
    /**
     * Creates a PatientLookup linked to the given text component.
     * @param component JTextComponent to "link" the lookup to
     * @param offset offset to adjust the popup
     * @return PatientLookup reference
     */
    public static PatientLookup createLookup(JTextComponent component, 
            int offset) {
        // Creates an active lookup with a 632 by 200 pixel viewport. Passing null to
        // setSelectedPatient starts it with no selection.
        PatientLookup lookup = new PatientLookup(component, true, offset, 632, 200);
        lookup.setSelectedPatient(null);
        return lookup;
    }
    
    public Patient getSelectedPatient() {
        // The adaptor holds PatientItem objects, so the selection is unwrapped back to its
        // Patient. No selection gives null.
        PatientItem patientItem = (PatientItem) adaptor.getSelectedItem();
        return patientItem == null ? null :  patientItem.getPatient();
    }

    public void setSelectedPatient(Patient patient) {
        // The surname is loaded before selecting, so the matching row already exists when the new
        // PatientItem, equal to that row by patient, is set as the selection.
        tableModel.setSurname(patient == null ? null : patient.getSurname());
        adaptor.setSelectedItem(patient == null ? null : new PatientItem(patient));
    }

    /**
     * Loads the rows for a surname without changing the selection.
     */
    public void setSurname(String surname) {
        tableModel.setSurname(surname);
    }

    /**
     * Repositions and resizes the popup whenever the given component is resized.
     * @param component the component the popup is sized relative to
     */
    public void setRelativeComponent(final JComponent component) {
        // A null component adds no listener.
        if (component != null) {
            component.addComponentListener(new ComponentAdapter() {
    
                @Override
                public void componentResized(ComponentEvent e) {
                    // Kill any current Popup
                    controller.killPopup();
                    
                    Point lp = adaptor.getTextComponent().getLocation();
                    Insets insets = component.getInsets();
                    Point absLocation = component.getLocation();
                    // The offset is the distance from the text component's left edge to the inner
                    // left edge of the component. With the component at x 10, a left inset of 5
                    // and the text component at x 100, the offset is -85.
                    int offset = absLocation.x + insets.left - lp.x;
                    controller.setPopupOffset(offset);
                    
                    Dimension size = component.getSize();
                    // The width is the component's width less its x position, both side insets and
                    // 2 more. A component 800 wide at x 10 with insets of 5 on each side gives
                    // 778.
                    size.width = size.width - (absLocation.x + insets.left + insets.right + 2);
                    JTable patientsTable = (JTable) adaptor.getContentComponent();
                    // The current preferred height is kept, so only the width follows the
                    // component.
                    size.height = patientsTable.getPreferredScrollableViewportSize().height;
                    patientsTable.setPreferredScrollableViewportSize(size);
                }
            });
        }
    }
}
