/*
 * Backs the patient chooser table with the patients matching a surname filter, sorted by full
 * names, then initials, then number, across seven columns. setSurname refreshes only when the
 * surname changes, and refresh reloads from the practice and notifies listeners. find and indexOf
 * locate a row by initials, and getKey maps a row to its patient number.
 */
package za.co.galdafen.patient.ui;

import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.common.Address;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

final class ChoosePatientTableModel extends AbstractLookupTableModel { 
	/**
	 * Rows in display order. This is null before the first refresh, and an empty array after a
	 * refresh with no surname or no result.
	 */
	Patient[] patients = null;
	private String surname;

	/**
	 * Compares a patient's initials with a search string, ignoring case; indexOf uses it.
	 */
	private static final AttributeComparator<Patient, String> initalsComparator =
		new AttributeComparator<Patient, String>() {
			public int compare(Patient patient, String value) {
				return patient.getInitials().compareToIgnoreCase(value);
			}
		};


	public ChoosePatientTableModel() {
	}
	
	public int getRowCount() {
		if (patients == null) {
			return 0;
		} else {
			return patients.length;
		}
	}

	 
	public int getColumnCount() {
		return colNames.length;
	}

	 
	public Object getValueAt(int row, int col) {
		if (patients == null) {
			return null;
		}
		
		Patient patient = patients[row];
		Object result = null;
		switch (col) {
		case 0:result = patient.getInitials(); break;
		case 1:result = patient.getFullNames(); break;
		case 2:result = patient.getTitle(); break;
		case 3:result = Utils.dateToString(patient.getDateOfBirth()); break;
		case 4:result = patient.getAccount() == null
					? null : patient.getAccount().getNumber();
				break;
		case 5:
			result = patient.getAccount() == null
					? null : patient.getAccount().getFilingReference();
				break;
		case 6:
			// The address falls back step by step. It uses the residential address, then the
			// postal address when the residential one is missing or prints as empty text, then the
			// account address when contact details gave nothing usable.
			Address addr = null;
			if (patient.getContactDetails() != null) {
				addr = patient.getContactDetails().getResidentialAddress();
				if (addr == null || addr.toString().length() == 0) {
					addr = patient.getContactDetails().getPostalAddress();
				}
			}
			if ((addr == null || addr.toString().length() == 0) 
					&& patient.getAccount() != null) {
				addr = patient.getAccount().getAddress();
			}
			result = addr;
		}
		return result;
	}


	/**
	 * Column titles in the order getValueAt fills them.
	 */
	private static final String[] colNames 
		= { Strings.getString("Initials"), 
			Strings.getString("FullNames"), 
			Strings.getString("Title"), 
			Strings.getString("DOB"),
			"Acc", 
			"File Ref",
			Strings.getString("Address")
		};

	 
	/**
	 * Returns the first row whose initials start with param, case-sensitively, or -1. For example,
	 * "AB" matches "ABC", but initials "A" give substring "A" and never match "AB".
	 */
	public int find(String param) {
		if (patients == null) {
			return -1;
		}
		int count = 0;
		if (param == null) {
			return 1;
		}
		for (Patient patient : patients) {
			if (patient.getInitials().substring(0,
					Math.min(patient.getInitials().length(), param.length())).equals(
							param)) {
				return count;
			}
			count++;
		}
		return -1;
	}

	 
	/**
	 * A negative row yields null; otherwise the row's patient number is the key.
	 */
	public Object getKey(int row) {
		if (row < 0) {
			return null;
		}
		return patients[row].getNumber();
	}

	public Patient getPatient(int i) {
		return patients[i];
	}

	 
	/**
	 * Unlike find, this needs the whole initials to match, though case is ignored.
	 */
	public int indexOf(String value) {
		if (patients == null) {
			return -1;
		}
		
		// refresh sorts by full names first, so the initials are searched in row order.
		for (int i = 0; i < patients.length; i++) {
			if (initalsComparator.compare(patients[i], value) == 0) {
				return i;
			}
		}
		return -1;
	}

	public String getSurname() {
		return surname;
	}

	/**
	 * An equal surname skips the reload. Setting null always refreshes and leaves the table empty.
	 */
	public void setSurname(String surname) {
		if (this.surname != null && this.surname.equals(surname)) {
			return;
		}

		this.surname = surname;
		refresh();
	}

	public void refresh() {
		if (surname == null) {
			patients = new Patient[0];
		} else {
			patients = Practice.getInstance().getPatients(surname, "");
			if (patients != null) {
				// Orders by full names ignoring case, then initials ignoring case, and finally
				// patient number, so patients with the same names still get a fixed order.
				Arrays.sort(patients, new Comparator<Patient>() {
					public int compare(Patient pat1, Patient pat2) {
						int ret = pat1.getFullNames() == null 
								? -1 
								: pat1.getFullNames().compareToIgnoreCase(pat2.getFullNames());
						if (ret == 0) {
							ret = pat1.getInitials() == null 
									? -1 
									: pat1.getInitials().compareToIgnoreCase(pat2.getInitials());
						}
						return ret == 0 
								? Utils.compare(
									pat1.getNumber(), 
									pat2.getNumber())
								: ret;
					}
				});
			} else {
				patients = new Patient[0];
			}
		}
		
		// Fires on every refresh, even when the rows are unchanged, so the table always redraws.
		fireTableDataChanged();
	}

	 
	public String getColumnName(int columnIndex) {
		return colNames[columnIndex];
	}
}
