/*
 * Serves one column of a plan's option names, sorted by name, for a lookup table. setPlan, or the
 * first getRowCount call, loads and sorts the plan's options. find and indexOf then binary-search
 * that sorted array. getKey and getOption map a row back to the option's code or the option
 * itself.
 */
package za.co.galdafen.patient.ui;

import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

/**
 * Display option's.
 */
public class OptionLookupTableModel extends AbstractLookupTableModel {
	private Plan plan;
	private Option[] options;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRowCount() {
		if(plan == null) {
			return 0;
		}
		if(options == null) {
			loadOptions();
		}

		return options.length;
	}

	private void loadOptions() {
		options = plan.getOptions();
		// Sorting by name is what lets find and indexOf use a binary search on this same array.
		Arrays.sort(options, new Comparator<Option>() {
			@Override
			public int compare(Option o1, Option o2) {
				return o1.getName().compareTo(o2.getName());
			}

		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnCount() {
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return options == null ? null : options[rowIndex].getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int find(String text) {
		if(options == null) {
			return -1;
		}

		int index = Utils.binarySearch(options, text, new AttributeComparator<Option, String>() {

			@Override
			public int compare(Option fKey, String mKey) {
				return fKey.getName().compareTo(mKey);
			}

		});

		// A negative result is treated as minus the insertion point minus one, so -3 gives 2. The
		// option at that point counts as a match only if its name starts with text.
		if(index < 0) {
			index = Math.abs(index) - 1;
			// the index might be out of range
			if(index < options.length && !options[index].getName().startsWith(text)) {
				// nothing matches
				return -1;
			}
		}
		// An insertion point past the end, such as 5 for five options, means text sorts after
		// every name, so nothing is found.
		return index >= options.length ? -1 : index;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int indexOf(String text) {
		if(options == null) {
			return -1;
		}

		int index = Utils.binarySearch(options, text, new AttributeComparator<Option, String>() {

			@Override
			public int compare(Option fKey, String mKey) {
				return fKey.getName().compareTo(mKey);
			}

		});

		return index >= 0 ? index : -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getKey(int index) {
		return index < 0 ? null : options[index].getCode();
	}

	/**
	 * Get the option for the given row index
	 * 
	 * @param rowIndex
	 *            the index of the row
	 * @return the option at that row
	 */
	public Option getOption(int rowIndex) {
		return options[rowIndex];
	}

	/**
	 * @return the plan
	 */
	public Plan getPlan() {
		return plan;
	}

	/**
	 * @param plan
	 *            the plan to set
	 */
	public void setPlan(Plan plan) {
		// An equal plan keeps the loaded options and fires no change event.
		if(this.plan != null && this.plan.equals(plan)) {
			return;
		}
		this.plan = plan;
		if(plan == null) {
			options = null;
		} else {
			loadOptions();
		}
		fireTableDataChanged();
	}

}
