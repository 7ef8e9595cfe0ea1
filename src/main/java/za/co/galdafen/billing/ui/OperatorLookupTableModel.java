/*
 * Holds a name-sorted array of operators as a one-column table model for the operator lookup.
 * create loads all or only active operators from the cache and sorts them by name, ignoring case,
 * with null names first. In a GUI designer, or when loading fails, the array stays null and the
 * table is empty. find depends on that order: it binary-searches by name and accepts the insertion
 * point only when that operator's name starts with the search text. Row values and keys are the
 * Operator objects themselves.
 */
package za.co.galdafen.billing.ui;

import java.beans.Beans;
import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.billing.Operator;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

public class OperatorLookupTableModel extends AbstractLookupTableModel {
	/**
	 * Stays null until create loads it. Every accessor checks for null except getKey and
	 * getOperator, which need a loaded array.
	 */
	private Operator[] operators = null;

	public static OperatorLookupTableModel create()
	{
		return create(false);
	}
	
	public static OperatorLookupTableModel create(boolean activeOnly) {
		OperatorLookupTableModel model = new OperatorLookupTableModel();
		// At design time no cache is read and the model has no rows.
		if (!Beans.isDesignTime()) {
			try {
				if (activeOnly) {
					model.operators = Operator.getActiveOperators();
				} else {
					model.operators = Operator.getAllOperators();
				}
				// Sort Array Alphabetically
				Arrays.sort(model.operators, new Comparator<Operator>() {
					@Override
					public int compare(Operator operator, Operator other) {
						// A null name sorts before anything else, and two null names are equal.
						if (operator.getName() == null) {
							return other.getName() == null ? 0 : -1;
						}
						return other.getName() == null ? 1 : operator.getName()
								.compareToIgnoreCase(other.getName());
					}
				});
			} catch (CacheException e) {
				// If loading throws, the assignment never happens and operators stays null, so the
				// table is empty rather than partly filled.
				GaldaFen.showException(e);
			}
		}
		return model;
	}

	private OperatorLookupTableModel() {
	}

	@Override
	public int getRowCount() {
		return operators == null ? 0 : operators.length;
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return operators != null ? operators[rowIndex] : null;
	}

	/**
	 * Compares an operator's name with the search text, ignoring case. This matches the sort order
	 * in create, which the binary search in find depends on.
	 */
	private static final AttributeComparator<Operator, String> operatorComparator =
			new AttributeComparator<Operator, String>() {

				@Override
				public int compare(final Operator operator,
						final String operatorName) {
					// A null name sorts first, as in the sort in create.
					return operator.getName() == null ? -1 : operator.getName()
							.compareToIgnoreCase(operatorName);

				}

			}

	;

	@Override
	public int find(final String searchString) {
		if (operators == null) {
			return -1;
		}

		// Search for find Operator in Sorted Array

		int sIndex = Utils.binarySearch(operators, searchString,
				operatorComparator);
		// The negative result is read as -(insertion point) - 1. Example: with names Adams, Baker,
		// Cole, the search "Ba" gives -2, so row 1; "Baker" starts with "Ba" and row 1 is
		// returned. The search "ba" reaches the same row but then gives -1, because startsWith is
		// case-sensitive.
		if (sIndex < 0) {
			// If not found get the next entry (if it match)

			sIndex = Math.abs(sIndex) - 1;
			if (sIndex < operators.length && operators[sIndex] != null) {
				// Check if matching with search string

				String operatorName = operators[sIndex].getName();
				// A null name at the insertion point is kept as a match.
				if (operatorName != null
						&& !operatorName.startsWith(searchString)) {
					// If does not match then treat as nothing found
					return -1;
				}
			}
		}

		// An insertion point past the last row means no operator sorts at or after the search
		// text.
		if (sIndex >= operators.length) {
			sIndex = -1;
		}

		return sIndex;
	}

	@Override
	public Object getKey(int rowIndex) {
		// The key is the Operator itself; a negative row gives null.
		return rowIndex < 0 ? null : operators[rowIndex];
	}

	public Operator getOperator(int rowIndex) {
		return operators[rowIndex];
	}

	@Override
	public int indexOf(String searchString) {
		if (operators == null) {
			return -1;
		}
		int sIndex = Arrays.binarySearch(operators, searchString);
		if (sIndex < 0) {
			return -1;
		} else {
			return sIndex;
		}
	}

}
