package za.co.galdafen.patient.ui;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.patient.Mims;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

/**
 * Two-column table model (MIMS code, description) over classifications loaded for the current
 * filter.
 */
class MimsLookupTableModel extends AbstractLookupTableModel {

	private Mims[] mimsCatagories = null;
	private String filter = "";
	private Bill bill;

	public MimsLookupTableModel() {
		super();
	}

	/**
	 * @return The number of rows in the table
	 */
	@Override
	public int getRowCount() {
		return mimsCatagories == null ? 0 : mimsCatagories.length;
	}

	/**
	 * @return The number of regular columns in the table
	 */
	@Override
	public int getColumnCount() {
		return 2;
	}

	/**
	 * Get the value of a cell within the table.
	 * 
	 * @param row
	 *            The row
	 * @param column
	 *            The column
	 * @return The value of the cell
	 */
	@Override
	public Object getValueAt(int row, int column) {
		if (mimsCatagories != null) {
			switch (column) {
			case 0:
				return mimsCatagories[row].getMimsCode();
			case 1:
				return mimsCatagories[row].getDescription();
			}
		}
		return null;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		// A null on either side always counts as a change, so setting null always reloads.
		if (this.filter == null || filter == null
				|| !this.filter.equals(filter)) {
			this.filter = filter;
			refresh();
		}
	}

	@Override
	public int find(String key) {
		return 0;
	}

	@Override
	public Object getKey(int row) {
		return row < 0 ? null : mimsCatagories[row].getMimsCode();
	}

	@Override
	public int indexOf(String itemCode) {
		if (mimsCatagories == null)
			return -1;
		// The binary search assumes the rows are sorted by MIMS code ignoring case; any other
		// order can miss a match.
		int index = Utils.binarySearch(mimsCatagories, itemCode,
				new AttributeComparator<Mims, String>() {

					@Override
					public int compare(Mims item, String itemCode) {
						return item.getMimsCode().compareToIgnoreCase(itemCode);
					}

				});
		return index >= 0 ? index : -1;
	}

	public Mims getMims(int index) {
		return mimsCatagories == null || index < 0
				|| index >= mimsCatagories.length ? null : mimsCatagories[index];
	}

	final void refresh() {
		// Each call reloads the rows from Mims for the filter and tells listeners that all rows
		// changed.
		mimsCatagories = Mims.getPharamacologicalClassifications(filter);
		super.fireTableDataChanged();
	}

	/**
	 * @return The column name
	 */
	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return "MIMS";
		default:
			return null;
		}
	}

	/**
	 * Returns the bill.
	 * 
	 * @return Bill
	 */
	public Bill getBill() {
		return bill;
	}

	/**
	 * Sets the bill.
	 * 
	 * @param bill
	 *            The bill to set
	 */
	public void setBill(Bill bill) {
		this.bill = bill;
		// Changing the bill does not reload rows, it only signals listeners to redraw.
		super.fireTableDataChanged();
	}

	public int indexOf(Mims mims) {
		if (mimsCatagories == null)
			return -1;
		for (int i = 0; i < mimsCatagories.length; i++) {
			if (mimsCatagories[i].equals(mims)) {
				return i;
			}
		}
		return -1;
	}
}
