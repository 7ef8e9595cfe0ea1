/*
 * Backs an employer lookup table with an array fetched by a name filter and sorted by employer
 * name, showing name and registration number as two columns. setFilter is the only place rows
 * change. getKey returns a row's name, and indexOf binary-searches the sorted array by name, so
 * the sort order and the search comparator must agree.
 */
package za.co.galdafen.billing.ui;

import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.billing.Employer;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Lookup table model that lists employers by name and registration number,
 * filtered by employer name.
 */
final class EmployerLookupTableModel extends AbstractLookupTableModel {
    /**
     * Null until the first successful setFilter; until then the table reports no rows.
     */
    private Employer[] employers = null;
    private String filter;
    
    /**
     * Creates a new table model.
     */
    public EmployerLookupTableModel() {
        super();
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        if (employers == null)
            return 0;
        return employers.length;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return 2;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int r, int c) {
        if (employers != null) {
            switch (c) {
                case 0:
                    return employers[r].getEmployerName();
                case 1:
                	return employers[r].getRegNo();    
            }
        }
        return null;
    }

    public String getFilter() {
        return filter;
    }
    
    public void setFilter(String filter) {
        // Skips the reload only when the old and new filters are both non-null and equal; a null
        // filter always refetches.
        if (this.filter != null && filter != null)
            if (this.filter.equals(filter))
                return;
        this.filter = filter;
        try {
            employers = Employer.getEmployersByName(this.filter);
            // Sorted by name because indexOf's binary search compares by name and relies on this
            // order.
            Arrays.sort(employers, new Comparator<Employer>() {
                public int compare(Employer o1, Employer o2) {
                    return o1.getEmployerName().compareTo(o2.getEmployerName());
                }
            });
        } catch (CacheException e) {
            GaldaFen.getLogger(this).severe(e.getLocalizedMessage());
            LogUtils.logException(e);
            return;
        }
        fireTableDataChanged();
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.ui.AbstractLookupTableModel#find(java.lang.String)
     */
    public int find(String text) {
        return 0;
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.ui.AbstractLookupTableModel#getKey(int)
     */
    public Object getKey(int row) {
        // A negative row, such as an empty selection, gives null instead of an index error.
        if (row < 0)
            return null;
        return employers[row].getEmployerName();
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.ui.AbstractLookupTableModel#indexOf(java.lang.String)
     */
    public int indexOf(String objectKey) {
        if (employers == null)
            return -1;
        int index = Utils.binarySearch(employers, objectKey, new AttributeComparator<Employer, String>() {
            @Override
            public int compare(Employer o1, String o2) {
                return o1.getEmployerName().compareTo(o2);
            }
        });
        // A negative search result means no match and becomes -1, the same value returned when no
        // rows are loaded.
        return index >= 0 ? index : -1;
    }
}
