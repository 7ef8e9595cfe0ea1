/*
 * Table model over an array of script items, with a parallel Boolean array recording which rows
 * are selected; every row starts selected, both after construction and after refresh. Column 0 is
 * an editable checkbox until setDisableSelection is called, and getSelectedScriptItems returns the
 * checked items in table order.
 */
package za.co.galdafen.billing.ui;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.dispensing.ScriptItem;

public class ScriptTableModel extends AbstractTableModel {

	private ScriptItem[] items;
	/**
	 * Same length and order as items, and no entry is null after construction or refresh.
	 */
	private Boolean[] selectedItems;
	private boolean selectable = true;

	public ScriptTableModel(ScriptItem[] argItems) {
		items = argItems;
		selectedItems = new Boolean[argItems.length];

		for (int x = 0; x < selectedItems.length; x++) {
			selectedItems[x] = true;
		}

	}

	private final static String[] colNames = { "Select", "Quantity", "Medicine", "Repeats" };

	@Override
	public Class<?> getColumnClass(int columnIndex) {

		// Boolean in column 0 makes JTable draw a checkbox, and the number classes make it
		// right-align those columns.
		switch (columnIndex) {
		case 0:
			return Boolean.class;
		case 1:
			return Double.class;
		case 2:
			return String.class;
		case 3:
			return Integer.class;
		}
		return String.class;
	}

	protected ScriptItem getScriptItem(int index) {
		return items != null && index >= 0 ? items[index] : null;
	}

	@Override
	public int getColumnCount() {

		return colNames.length;
	}

	@Override
	public int getRowCount() {

		return items.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		switch (columnIndex) {

		case 0:

			return selectedItems[rowIndex];

		case 1:
			return items[rowIndex].getQuantity();

		case 2:
			// A leading space pads the medicine name away from the cell edge.
			return " " + items[rowIndex].getMedicine().getFullName();

		case 3:
			// A negative repeat count shows as an empty cell: -1 gives null, while 2 gives 2.
			return items[rowIndex].getRepeats() < 0 ? null : Integer.valueOf(items[rowIndex].getRepeats());
		}

		return null;

	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {

		if (columnIndex == 0 && selectable) {
			return true;
		}

		return false;

	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			// A null value counts as unchecked, and no table change event is fired.
			selectedItems[rowIndex] = aValue == null ? false : ((Boolean) aValue).booleanValue();
		}
	}

	public void refresh(ScriptItem[] argItems) {

		items = argItems;
		selectedItems = new Boolean[argItems.length];

		for (int x = 0; x < selectedItems.length; x++) {
			selectedItems[x] = true;
		}
		fireTableDataChanged();

	}

	public String getColumnName(int column) {
		return colNames[column];
	}

	public int getIndexOf(ScriptItem item) {

		// Returns the first index whose item equals the argument, or -1 for null or no match; the
		// loop stops once a match is found.
		int index = -1;

		if (item != null) {

			for (int x = 0; x < items.length && index < 0; x++) {

				if (item.equals(items[x])) {
					index = x;
				}
			}
		}

		return index;

	}

	public ScriptItem[] getSelectedScriptItems() {

		ArrayList<ScriptItem> selectedScriptItems = new ArrayList<ScriptItem>();
		for (int x = 0; x < selectedItems.length; x++) {

			if (selectedItems[x]) {
				selectedScriptItems.add(items[x]);
			}
		}

		ScriptItem[] selectedItems = new ScriptItem[selectedScriptItems.size()];
		selectedScriptItems.toArray(selectedItems);

		return selectedItems;

	}

	/**
	 * Permanent for this model: nothing sets selectable back to true.
	 */
	public void setDisableSelection() {
		selectable = false;

	}
}
