/*
 * Table model over all practices, sorted by name once at construction, with a Name column and an
 * MP Number column holding the id. find and indexOf both binary-search that array using the same
 * case-sensitive name comparison as the sort. find turns a negative result into an index, while
 * indexOf accepts only a non-negative result. If loading throws CacheException, practices stays
 * null and the model reports zero rows.
 */
package za.co.galdafen.practice.ui;

import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class PracticeLookupTableModel extends AbstractLookupTableModel {
    Practice[] practices = null;

    public PracticeLookupTableModel() {
        try {
            practices = Practice.getPractices();
            Arrays.sort(practices, new Comparator<Practice>() {
                @Override
                public int compare(Practice c1, Practice c2) {
                    // String.compareTo is case-sensitive, so "Zulu" sorts before "abc" because
                    // uppercase letters have lower code points.
                    return c1.getName().compareTo(c2.getName());
                }
            });
        } catch (CacheException e) {
            LogUtils.logException(e);
        } 
    }

    @Override
    public int getRowCount() {
        if (practices == null) return 0;
        return practices.length;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (practices == null) return null;
        Practice p = practices[rowIndex];
        switch (columnIndex) {
            case 0:
                return p.getName();
            case 1: 
                return p.getId();
        }
        return null;
    }

    @Override
    public int find(String text) {
        int index = Utils.binarySearch(practices, text, new AttributeComparator<Practice, String>() {
            @Override
            public int compare(Practice c, String namePrefix) {
                return c.getName().compareTo(namePrefix);
            }
        });
        if (index < 0) {
            // A negative result r becomes |r| - 1. For example, -3 becomes 2.
            index = Math.abs(index) - 1;
        }
        // An index equal to the array length, past the last name, becomes -1.
        if (index >= practices.length) {
            index = -1;
        }
        return index;
    }

    @Override
    public Object getKey(int row) {
        // Row -1, meaning no selection, gives a null key instead of an array index error.
        if (row < 0) {
            return null;
        }
        return practices[row].getId();
    }

    public Practice getPractice(int row) {
        return practices[row];
    }

    @Override
    public int indexOf(String selectedObjectText) {
        if (practices == null) return -1;
        int index = Utils.binarySearch(practices, selectedObjectText, new AttributeComparator<Practice, String>() {
            @Override
            public int compare(Practice c, String namePrefix) {
                // This comparison is case-sensitive, matching the order the array is sorted in.
                return c.getName().compareTo(namePrefix);
            }
        });
        // Any negative search result is reported as -1.
        return (index < 0 ? -1 : index); 
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0: return "Name";
            case 1: return "MP Number";
        }
        // Columns other than 0 and 1 use the superclass's column name.
        return super.getColumnName(columnIndex);
    }

}
