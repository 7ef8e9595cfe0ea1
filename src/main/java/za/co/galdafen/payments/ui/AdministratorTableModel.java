package za.co.galdafen.payments.ui;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * This table model stores the Administrator names matching the filter
 */
final class AdministratorTableModel extends AbstractLookupTableModel {

	private String[] Administrators = null;

	private String filter;
	
	public AdministratorTableModel() {
	}

	/**
	 * Returns the number of records managed by the data source object. A
	 * JTable uses this method to determine how many rows it should display.
	 * This method should be quick, as it is called frequently during
	 * rendering.
	 */
	@Override
	public int getRowCount() {

		if (Administrators == null) {
			return 0;
		}
		return Administrators.length;
	}

	/**
	 * Returns the number of columns in the model. A JTable uses this method to
	 * determine how many columns it should create and display by default.
	 */
	@Override
	public int getColumnCount() {
		return 2;
	}

	/**
	 * Returns the value for the cell at <code>columnIndex</code> and
	 * <code>rowIndex</code>.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The column index is ignored, so both columns show the same name.
		return Administrators[rowIndex];
	}

	/**
	 * Returns the filter
	 */
	public String getFilter() {
		return filter;
	}
	
	/**
	 * Sets the filter
	 * @param filter
	 */
	@SuppressWarnings("unchecked")
	public void setFilter(String filter) {
		// The same non-null filter skips the reload; null always reloads, even when the previous
		// filter was also null.
		if (this.filter != null && filter != null && this.filter.equals(filter)) {
			return;
		} 
		this.filter = filter;
		// If loading throws, Administrators keeps its previous contents, or stays null on the
		// first call, and the sort below then fails on null.
		getAdministrators(filter);
		// Sorting here keeps the array ordered with compareTo, which the binary search in indexOf
		// depends on.
		Arrays.sort(Administrators, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		fireTableDataChanged();
	}
	
	/**
	 * Returns 0
	 */
	@Override
	public int find(String name) {
		return 0;
	}

	@Override
	public Object getKey(int row) {
		// A negative row, as from an empty selection, gives null rather than an array error.
		if (row < 0) {return null;}
		return Administrators[row];
	}

	@SuppressWarnings("unchecked")
	@Override
	public int indexOf(String key) {
		if (Administrators == null) {return -1;}
		int index = Utils.binarySearch(Administrators, key, new AttributeComparator<String, String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo (o2);
			}
		});
		// Any negative search result (an insertion point) is reported as plain -1.
		return (index >= 0) ? index : -1;
	}

	/**
	 * Loads the unique Administrator names matching the given name
	 * @param name - the name to filter on
	 */
	private void getAdministrators(String name) {
		try {
			Object[][] dataSet = CacheManager.executeQuery(Strings.formatString("AdministratorTableModel.getAdministrators", SQLUtils.escapeString(name)));
			Object[][] moreNames = CacheManager.executeQuery(Strings.formatString("AdministratorTableModel.getMoreNames", SQLUtils.escapeString(name)));
			// Merging through a set drops names found by both queries, so each name appears once;
			// order comes only from the later sort.
			Set names = new HashSet();
			for (int i = 0; i < dataSet.length; i++) { names.add(dataSet[i][0].toString()); }
			for (int i = 0; i < moreNames.length; i++) { names.add(moreNames[i][0].toString()); }
			Administrators = new String[names.size()];
			names.toArray(Administrators);
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
	}
	
	
}
