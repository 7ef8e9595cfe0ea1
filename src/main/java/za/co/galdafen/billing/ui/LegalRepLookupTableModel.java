/*
 * Holds the legal representatives matching a name filter, sorted by name, as two columns: name and
 * address. setFilter() queries by name, sorts, and fires a data change. indexOf() binary-searches
 * the sorted array by exact name, so it depends on that sort order. Before the first filter there
 * are no rows.
 */
package za.co.galdafen.billing.ui;

import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.billing.LegalRepresentative;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

final class LegalRepLookupTableModel extends AbstractLookupTableModel {

    private LegalRepresentative[] legalReps = null;
    private String filter;

    public LegalRepLookupTableModel() {
        super();
    }

    /**
     * Before any filter has loaded data, the table is empty.
     */
    public int getRowCount() {
        if(legalReps == null){
            return 0;
        }
        return legalReps.length;
    }

    public int getColumnCount() {
        return 2;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (legalReps == null) {
            return null;
        }

        switch (columnIndex) {
            case 0:
                return legalReps[rowIndex].getName();
            case 1:
                return legalReps[rowIndex].getAddress();
        }
        return null;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String s) {
        // The same non-null filter skips the reload; a null filter always reloads.
        if (filter != null && s != null && filter.equals(s)) {
            return;
        }
        // The filter is recorded before the query, so if the query fails the new filter is kept
        // while the previous rows stay in place.
        filter = s;
        try {
            legalReps = LegalRepresentative.getLegalRepresentativesByName(s);
            // Sorting by name is what lets indexOf() binary-search on the name.
            Arrays.sort(legalReps, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    LegalRepresentative med1 = ((LegalRepresentative) o1);
                    LegalRepresentative med2 = ((LegalRepresentative) o2);
                    return med1.getName().compareTo(med2.getName());
                }
            });
        } catch (CacheException e) {
            // On a cache failure the error is logged and no change event is fired.
            GaldaFen.getLogger(this).severe(e.getLocalizedMessage());
            LogUtils.logException(e);
            return;
        }
        this.fireTableDataChanged();
    }

    public int find(String s) {
        return 0;
    }

    public Object getKey(int row) {
        // A negative row, such as "no selection", gives a null key.
        if (row < 0) {
            return null;
        }
        return legalReps[row].getName();
    }

    public int indexOf(String key) {
        if (legalReps == null) {
            return -1;
        }
        int index = Utils.binarySearch(legalReps, key,
                new AttributeComparator() {

                    public int compare(Object object, Object key) {
                        return ((LegalRepresentative) object).getName().compareTo((String) key);
                    }
                });
        // Any negative search result is reported as -1.
        return index < 0 ? -1 : index;
    }
}
