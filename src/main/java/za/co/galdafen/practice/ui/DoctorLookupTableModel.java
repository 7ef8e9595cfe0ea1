/*
 * Table model listing the practice's doctors by name and MP number, sorted by name without regard
 * to case. That sort order is what makes the name binary searches in find and indexOf valid. At
 * design time doctors stays null: row count, getValueAt, indexOf and getIndexOf then return empty
 * results, while find, getKey and getDoctor have no null check.
 */
package za.co.galdafen.practice.ui;

import java.beans.Beans;
import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

public class DoctorLookupTableModel extends AbstractLookupTableModel {

    /**
     * Null only when the constructor ran at design time; otherwise it holds the sorted practice
     * doctors.
     */
    Doctor[] doctors = null;

    public DoctorLookupTableModel() {
        if (!Beans.isDesignTime()) {
            doctors = Practice.getInstance().getDoctors();
            // Sorts the array returned by getDoctors in place, ignoring case, so that it matches
            // the comparators used by both binary searches.
            Arrays.sort(doctors, new Comparator<Doctor>() {
                public int compare(Doctor o1, Doctor o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
        }
    }

    @Override
    public int getRowCount() {
        if (doctors == null) {
            return 0;
        } else {
            return doctors.length;
        }
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (doctors == null) {
            return null;
        }
        final Doctor doctor = doctors[rowIndex];
        switch (columnIndex) {
            case 0:
                return doctor.getName();
            case 1:
                return doctor.getMpNumber();
            default:
                return null;
        }
    }

    @Override
    public int find(String name) {
        int index = Utils.binarySearch(doctors, name, new AttributeComparator<Doctor, String>() {
            public int compare(Doctor doctor, String value) {
                return doctor.getName().compareToIgnoreCase(value);
            }
        });
        // A negative search result becomes Math.abs(index) - 1, so -3 becomes 2. A name that is
        // not present therefore selects a nearby row instead of failing.
        if (index < 0) {
            index = Math.abs(index) - 1;
        }
        // A converted index equal to the array length lies past the last doctor, so no row is
        // selected.
        if (index >= doctors.length) {
            return -1;
        }
        return index;
    }

    @Override
    public Object getKey(int selectedRow) {
        if (selectedRow < 0) {
            return null;
        }
        // The key is the doctor's id, even though indexOf looks rows up by name.
        return doctors[selectedRow].getId();
    }

    public Doctor getDoctor(int selectedRow) {
        return selectedRow < 0 ? null : doctors[selectedRow];
    }

    @Override
    public int indexOf(String key) {
        if (doctors == null) {
            return -1;
        }
        // Searches by name like find, but returns -1 unless the name matches exactly, ignoring
        // case.
        final int ind = Utils.binarySearch(doctors, key, new AttributeComparator<Doctor, String>() {
            public int compare(Doctor doctor, String value) {
                return doctor.getName().compareToIgnoreCase(value);
            }
        });
        return ind >= 0 ? ind : -1;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "Name";
            case 1:
                return "MP Number";
            default:
                return super.getColumnName(column);
        }
    }

    /**
     * Linear scan using equals, so it works no matter which field decides doctor identity; it
     * returns the first match.
     */
    public int getIndexOf(Doctor doctor) {
        if (doctors != null) {
            for (int i = 0; i < doctors.length; i++) {
                if (doctors[i].equals(doctor)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
