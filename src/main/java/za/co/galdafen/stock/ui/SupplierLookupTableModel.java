/*
 * Table model behind the supplier name lookup popup: a single column of supplier names, reloaded
 * from Supplier.getSuppliersByName whenever the filter text changes. Rows are kept sorted by name
 * so that indexOf can binary-search them for an exact name.
 */
package za.co.galdafen.stock.ui;

import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.stock.Supplier;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Use for looking up suppliers by name from a dropdown list.
 */
final class SupplierLookupTableModel extends AbstractLookupTableModel {
	/**
	 * Null until the first successful load; getRowCount and indexOf treat null as no rows.
	 */
	private Supplier[] suppliers = null;
	private String filter;

	public SupplierLookupTableModel() {
	}

	public int getRowCount() {
		if (suppliers == null)
			return 0;
		else
			return suppliers.length;
	}

	public int getColumnCount() {
		return 1;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (suppliers != null) {
			switch (columnIndex) {
			case 0:
				return suppliers[rowIndex].getSupplierName();
			}
		}
		return null;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String f) {
		// Setting the same non-null filter twice skips the reload, e.g. "AB" then "AB"; a null on
		// either side always reloads.
		if (this.filter != null && f != null && this.filter.equals(f))
			return;
		this.filter = f;
		try {
			suppliers = Supplier.getSuppliersByName(f);
			// indexOf's binary search depends on this ascending name order.
			Arrays.sort(suppliers, new Comparator<Supplier>() {
				public int compare(Supplier a, Supplier b) {
					return a.getSupplierName().compareTo(b.getSupplierName());
				}
			});
		} catch (CacheException e) {
			// On a cache failure the error is logged, the previous rows stay and no change event
			// fires.
			GaldaFen.getLogger(this).severe(e.getLocalizedMessage());
			LogUtils.logException(e);
			return;
		}
		fireTableDataChanged();
	}

	@Override
	public int find(String text) {
		return 0;
	}

	@Override
	public Object getKey(int row) {
		if (row < 0)
			return null;
		return suppliers[row].getSupplierName();
	}

	@Override
	public int indexOf(String key) {
		if (suppliers == null)
			return -1;
		int index = Utils.binarySearch(suppliers, key,
				new AttributeComparator<Supplier, String>() {
					@Override
					public int compare(Supplier a, String b) {
						return a.getSupplierName().compareTo(b);
					}
				});
		// Any negative search result becomes -1, so callers see only a row index or -1.
		return (index >= 0 ? index : -1);
	}
}
