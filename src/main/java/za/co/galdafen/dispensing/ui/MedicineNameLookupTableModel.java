/*
 * Feeds a one-column Swing lookup table with medicine names. setFilter loads the names that match
 * the filter into the data array and refreshes the table. Row count, cell values, keys and indexOf
 * all read that array, which stays null and shows no rows until setFilter is first called.
 */
package za.co.galdafen.dispensing.ui;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.ui.AbstractLookupTableModel;

class MedicineNameLookupTableModel extends AbstractLookupTableModel {

	private String[]	data	= null;
    private String         filter;

    public MedicineNameLookupTableModel() {

    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public int getRowCount() {
        if (this.data == null)
            return 0;
        return this.data.length;
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if ((this.data == null) || (rowIndex < 0) || (rowIndex >= this.data.length))
            return null;
        // Column 1 asks for the Medicine itself: it returns the first medicine with the row's
        // name, or null when none matches. If the lookup fails, the error is shown and the plain
        // name is returned instead.
        if (columnIndex == 1) {
            try {
                Medicine[] medicines = Medicine.getMedicinesByName(data[rowIndex]);
                if (medicines != null && medicines.length > 0)
                    return medicines[0];
                return null;
            } catch (IOException e) {
                Application.showException(e);
            }
        }
        return data[rowIndex];
    }

    public String getFilter() {
        return this.filter;
    }

    public void setFilter(String newfilter) {
        // An identical non-null filter skips the reload; a null filter, old or new, always
        // reloads.
        if ((this.filter != null) && (newfilter != null) && this.filter.equals(newfilter))
            return;
        this.filter = newfilter;
        data = Medicine.getMedicineNames(filter);
        fireTableDataChanged();
    }

	@Override
    public int find(String aName) {
		return 0;
    }

	@Override
    public Object getKey(int rowIndex) {
		if (rowIndex < 0)
			return null;
	    return data[rowIndex];
    }

	@Override
    public int indexOf(String key) {
		if (data == null || key == null)
			return -1;
		
		// The binary search is only correct if data is sorted in this same case-insensitive order.
		// A miss gives a negative insertion point, which becomes -1 below.
		int index =  Arrays.binarySearch(data, key, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
            }
		});
		
		return index >= 0 ? index : -1;
    }

	public String getMedicineName(int rowIndex) {
		if (rowIndex < 0)
			return null;
	    return data[rowIndex];
    }

	public String getManufacturer(int rowIndex) {
	    return null;
    }
}
