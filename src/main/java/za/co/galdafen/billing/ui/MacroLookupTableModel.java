/*
 * Single-column lookup model of macro names, reloaded from Macro.getMacrosByName whenever
 * setFilter receives a new filter. indexOf finds a typed name in the loaded array with a
 * case-insensitive binary search.
 */
package za.co.galdafen.billing.ui;

import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.billing.Macro;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.ui.GaldaFen;

public class MacroLookupTableModel extends AbstractLookupTableModel {
	private Macro[] macros;
	private String filter;

	public MacroLookupTableModel() {
		macros = null;
	}

	@Override
	public int getRowCount() {
		if (macros == null)
			return 0;
		return macros.length;
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if ((macros == null) || (rowIndex >= macros.length))
			return null;
		return macros[rowIndex].getName();
	}

	@Override
	public int find(String text) {
		return 0;
	}

	@Override
	public Object getKey(int rowIndex) {
		if (rowIndex < 0)
			return null;
		return macros[rowIndex].getName();
	}

	public Macro getMacro(int rowIndex) {
		return macros[rowIndex];
	}
	
	@Override
	public int indexOf(String text) {
		int index;

		if (macros == null)
			return -1;
		
		// Arrays.binarySearch gives a defined result only if macros is sorted by this same
		// case-insensitive name order; with names ALPHA, BETA, GAMMA, searching "beta" returns 1.
		index = Arrays.binarySearch(macros, text, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				// the search key is a plain name, the array elements are macros
				String name1 = o1 instanceof Macro ? ((Macro)o1).getName() : String.valueOf(o1);
				String name2 = o2 instanceof Macro ? ((Macro)o2).getName() : String.valueOf(o2);
				return name1.compareToIgnoreCase(name2);
			}});
		
		// A miss returns a negative insertion point, which is collapsed to -1 here.
		if (index >= 0)
			return index;
		
		return -1;
	}

	public String getFilter() {
		return filter;
	}
	
	public void setFilter(String filter) {
		// Repeating the current non-null filter does nothing; a null filter always triggers a
		// reload.
		if ((this.filter != null) && 
				(filter != null) && (this.filter.equals(filter)))
			return;
		this.filter = filter;
		try {
			this.macros = Macro.getMacrosByName(filter);
		} catch (CacheException e) {
			GaldaFen.showException(e);
		}
		// Fires even when loading failed, in which case the previous macros array is redrawn.
		this.fireTableDataChanged();
	}
}
