/*
 * Serves a Swing lookup table that lists every pack of the medicine named by the chosen
 * descriptor, with columns for dispensing pack size, standard price, price difference from the
 * medical aid price, stock on hand and an exclusion flag. setMedicineDescriptor loads the rows,
 * adds stock quantities for stock-control users, sorts them by variant then pack size, fires a
 * data change and then runs the caller's callback. Prices and exclusion come from the acute or
 * chronic dispensing rule of the bill's medical aid option, or of the private option when the bill
 * has none. Exclusion flags are computed lazily per row and reset by setBill. find(String) maps a
 * typed pack size to the row with that size or the next larger one.
 */
package za.co.galdafen.dispensing.ui;

import com.jgoodies.validation.util.ValidationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingWorker;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.dispensing.DispensingRule;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.practice.User;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

class ExtendedMedicineLookupTableModel extends AbstractLookupTableModel
{
	/**
	 * Holds the data for one row. A null excluded means the flag is not computed yet, and a NaN
	 * onHand means no stock figure was loaded.
	 */
	private static final class TableEntry {
		protected Medicine medicine = null;
		protected Boolean excluded = null;
		protected double onHand = Double.NaN;
	}
	
	private TableEntry[] entries = null;
	private SwingWorker<List<TableEntry>, Void> worker;
	private Bill bill;
	private MedicineDescriptor medicineDescriptor;
	private int listType;

	public static final int TYPE_ACUTE = 0;
	public static final int TYPE_CHRONIC = 1;

	public ExtendedMedicineLookupTableModel(Bill bill, int listType)
	{
		this.bill = bill;
		this.listType = listType;
	}

	@Override
	public int getRowCount()
	{
		if (entries == null)
			return 0;
		
		return entries.length;
	}

	@Override
	public int getColumnCount()
	{
		// The fifth column, the exclusion flag, exists only when the current user does stock
		// control.
		return User.getCurrentUser().isStockControl() ? 5 : 4;
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		if (entries != null && row >= 0 && row< entries.length)
		{
			Medicine medicine = entries[row].medicine;
			if (medicine != null)
				switch (col)
				{
					case 0:
						return new Double(medicine.getDispensingPackSize());
					case 1:
						return new Double(getStandardPrice(medicine));
					case 2:
						return Utils.roundValue(getPriceDiff(medicine), 2);
					case 3:
						// A NaN stock figure is shown as 0.
						return Double.isNaN(entries[row].onHand) ? 0 : entries[row].onHand;
					case 4:
						return (isExcluded(row)) ? "Y" : "";
					default:
						break;
				}
		}
		return null;
	}

	public double getPriceDiff(Medicine med)
	{
		// Positive when the standard price is higher. For example, a standard price of 120.00 and
		// an aid price of 100.00 gives 20.00, which getValueAt rounds to two decimals.
		return getStandardPrice(med) - getMedAidPrice(med);
	}
	
	public double getStandardPrice(Medicine med)
	{
		// Prices the medicine at its standard dispensing quantity, so each row compares like with
		// like.
		return getDispensingRule().getStandardPrice(med, med.getStandardDispensingQty(), false);
	}
	
	public double getMedAidPrice(Medicine med)
	{
		// The medical aid price also depends on whether the bill is authorised, so it can change
		// when setBill supplies another bill.
		return getDispensingRule().getMedicalAidPrice(med, med.getStandardDispensingQty(), false, bill.isAuthorised());
	}
	
	public double getStockLevel(Medicine med)
	{
		// Finds the row by medicine code and reads its cached stock figure, treating NaN as 0.
		int index = find(med);
		return Double.isNaN(entries[index].onHand) ? 0 : entries[index].onHand;
	}

	private boolean isExcluded(int rowIndex) {
		if (entries[rowIndex].excluded == null) {
			DispensingRule rule = getDispensingRule();
			// Cached after the first call; setBill clears the cache so the flag is recomputed.
			entries[rowIndex].excluded = rule != null && rule.isMedicineExcluded(entries[rowIndex].medicine);
		}
		return entries[rowIndex].excluded;
	}

	@Override
	public int find(String key)
	{
		// A non-numeric key, or an empty table, matches no row.
		if (!ValidationUtils.isNumeric(key))
			return -1;
		if (entries == null)
			return -1;
		
		Double dV = Double.valueOf(key);
		// Binary search on pack size runs over a copy ordered by pack size, since
		// setMedicineDescriptor sorts by variant first.
		TableEntry[] sorted = entries.clone();
		Arrays.sort(sorted, new Comparator<TableEntry>() {
			@Override
			public int compare(TableEntry o1, TableEntry o2) {
				return Double.compare(o1.medicine.getDispensingPackSize(), o2.medicine.getDispensingPackSize());
			}
		});
		int index = Utils.binarySearch(sorted, dV, new AttributeComparator<TableEntry, Double>() {
			@Override
			public int compare(TableEntry entry, Double object) {
				return Double.valueOf(entry.medicine.getDispensingPackSize()).compareTo(object);
			}});
		
		if (index < 0)
		{
			// A negative result encodes the insertion point, so -3 becomes position 2 of the copy,
			// the nearest larger pack size.
			index = Math.abs(index) - 1;
		}
		
		// When the key is larger than every pack size, the insertion point falls past the end and
		// no row matches. Otherwise the medicine found in the copy is mapped back to its row in
		// the variant-ordered table.
		if (index >= sorted.length)
			return -1;
		else
			return find(sorted[index].medicine);
	}

	@Override
	public Object getKey(int row)
	{
		if (row < 0)
			return null;
		// A negative row, such as when nothing is selected, gives a null key.
		return entries[row].medicine.getCode();
	}

	@Override
	public int indexOf(String code)
	{
		// Matches on presentation, ignoring case, not on medicine code.
		if (entries == null)
			return -1;

		// Searching by presentation checks every row, since the table is ordered by variant.
		for (int index = 0; index < entries.length; index++) {
			if (entries[index].medicine.getPresentation().equalsIgnoreCase(code))
				return index;
		}
		return -1;
	}

	public Medicine getMedicine(int row)
	{
		if (row >= 0 && row< entries.length)
			return entries[row].medicine;
		return null;
	}

	public MedicineDescriptor getMedicineDescriptor()
	{
		return medicineDescriptor;
	}

	public void setMedicineDescriptor(final MedicineDescriptor medicineDescriptor, Runnable runnable)
	{
		// Reloads only when the descriptor changes, so passing the current descriptor does nothing
		// and the callback is not run.
		if (!Utils.equals(this.medicineDescriptor, medicineDescriptor))
		{
			this.medicineDescriptor = medicineDescriptor;
			try
			{
				Medicine[] meds;
				// A null descriptor gives an empty table.
				if (medicineDescriptor == null)
					meds = new Medicine[0];
				else
					meds = Medicine.getMedicinesByFullName(medicineDescriptor.getName());
				
				List<TableEntry> newEntries = new ArrayList<>();
				for (int i = 0; i < meds.length; i++) {
					TableEntry entry = new TableEntry();
					entry.medicine = meds[i];
					// Only stock-control users get stock lookups. For other users, onHand stays
					// NaN and shows as 0.
					if (User.getCurrentUser().isStockControl()) {
						StockItem item = StockItem.getStockItem(meds[i].getCode());
						if (item != null)
							entry.onHand = item.getQuantityOnHand();
					}
					newEntries.add(entry);
				}
				entries = newEntries.toArray(new TableEntry[newEntries.size()]);
				// Orders rows by variant and then by pack size, which is why find(String) sorts
				// its own copy by dispensing pack size.
				Arrays.sort(entries, new Comparator<TableEntry>() {
					@Override
					public int compare(TableEntry o1, TableEntry o2) {
						int result = o1.medicine.getVariant().compareTo(o2.medicine.getVariant());
						if (result == 0) {
							return Double.compare(o1.medicine.getPackSize(), o2.medicine.getPackSize());
						} else
							return result;
					}
				});
			}
			catch (IOException xio)
			{
				LogUtils.logException(xio);
				// On a read failure the table is emptied, but the change event and the callback
				// still fire.
				entries = new TableEntry[0];
			}
			fireTableDataChanged();
			runnable.run();
		}
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return Double.class;
	}
	
	public Bill getBill() {
		return bill;
	}
	
	public void setBill(Bill bill) {
		this.bill = bill;
		// Reads the array reference once, so the loop clears flags on a single array.
		TableEntry[] entries = this.entries;
		if (entries != null)
			for (TableEntry entry : entries)
				entry.excluded = null;
		fireTableDataChanged();
	}

	private DispensingRule getDispensingRule() {
		// A missing bill, or a bill with no medical aid option, falls back to the private option.
		Option option = bill != null && bill.getMedicalAidOption() != null ? bill.getMedicalAidOption() : Option.getPrivateOption();
		// Any list type other than TYPE_ACUTE uses the chronic rule.
		return listType == TYPE_ACUTE ? option.getAcuteDispensingRule() : option.getChronicDispensingRule();
	}

	/**
	 * Uses the first row's flag to stand for the whole list. An empty table reports not excluded.
	 */
	public boolean isMedicineExcluded() {
		if (entries != null && entries.length > 0) {
			return isExcluded(0);
		}
		return false;
	}

	public int find(Medicine medicine) {
		int row = -1;
		TableEntry[] entries = this.entries;
		if (entries != null) {
			// The loop does not stop at a match, so with duplicate codes the last row wins. An
			// absent code gives -1.
			for (int index = 0; index < entries.length; index++) {
				if (entries[index].medicine.getCode().equals(medicine.getCode())) {
					row = index;
				}
			}
		}
		return row;
	}
}
