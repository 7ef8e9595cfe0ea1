/*
 * Shows an array of patients as a read-only table with five columns: account number, name, date of
 * birth, an address and the medical aid option. Row i always reads patients[i], so getValueAt,
 * getKey and getPatient use the same index. A null array shows as an empty table. The array is
 * held by reference, so after it changes elsewhere, refresh must be called for views to read it
 * again.
 */
package za.co.galdafen.patient.ui;

import za.co.galdafen.common.Address;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.ValidatingTableModel;
import za.co.galdafen.utils.Utils;

public final class PatientTableModel extends ValidatingTableModel {
    Patient[] patients = null;

	/**
	 * The order of these headers fixes the case numbers in getValueAt. The first and last headers
	 * are not looked up through Strings.
	 */
	private static final String[] colNames = {
		"Account No",
	    Strings.getString("Name"),
	    Strings.getString("DOB"),
	    Strings.getString("Address"),
	    "Medical Aid",
	};
    
    public PatientTableModel(Patient[] patients) {
    	super();

    	this.patients = patients;
	}
	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		if (patients == null) {
			return 0;
		}
		return patients.length;
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return colNames.length;
	}

	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (patients == null) {
			return null;
		}
		Address address;
		final Patient patient = patients[rowIndex];
		
		switch (columnIndex) {
		case 0:
			// A patient without an account gives a null cell rather than a number.
			return patient.getAccount() == null ? null : new Long(patient.getAccount().getNumber());
		case 1:
			return patient.getDisplayName();
		case 2:
			return Utils.dateToString(patient.getDateOfBirth());
		// Takes the first address that is not empty: residential, then postal, then the account's.
		// An address counts as empty when its toString is "", so a blank residential address falls
		// through to the postal one.
		case 3:
			address = null;
			if (patient.getContactDetails() != null) {
				address = patient.getContactDetails().getResidentialAddress();
				if (address == null || address.toString().length() == 0) {
					address = patient.getContactDetails().getPostalAddress();
				}
			}
			if ((address == null || address.toString().length() == 0) && patient.getAccount() != null) {
				address = patient.getAccount().getAddress();
			}
			return address;
		case 4:
			// An empty string is returned when there is no membership or option, so the cell never
			// holds null.
			if (null != patient.getMedicalAidMembership() && null != patient.getMedicalAidMembership().getOption())
				return patient.getMedicalAidMembership().getOption().getFullDisplayName();
			else
				return "";
		default:
			return null;
		}
	}

	/**
	 * A negative index such as -1 gives null instead of an array error. Otherwise the patient's
	 * number is the row key.
	 */
	public Object getKey(int index) {
		if (index < 0) {
			return null;
		}
		return patients[index].getNumber();
	}

	public Patient getPatient(int index) {
		return patients[index];
	}

	public void refresh() {
		fireTableDataChanged();
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int columnIndex) {
		return colNames[columnIndex];
	}

	/**
	 * @see za.co.galdafen.ui.ValidatingTableModel#setCellValue(Object, int, int)
	 */
	public boolean setCellValue(Object value, int rowIndex, int columnIndex) {
		//this model is not editable
		return false;
	}
}
