/*
 * Attaches a pop-up list of the distinct descriptions stored on bill items to a text component,
 * narrowed to those containing the given filter. The private table model runs the query in
 * setFilter and keeps the results sorted. It answers index and item lookups from that array.
 * TableLookupAdaptor links the table to the target, and createController builds the
 * LookupController around the target and that adaptor. getSelectedText and find read and set the
 * adaptor's selected item.
 */
package za.co.galdafen.payments.ui;

import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.oaf.lookup.LookupAdaptor;
import za.co.galdafen.oaf.lookup.LookupController;
import za.co.galdafen.oaf.lookup.LookupTable;
import za.co.galdafen.oaf.lookup.LookupTableModel;
import za.co.galdafen.oaf.lookup.TableLookupAdaptor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class DescriptionLookup {

    protected LookupAdaptor adaptor;
    protected LookupController controller;

    private final static class DescriptionLookupTableModel extends AbstractTableModel implements LookupTableModel {

        private String[] descriptions;
        private String filter;

        public DescriptionLookupTableModel() {
        }

        public void setFilter(String filter) {
            // An unchanged filter skips both the query and the change event.
            if (Utils.equals(this.filter, filter)) {
                return;
            }

            // The filter is stored before the query runs. After a CacheException, calling again
            // with the same filter returns early and the earlier list stays.
            this.filter = filter;

            // A null or empty filter clears the list instead of querying.
            if (filter == null || filter.length() == 0) {
                this.descriptions = null;
                fireTableDataChanged();
            } else {
                try {
                    // Matches rows with the fixed code '0000' whose description contains the
                    // filter anywhere, e.g. "ray" matches "X-ray"; the filter goes through
                    // SQLUtils.escapeString before being joined into the SQL.
                    Object[][] descriptions = CacheManager.executeQuery("SELECT DISTINCT DESCRIPTION FROM BILLITEM WHERE CODE = '0000' AND DESCRIPTION LIKE '%" +  SQLUtils.escapeString(filter) + "%'");

                    this.descriptions = new String[descriptions.length];
                    for (int i = 0; i < descriptions.length; i++) {
                        this.descriptions[i] = (String)descriptions[i][0];
                    }

                    // Sorting is what allows the binary search in getIndexOf.
                    Arrays.sort(this.descriptions);
                    fireTableDataChanged();
                } catch (CacheException ex) {
                    LogUtils.logException(ex);
                }
            }
        }

        public int getIndexOf(Object value) {
            if (value == null || descriptions == null) {
                return -1;
            }

            // Gives the index when found and a negative insertion point otherwise, not necessarily
            // -1.
            return Arrays.binarySearch(descriptions, value);
        }

        public Object getItemAt(int row) {
            // Out-of-range rows and an empty list give null.
            return row >= 0 && descriptions != null && row < descriptions.length ? descriptions[row] : null;
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            return descriptions == null ? 0 : descriptions.length;
        }

        @Override
        public Object getValueAt(int row, int col) {
            // Relies on the table asking only for rows below getRowCount, which is 0 while
            // descriptions is null.
            return descriptions[row];
        }

    }

    protected DescriptionLookup(JTextComponent target, int x, int y, int width, int height) {
        LookupTable lookup = new LookupTable(new DescriptionLookupTableModel());
        lookup.setTableHeader(null);
        lookup.setPreferredScrollableViewportSize(new Dimension(width, height));
        // The single column is at most 100 wide, and narrower when the requested width is smaller.
        lookup.getColumnModel().getColumn(0).setPreferredWidth(Math.min(width, 100));
        adaptor = new TableLookupAdaptor(lookup, target);

        controller = createController(target);
    }

    /**
     * Called from the constructor after adaptor is set, so an override can use the adaptor.
     */
    protected LookupController createController(JTextComponent target) {
        return new LookupController(target, adaptor, false);
    }

    public final static DescriptionLookup createLookup(JTextComponent target) {
        // Default pop-up size is 150 by 100 at position 0, 0.
        return createLookup(target, 0, 0, 150, 100);
    }

    public final static DescriptionLookup createLookup(JTextComponent target, int x, int y, int width, int height) {
        return new DescriptionLookup(target, x, y, width, height);
    }

    public String getSelectedText() {
        return (String)adaptor.getSelectedItem();
    }

    public void find(String text) {
        adaptor.setSelectedItem(text);
    }

}
