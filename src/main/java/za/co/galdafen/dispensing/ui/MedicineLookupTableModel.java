/*
 * Holds the medicines of one name, each wrapped with a cached exclusion flag and a stock-on-hand
 * figure, and exposes them as lookup table rows. setMedicineName loads the medicines, fills in
 * stock for stock-control users and sorts them. find(String) uses a binary search that depends on
 * that sort order. Prices and exclusion come from the acute or chronic dispensing rule of the
 * bill's medical aid option, or of the private option when there is no bill or option. setBill
 * clears the cached exclusion flags so they are worked out again.
 */
package za.co.galdafen.dispensing.ui;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.DispensingRule;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.practice.User;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

/**
 * Table model backing the MedicineLookup; holds the medicines
 * loaded for the current medicine name, sorted by variant and pack size.
 */
class MedicineLookupTableModel extends AbstractLookupTableModel {
    public static final int TYPE_ACUTE = 0;
    public static final int TYPE_CHRONIC = 1;
    private Bill bill;
    /**
     * Chooses which dispensing rule getDispensingRule returns.
     */
    private int listType;//0=acute, 1=chronic
    private String medicineName;

    /**
     * excluded is null until first asked for; onHand stays NaN when stock is not tracked or no
     * stock item exists, and shows as an empty cell.
     */
    private final static class TableEntry {
        protected Medicine medicine = null;
        protected Boolean excluded = null;
        protected double onHand = Double.NaN;
    }

    private TableEntry[] entries = null;

    /**
     * For users without stock control, getColumnCount drops the last name, On Hand.
     */
    private static final String[] colNames = new String[]{"Variant", "Code", "Pack",
            "Pack Price", "Ex", "On Hand"};

    public MedicineLookupTableModel(Bill bill, int listType) {
        this.bill = bill;
        this.listType = listType;
    }

    public int getRowCount() {
        if (entries == null)
            return 0;
        return entries.length;
    }

    public int getColumnCount() {
        return User.getCurrentUser().isStockControl() ? colNames.length : colNames.length - 1;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (entries == null || rowIndex < 0 || rowIndex >= entries.length)
            return null;
        Medicine m = entries[rowIndex].medicine;
        if (m == null)
            return null;

        // Column 6 lies outside the reported column count but hands back the Medicine itself to
        // callers that ask for it directly.
        switch (columnIndex) {
            case 0:
                return m.getVariant();
            case 1:
                return m.getCode();
            case 2:
                return new Double(m.getPackSize());
            case 3:
                // Priced for the medicine's standard dispensing quantity under the current bill's
                // rule.
                return new Double(getStandardPrice(m));
            case 4:
                return isExcluded(rowIndex) ? "Y" : "";
            case 5://Stock On Hand
                return Double.isNaN(entries[rowIndex].onHand) ? null : Double.valueOf(entries[rowIndex].onHand);
            case 6:
                return m;
            default:
                return null;
        }
    }

    private double getStandardPrice(Medicine m) {
        return getDispensingRule().getStandardPrice(m, m.getStandardDispensingQty(), false);
    }

    private boolean isExcluded(int row) {
        // Exclusion is worked out once per row and cached; setBill clears the cache.
        if (entries[row].excluded == null) {
            DispensingRule rule = getDispensingRule();
            entries[row].excluded =
                    rule != null && rule.isMedicineExcluded(entries[row].medicine);
        }
        return entries[row].excluded;
    }

    /**
     * The search relies on the variant order set in setMedicineName, and compareTo is
     * case-sensitive. A negative result -(p)-1 becomes the insertion point p. For variants A, C
     * and key B, the result -2 becomes 1, row C. A key after every variant gives p equal to the
     * length, which returns -1. When several pack sizes share a variant, any one of those rows may
     * be returned.
     */
    public int find(String variant) {
        if (entries == null)
            return -1;

        int index = Utils.binarySearch(entries, variant, new AttributeComparator<TableEntry, String>() {
            public int compare(TableEntry row, String key) {
                return row.medicine.getVariant().compareTo(key);
            }
        });
        if (index < 0)
            index = Math.abs(index) - 1;
        if (index >= entries.length)
            return -1;

        return index;
    }

    /**
     * The key of a row is its medicine code; negative rows give null.
     */
    public Object getKey(int row) {
        if (row < 0)
            return null;
        return entries[row].medicine.getCode();
    }

    public int indexOf(String key) {
        int index;

        if (entries == null)
            return -1;

        // Searches by presentation without regard to case; entries are sorted by variant
        // and pack size, so every row is checked.
        for (index = 0; index < entries.length; index++) {
            // Returns the first match in sorted order.
            if (entries[index].medicine.getPresentation().equalsIgnoreCase(key))
                return index;
        }
        return -1;
    }

    public Medicine getMedicine(int row) {
        if (row < 0 || row >= entries.length)
            return null;
        return entries[row].medicine;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        // A repeat of the current non-null name does nothing. A null current name always reloads.
        if (this.medicineName != null && this.medicineName.equals(medicineName))
            return;
        this.medicineName = medicineName;

        try {
            // If loading fails, the exception is shown and the previous entries stay. The new name
            // is already stored, so a later call with that name returns at the check above.
            Medicine meds[] = Medicine.getMedicinesByName(medicineName);
            entries = new TableEntry[meds.length];
            for (int i = 0; i < meds.length; i++) {
                entries[i] = new TableEntry();
                entries[i].medicine = meds[i];
                // Stock is looked up per medicine code, and only for stock-control users, which
                // matches the extra On Hand column they see.
                if (User.getCurrentUser().isStockControl()) {
                    StockItem si = StockItem.getStockItem(meds[i].getCode());
                    if (si != null) entries[i].onHand = si.getQuantityOnHand();
                }
            }
        } catch (IOException ex) {
            GaldaFen.showException(ex);
            return;
        }
        if (entries != null)
            Arrays.sort(entries, new Comparator<TableEntry>() {
                // Orders rows by variant, then by pack size with Double.compare, so equal variants
                // list their smallest pack first.
                public int compare(TableEntry o1, TableEntry o2) {
                    int result = o1.medicine.getVariant().compareTo(o2.medicine.getVariant());
                    if (result == 0) {
                        return Double.compare(o1.medicine.getPackSize(), o2.medicine.getPackSize());
                    }
                    return result;
                }
            });
    }

    /**
     * Column 4 is String, columns 3 and 5 are Double, column 2 is Integer, and columns 0 and 1
     * fall back to the superclass.
     */
    public Class<?> getColumnClass(int colIndex) {
        if (colIndex == 4)
            return String.class;
        else if (colIndex > 2)
            return java.lang.Double.class;
        else if (colIndex == 2)
            return java.lang.Integer.class;
        return super.getColumnClass(colIndex);
    }

    public String getColumnName(int col) {
        return colNames[col];
    }

    public Bill getBill() {
        return bill;
    }

    public void setBill(Bill bill) {
        // Exclusion depends on the bill's option, so cached flags are cleared and the table is
        // told to redraw both exclusions and prices.
        this.bill = bill;
        if (entries != null)
            for (TableEntry e : entries)
                e.excluded = null;
        fireTableDataChanged();
    }

    private DispensingRule getDispensingRule() {
        // Falls back to the private option when there is no bill or the bill has no medical aid
        // option.
        Option option = (bill == null || bill.getMedicalAidOption() == null) ? Option.getPrivateOption()
                : bill.getMedicalAidOption();
        return listType == TYPE_ACUTE ? option.getAcuteDispensingRule() : option.getChronicDispensingRule();
    }

    public boolean isMedicineExcluded() {
        // Only the first row is checked; an empty or unloaded table counts as not excluded.
        return entries != null && entries.length > 0 && isExcluded(0);
    }

    /**
     * Compares codes across all rows and keeps the last match, or -1 when none matches or nothing
     * is loaded.
     */
    public int find(Medicine medicine) {
        int row = -1;
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].medicine.getCode().equals(medicine.getCode()))
                    row = i;
            }
        }
        return row;
    }
}
