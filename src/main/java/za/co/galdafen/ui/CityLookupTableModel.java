/*
 * Table model of cities as rows holding the name at index 0 and the postcode at index 1, loaded
 * from City.getCities for the current filter; the name also serves as the row key.
 */
package za.co.galdafen.ui;

import za.co.galdafen.common.City;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

public class CityLookupTableModel extends AbstractLookupTableModel {

	private Object[][] cities = null;
	private String filter;
	
	@Override
	public int find(String value) {
		//not used
		return 0;
	}

	@Override
	public int indexOf(String search) {
		//returns the index of the city whose name matches the string, ignoring case, or -1
		if (cities == null) {
			return -1;
		}
		// The binary search needs the rows sorted by name ignoring case; a miss returns -1 rather
		// than an insertion point.
		int pos = Utils.binarySearch(cities, search, new AttributeComparator<Object[], String>() {

			@Override
			public int compare(Object[] element, String search) {
				return element[0].toString().compareToIgnoreCase(search);
			}
			
		});
		return pos >= 0 ? pos : -1;
	}

	@Override
	public Object getKey(int row) {
		if (row < 0) {
			return null;
		}
		return cities[row][0];
	}

	public int getColumnCount() {
		return 2;
	}

	public int getRowCount() {
		if (cities == null) {
			return 0;
		}
		return cities.length;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (cities != null) {
			return cities[rowIndex][columnIndex];
		} else {
			return null;
		}
	}
	
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		// A repeated non-null filter is skipped to avoid reloading; a null filter always reloads.
		if (this.filter != null && filter != null && this.filter.equals(filter)) {
			return;
		}
		this.filter = filter;
		this.cities = City.getCities(filter);
		fireTableDataChanged();
	}

	public String getCityName(int row) {
		Object key = getKey(row);
		return key == null ? null : key.toString();
	}
	
	public String getPostCode(int row) {
		if (row < 0) {
			return null;
		}
		return cities[row][1].toString();
	}
}
