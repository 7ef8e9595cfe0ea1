/*
 * Lookup table model over all referring doctors, loaded by reload and kept sorted by name so that
 * find and indexOf(String) can binary-search by name. Each row shows name, MP number and practice
 * number, and getKey hands back the MP number as the row's key. Before the first reload, or when
 * that first load fails, the array is null and the model reports no rows.
 */
package za.co.galdafen.practice.ui;

import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

public class ReferringDoctorLookupTableModel extends AbstractLookupTableModel {

	private static final int COLUMN_NAME = 0;
	private static final int COLUMN_MPNO = 1;
	private static final int COLUMN_PRNO = 2;

	/**
	 * Must stay sorted by name for the binary searches; reload sorts it after every load.
	 */
	ReferringDoctor[] doctors = null;
	
	@Override
	public int getRowCount() {
		if (doctors == null)
			return 0;
		else
			return doctors.length;
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (doctors != null) {
			ReferringDoctor doc = doctors[row];
			switch (column) {
			case COLUMN_NAME:
				return doc.getName();
			case COLUMN_MPNO:
				return doc.getMpNumber();
			case COLUMN_PRNO:
				return doc.getPracticeNo();
			}
		}
		return null;
	}

	@Override
	public int find(String searchTerm) {
		int index = -1;
		if (doctors != null) {
			// A negative result is treated as minus the insertion point minus one, as in
			// java.util.Arrays.
			index = Utils.binarySearch(doctors, searchTerm, new AttributeComparator<ReferringDoctor, String>() {
				@Override
				public int compare(ReferringDoctor element, String key) {
					return element.getName().compareTo(key);
				}
			});
			if (index < 0) {
				// No exact match: take the first name sorting after the term and keep it only if
				// it starts with the term. E.g. names ADAMS, BROWN, BRUCE and term BR: result -2
				// gives index 1, BROWN, a prefix match; term C gives index 3, past the end, so -1.
				index = Math.abs(index) - 1;
				if (index >= doctors.length || !doctors[index].getName().startsWith(searchTerm))
					index = -1;
			}
			if (index >= doctors.length)
				index = -1;
		}
		return index;
	}

	@Override
	public Object getKey(int index) {
		if (index < 0)
			return null;
		else
			return doctors[index].getMpNumber();
	}

	public ReferringDoctor getReferringDoctor(int index) {
		if(index < 0 || index >= doctors.length) 
			return null;
		return doctors[index];
	}

	@Override
	public int indexOf(final String searchFor) {
		if (doctors == null)
			return -1;
		int index = Utils.binarySearch(doctors, searchFor, new AttributeComparator<ReferringDoctor, String>() {
			@Override
			public int compare(ReferringDoctor element, String key) {
				return element.getName().compareTo(key);
			}
		});
		// Exact name match only; unlike find, a prefix does not count.
		return (index >= 0) ? index : -1;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case COLUMN_NAME:
			return "Name";
		case COLUMN_MPNO:
			return "MP Number";
		case COLUMN_PRNO:
			return "Prac No";
		default:
			return super.getColumnName(column);
		}
	}

	public void reload() {

		try {
			doctors = ReferringDoctor.getAllReferringDoctors();
			Arrays.sort(doctors, new Comparator<ReferringDoctor>() {
				public int compare(ReferringDoctor o1, ReferringDoctor o2) {
					return o1.getName().compareTo(o2.getName());
				}				
			});
		} catch (CacheException e) {
			GaldaFen.showException(e);
		}
		// Fired even when loading failed, so views refresh against whatever array is held.
		fireTableDataChanged();
	}

	public int indexOf(ReferringDoctor r) {
		if (doctors == null || r == null)
			return -1;
		for (int i = 0; i < doctors.length; i++) {
			// Matches by id rather than object identity, so a doctor object from another load
			// still finds its row.
			if (doctors[i].getId() == r.getId())
				return i;
		}
		return -1;
	}
}
