/*
 * Backs the scheme lookup with one column of scheme names taken from Scheme.getSchemes for the
 * current filter. setFilter is the only method that changes the rows, and it notifies table
 * listeners afterwards. getKey and getScheme map a row back to its code or its Scheme, and indexOf
 * searches the rows by name.
 */
package za.co.galdafen.medicalaids.ui;

import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

public class SchemeLookupTableModel extends AbstractLookupTableModel {

	/**
	 * Null until the first setFilter call, and while null the row count is 0.
	 */
	Scheme[] schemes = null;
    private String filter;


	@Override
	public int getRowCount() {
		if (schemes == null) {
			return 0;
		}
		return schemes.length;
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public Object getValueAt(int iRow, int iCol) {
        if (schemes != null) {
            if (iRow < schemes.length) {
            	return schemes[iRow].getName();
            }
        }
        return null;
	}

    public String getFilter() {
        return this.filter;
    }

	public void setFilter(String filter) {
        // Repeating the same non-null filter skips the reload, while a null filter always reloads,
        // even right after another null.
        if (this.filter != null && filter != null 
        		&& this.filter.equals(filter)) {
            // nothing to do
		    return;   
        }
        this.filter = filter;
        this.schemes = Scheme.getSchemes(filter);
        fireTableDataChanged();
    }

	@Override
	public int find(String value) {
		// not available
		return 0;
	}

	@Override
	public Object getKey(int index) {
		// A negative index, such as one meaning no selection, gives null.
		if (index < 0) {
			return null;
		}
		return schemes[index].getCode();
	}

	public Scheme getScheme(int index) {
		return schemes[index];
	}

	@Override
	public int indexOf(String value) {
		if (schemes == null) {
			return -1;
		}
		// The binary search can only find a match when the rows are in ascending name order,
		// ignoring case, as this comparator compares them.
		int ix = Utils.binarySearch(schemes, value, new AttributeComparator<Scheme, String>() {
			public int compare(Scheme a, String b) {
				return a.getName().compareToIgnoreCase(b);
			}
		});

		// Any negative search result is reported as -1.
		return ix >= 0 ? ix : -1;
	}
}
