/*
 * Supplies rows of materials for a lookup table, narrowed by a filter string. refresh first loads
 * favourite materials that match the filter. When there are none, or favourites are switched off,
 * it loads the full matching list instead. While favourites are shown, an extra final row reads
 * "more...". Each row has a TableEntry that caches its stock on hand and its exclusion flag the
 * first time those cells are read. Prices and exclusions come from the materials rule of the
 * bill's medical aid option and place of service, or from the private option in the rooms when no
 * bill or option is set.
 */
package za.co.galdafen.billing.ui;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.MaterialsRule;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Material;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.practice.User;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

class MaterialLookupTableModel extends AbstractLookupTableModel {

	/**
	 * Lazy per-row cache: onHand stays NaN until a stock item supplies a quantity, onHandLoaded
	 * stops the lookup from repeating even when it left NaN, and a null excluded means the rule
	 * has not been asked yet.
	 */
	private static final class TableEntry {

		protected double onHand;
		protected Boolean excluded;
		protected boolean onHandLoaded;

		protected TableEntry() {
			this.onHand = Double.NaN;
			this.excluded = null;
			this.onHandLoaded = false;
		}
	}

	/**
	 * Parallel to materials, index for index; refresh rebuilds it whenever it loads a new list.
	 */
	private TableEntry[] entries;
	private Material[] materials;
	private String filter;
	private boolean showFavourites;
	private Bill bill;

	public MaterialLookupTableModel() {
		super();
		entries = null;
		materials = null;
		filter = "";
		showFavourites = true;
	}

	@Override
	public int getRowCount() {
		if (materials == null)
			return 0;
		else
			return showFavourites ? materials.length + 1 : materials.length;
	}

	@Override
	public int getColumnCount() {
		return 6;
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (materials == null)
			return null;

		// The row after the last material is the "more..." row, and it exists only while
		// favourites are shown.
		if (showFavourites && row == materials.length)
			return column == 0 ? "more..." : null;

		switch (column) {
		case 0:
			return materials[row].getCode();
		case 1:
			return materials[row].getFullName();
		case 2:
			return materials[row].getPackSize();
		case 3:
			return Utils.doubleToDecimalString(getStandardPrice(materials[row]));
		case 4:
			if (!entries[row].onHandLoaded) {
				// Only stock control users get a stock lookup; for other users, and when the cache
				// fails, the flag is still set so the row is not tried again and the cell stays
				// empty.
				if (User.getCurrentUser().isStockControl()) {
					try {
						StockItem stockItem = StockItem.getStockItem(materials[row].getCode());
						if (stockItem != null)
							entries[row].onHand = stockItem.getQuantityOnHand();
					} catch (CacheException e) {
						LogUtils.logException(e);
					}
				}
				entries[row].onHandLoaded = true;
			}
			return Double.isNaN(entries[row].onHand) ? null : entries[row].onHand;
		case 5:
			return isExcluded(row) ? "Y" : "";
		case 6:
			return materials[row];
		}

		return null;
	}

	private double getStandardPrice(Material materialDetails) {
		MaterialsRule materialsRule = getMedicalAidRule();
		return materialsRule.getStandardPrice(materialDetails, materialDetails.getStandardDispensingQty());
	}

	private MaterialsRule getMedicalAidRule() {
		// Example: with no bill, the private option's rule for PlaceOfService.ROOMS is used; with
		// a bill that has no option, the private option is used at the bill's place of service.
		return ((bill == null || bill.getMedicalAidOption() == null) ? Option.getPrivateOption() : bill
				.getMedicalAidOption())
				.getMaterialsRule((bill == null ? PlaceOfService.ROOMS : bill.getPlaceOfService()));
	}

	@Override
	public Class<?> getColumnClass(int c) {
		return String.class;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String newFilter) {
		// Refreshes only on a real change; a null on either side always counts as a change, and
		// refresh treats a null filter as empty.
		if (filter == null || newFilter == null || !filter.equals(newFilter)) {
			filter = newFilter;
			refresh();
		}
	}

	@Override
	public int find(String text) {
		return 0;
	}

	private boolean isExcluded(int row) {
		if (entries[row].excluded == null) {
			MaterialsRule materialsRule = getMaterialsRule();
			// No rule means the material is not excluded; the answer stays cached until refresh
			// replaces the entries.
			entries[row].excluded = (materialsRule != null && materialsRule.isMedicineExcluded(materials[row]));
		}
		return entries[row].excluded;
	}

	private MaterialsRule getMaterialsRule() {
		return ((bill == null || bill.getMedicalAidOption() == null) ? Option.getPrivateOption() : bill
				.getMedicalAidOption())
				.getMaterialsRule((bill == null ? PlaceOfService.ROOMS : bill.getPlaceOfService()));
	}

	@Override
	public Object getKey(int row) {
		if (row < 0)
			return null;
		else
			return materials[row].getCode();
	}

	@Override
	public int indexOf(String line) {
		if (materials == null) {
			return -1;
		} else {
			int idx = Utils.binarySearch(materials, line, new AttributeComparator<Material, String>() {

				@Override
				public int compare(Material material, String line) {
					return material.getFullName().compareToIgnoreCase(line);
				}

			});
			// Any negative search result, whatever its value, is reported as -1.
			return idx >= 0 ? idx : -1;
		}
	}

	public Material getMaterial(int row) {
		// Rows outside the list, including the "more..." row, give null.
		if (materials != null && row >= 0 && row < materials.length)
			return materials[row];
		else
			return null;
	}

	public void setShowFavourites(boolean showFavourites) {
		this.showFavourites = showFavourites;
	}

	public boolean showFavourites() {
		return showFavourites;
	}

	final void refresh() {
		// Example: filter "" clears the list and turns favourites back on, so the next filter
		// tries favourites first; filter "GAU" with favourites on loads the matching favourites,
		// and if none are found favourites turn off and the full matching list is loaded below.
		if (filter == null || filter.length() == 0) {
			showFavourites = true;
			materials = null;
		} else if (showFavourites) {
			materials = Material.getFavourites(filter);

			showFavourites = (materials != null && materials.length != 0);
		}

		if (!showFavourites)
			materials = Material.getMaterials(filter);

		if (materials != null) {
			entries = new TableEntry[materials.length];
			for (int i = 0; i < materials.length; i++) {
				entries[i] = new TableEntry();
			}
		}

		// tell the views what's up
		fireTableDataChanged();
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return "Code";
		case 1:
			return "Name";
		case 2:
			return "Pack";
		case 3:
			return "Unit Price";
		case 4:
			return "On Hand";
		case 5:
			return "Ex";
		default:
			return null;
		}
	}

	public Bill getBill() {
		return bill;
	}

	public void setBill(Bill bill) {
		this.bill = bill;
		// Prices are worked out on each read, so repainting is enough to show them for the new
		// bill.
		fireTableDataChanged();
	}

	public int indexOf(Material entityToFind) {
		if (materials != null) {
			for (int row = 0; row < materials.length; row++) {
				// Matches by equals, so the first equal row wins.
				if (materials[row].equals(entityToFind))
					return row;
			}
		}
		return -1;
	}
}
