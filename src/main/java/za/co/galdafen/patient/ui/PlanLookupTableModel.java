/*
 * Table model for the plan lookup: one column of plan names for the current scheme. The plans are
 * held sorted by name so that find and indexOf can use a binary search. They load when the scheme
 * is set, and again on demand when rows are counted with a scheme present but nothing loaded.
 */
package za.co.galdafen.patient.ui;

import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

public class PlanLookupTableModel extends AbstractLookupTableModel {

	private Scheme  scheme;
	private Plan[]  plans;

	/**
	 * A null scheme gives an empty table; otherwise a missing plan array is loaded first.
	 */
	public int getRowCount() {
		if (scheme == null)
			return 0;
		if (plans == null) {
			loadPlans();
		}
		return plans.length;
	}

	public int getColumnCount() {
		return 1;
	}
		
	public Object getValueAt(int rowIndex, int columnIndex) {
		return plans == null ? null : plans[rowIndex].getName();
	}

	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.ui.AbstractLookupTableModel#find(java.lang.String)
	 */
	public int find(final String text) {
		if (plans == null)
			return -1;
		int idx = Utils.binarySearch(plans, text, new AttributeComparator<Plan, String>() {				
			public int compare(Plan oTarget, String oKey) {
				return oTarget.getName().compareTo(oKey);
			}
		});
		if (idx < 0) {
			idx = Math.abs(idx) - 1;
			if (idx < plans.length) {
				final String n = plans[idx].getName();
				if (!n.startsWith(text)) {
					return -1;
				}
			}
		}
		if (idx >= plans.length)
			return -1;
		return idx;
	}

	/**
	 * The key is the plan code; a negative row gives null.
	 */
	public Object getKey(int row) {
		return row < 0 ? null : plans[row].getCode();
	}
	
	public Plan getPlan(int row) {
		return plans[row];
	}

	public Scheme getScheme() {
		return scheme;
	}

	/**
	 * An equal scheme changes nothing. Otherwise the plans are dropped and reloaded, and a null
	 * scheme leaves zero rows.
	 */
	public void setScheme(Scheme scheme) {
		if (this.scheme != null && this.scheme.equals(scheme))
			return;
		
		this.scheme = scheme;
		plans = null;
		
		if (scheme != null) {
			loadPlans();
		}
		fireTableDataChanged();
	}

	/**
	 * Exact match only, unlike find, which accepts a prefix.
	 */
	public int indexOf(String s) {
		if (plans == null)
			return -1;
		final String value = s;
		int idx = Utils.binarySearch(plans, value, new AttributeComparator<Plan, String>() {				
			public int compare(Plan oTarget, String oKey) {
				return oTarget.getName().compareTo(oKey);
			}
		});
		if (idx >= 0)
			return idx;
		return -1;
	}

	/**
	 * Sorting by name is what both binary searches rely on.
	 */
	private void loadPlans() {
		plans = scheme.getPlans();		
		Arrays.sort(plans, new Comparator<Plan>() {
			public int compare(Plan o1, Plan o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});		
	}
}
