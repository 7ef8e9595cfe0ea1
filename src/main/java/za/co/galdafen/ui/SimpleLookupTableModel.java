package za.co.galdafen.ui;

import java.util.Arrays;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Internal class to provide a table model for simple lookups based on the list cache. This
 * should only be used where there are no client side specific considerations.
 */
public class SimpleLookupTableModel extends AbstractLookupTableModel {

	private Object[][] data;
	private String listName;

	/**
	 * Creates an instance of the SimpleLookupTableModel.
	 * @param listName The name the simple lookup to associate with the model.
	 */
	public static final synchronized SimpleLookupTableModel createInstance(String listName) {
		return new SimpleLookupTableModel(listName);
	}

	private SimpleLookupTableModel(String listName) {
		this.listName = listName;
		try {
			data = GaldaFen.getStringList(listName);
			// Sorting is required because find and indexOf binary search with LookupComparator;
			// the two comparators must order rows alike.
			Arrays.sort(data, new LookupSortComparator());
		} catch (CacheException e) {
			GaldaFen.showException("Failed to load Lookup List", e);
			LogUtils.logException(e);
		}
	}

	public int getRowCount() {
		return data == null ? 0 : data.length;
	}

	public int getColumnCount() {
		return 1;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return data[rowIndex][columnIndex];
	}

	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	public int find(String text) {
		int row = Utils.binarySearch(data, text, new LookupComparator());
		// A negative result encodes the insertion point as -(point)-1, so -4 gives row 3, the
		// first entry not before the text.
		if (row < 0)
			row = Math.abs(row) - 1;
		// Text that sorts after every entry has no following row to offer.
		if (row >= data.length)
			return -1;
		return row;
	}

	public Object getKey(int row) {
		if (row < 0)
			return null;
		// The key is always the last column of a row, whatever its width.
		return data[row][data[row].length - 1];
	}
	
	public int indexOf(String content) {
		int row = Utils.binarySearch(data, content, new LookupComparator());
		return row >= 0 ? row : -1;
	}

	public void reload() {
    	try {
    		data = GaldaFen.getStringList(listName);
    		Arrays.sort(data, new LookupSortComparator());
    		fireTableDataChanged();
    	} catch (RuntimeException ce) {
    		GaldaFen.showException("Failed to load Lookup list", ce);
    		LogUtils.logException(ce);
    	}
    }
}
