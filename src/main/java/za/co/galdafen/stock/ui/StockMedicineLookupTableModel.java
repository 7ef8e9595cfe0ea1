/*
 * Backs a Swing lookup table that lists every pack of one medicine name, with stock on hand shown
 * to stock-control users. setMedicineName loads the medicines for a name. For stock-control users
 * it also attaches each one's quantity on hand. It then sorts the rows by variant and then pack
 * size. getValueAt, find, indexOf, getKey and getMedicine all read that sorted array, and find
 * relies on the sort because it binary-searches on variant. The bill is only held and handed back,
 * and replacing it tells listeners the table changed.
 */
package za.co.galdafen.stock.ui;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.User;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

class StockMedicineLookupTableModel extends AbstractLookupTableModel
{
    public static final int TYPE_ACUTE = 0;
    public static final int TYPE_CHRONIC = 1;

    private Bill bill;
    private String medicineName;

    /**
     * One row: the medicine and its quantity on hand, where NaN means no quantity was loaded
     * because the user lacks stock control or the medicine has no stock item.
     */
    private static final class TableEntry
    {
        public TableEntry()
        {
            medicine = null;
            excluded = null;
            onHand = Double.NaN;
        }
        protected Medicine medicine;
        protected Boolean excluded;
        protected double onHand;
    }

    /**
     * Null until setMedicineName first builds it; getRowCount, find, indexOf and getValueAt treat
     * null as an empty table.
     */
    private TableEntry[] entries = null;

    /**
     * The last name, On Hand, is shown only to stock-control users, because getColumnCount drops
     * one column for everyone else.
     */
    private static final String[] colNames = { "Variant", "Code", "Pack", "SEP Price", "VAT", "Inc VAT", "On Hand" };

    public StockMedicineLookupTableModel(Bill bill, int type)
    {
        super();
        this.bill = bill;
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.ui.AbstractLookupTableModel#getRowCount()
     */
    public int getRowCount()
    {
        if (entries == null)
        {
            return 0;
        }
        return entries.length;
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.ui.AbstractLookupTableModel#getColumnCount()
     */
    public int getColumnCount()
    {
        return User.getCurrentUser().isStockControl() ? colNames.length : colNames.length - 1;
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.ui.AbstractLookupTableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        if (entries == null || rowIndex < 0 || rowIndex >= entries.length)
        {
            return null;
        }
        Medicine medicine = entries[rowIndex].medicine;
        if (medicine == null)
        {
            return null;
        }

        switch (columnIndex)
        {
        case 0:
            return medicine.getVariant();
        case 1:
            return medicine.getCode();
        case 2:
            return new Double(medicine.getPackSize());
        case 3:
            return new Double(medicine.getPackPrice());
        case 4:
            // The VAT portion is the VAT-inclusive price minus the pack price, rounded by
            // Utils.roundDecimalValue.
            return new Double(Utils.roundDecimalValue(Utils.addVAT(medicine.getPackPrice()) - medicine.getPackPrice()));
        case 5:
            return Utils.addVAT(medicine.getPackPrice());
        case 6:
            // NaN marks an unloaded quantity, so the cell is blank instead of showing NaN.
            return (Double.isNaN(entries[rowIndex].onHand)) ? null : entries[rowIndex].onHand;
        }
        return null;
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.ui.AbstractLookupTableModel#find(java.lang.String)
     */
    public int find(String pattern)
    {
        if (entries == null)
        {
            return -1;
        }

        // Binary search by variant, matching the primary sort key used in setMedicineName.
        int index = Utils.binarySearch(entries, pattern,
                new AttributeComparator<TableEntry, String>()
                {
                    public int compare(TableEntry obj, String object)
                    {
                        return obj.medicine.getVariant().compareTo(object);
                    }
                }
        );
        // A negative result is read as an encoded insertion point, so -3 becomes row 2, where the
        // pattern would sit in variant order; the comparison is case-sensitive.
        if (index < 0)
        {
            index = Math.abs(index) - 1;
        }
        // A pattern that sorts after every variant leaves no row to select.
        if (index >= entries.length)
        {
            return -1;
        }
        return index;
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.ui.AbstractLookupTableModel#getKey(int)
     */
    public Object getKey(int index)
    {
        if (index < 0)
        {
            return null;
        }
        // The key is the medicine code, which find(Medicine) also matches on.
        return entries[index].medicine.getCode();
    }

    public int indexOf(String pattern)
    {
        if (entries == null)
        {
            return -1;
        }

        // Every row is checked, since setMedicineName sorts by variant and pack size.
        for (int index = 0; index < entries.length; index++)
        {
            // Presentation text is compared ignoring case, and the first matching row wins.
            if (entries[index].medicine.getPresentation().equalsIgnoreCase(pattern))
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the medicine at the supplied index.
     *
     * @param rowIndex The index of the medicine to return
     */
    public Medicine getMedicine(int rowIndex)
    {
        if (rowIndex < 0 || rowIndex >= entries.length)
        {
            return null;
        }
        return entries[rowIndex].medicine;
    }

    public String getMedicineName()
    {
        return medicineName;
    }

    public void setMedicineName(String name)
    {
        // Reloading is skipped only when the same non-null name is set again; if the current name
        // is null, the data is always reloaded.
        if (medicineName != null && medicineName.equals(name))
        {
            return;
        }
        medicineName = name;

        try
        {
            Medicine[] meds = Medicine.getMedicinesByName(name);

            entries = new TableEntry[meds.length];
            for (int i = 0; i < meds.length; i++)
            {
                entries[i] = new TableEntry();
                entries[i].medicine = meds[i];
                // Stock is read for each medicine only for stock-control users, so for others
                // every onHand stays NaN.
                if (User.getCurrentUser().isStockControl())
                {
                    StockItem stockItem;

                    stockItem = StockItem.getStockItem(meds[i].getCode());
                    if (stockItem != null)
                    {
                        entries[i].onHand = stockItem.getQuantityOnHand();
                    }
                }
            }
        }
        catch (IOException iox)
        {
            // On a read failure the error is shown and the method returns before sorting.
            GaldaFen.showException(iox);
            return;
        }

        if (entries != null)
        {
            // Sorting by variant, then by pack size within a variant, gives the order that find's
            // binary search on variant expects; for two packs of one variant, size 30 sorts before
            // 60.
            Arrays.sort(entries, new Comparator<TableEntry>()
                {
                    public int compare(TableEntry o1, TableEntry o2)
                    {
                        int variantCmp = o1.medicine.getVariant().compareTo(o2.medicine.getVariant());
                        if (variantCmp == 0)
                        {
                            return Double.compare(o1.medicine.getPackSize(), o2.medicine.getPackSize());
                        }
                        return variantCmp;
                    }
                }
            );
        }
    }

    public Class<?> getColumnClass(int columnIndex)
    {
        if (columnIndex > 2)
        {
            return Double.class;
        }
        else if (columnIndex == 2)
        {
            return Integer.class;
        }
        else
        {
            return super.getColumnClass(columnIndex);
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int column)
    {
        return colNames[column];
    }

    public Bill getBill()
    {
        return bill;
    }

    public void setBill(Bill bill)
    {
        this.bill = bill;
        // Listeners are told the whole table changed, so views refresh against the new bill.
        fireTableDataChanged();
    }

    public int find(Medicine medicine)
    {
        int row = -1;
        // Scans every row and keeps the last one whose code matches, returning -1 when none does.
        for(int i=0; i < entries.length; i++)
        {
            if(entries[i].medicine.getCode().equals(medicine.getCode()))
            {
                row = i;
            }
        }
        return row;
    }
}
