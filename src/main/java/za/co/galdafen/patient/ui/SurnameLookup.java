/*
 * Gives a text component a popup list of surnames that match what has been typed. The nested table
 * model fetches matching names from the Surnames cache whenever its filter changes, sorts them and
 * shows them in one headerless column. The constructor wraps that model in a LookupTable, joins it
 * to the component through a TableLookupAdaptor and then builds the LookupController. Reading the
 * selection and selecting a name both go through the adaptor.
 */
package za.co.galdafen.patient.ui;

import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.lookup.LookupAdaptor;
import za.co.galdafen.oaf.lookup.LookupController;
import za.co.galdafen.oaf.lookup.LookupTable;
import za.co.galdafen.oaf.lookup.LookupTableModel;
import za.co.galdafen.oaf.lookup.TableLookupAdaptor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class SurnameLookup {

    private static final class SurnameLookupTableModel extends AbstractTableModel implements LookupTableModel {

        public SurnameLookupTableModel() {
        }

        private String[] surnames;
        private String filter;

        /**
         * A repeated filter returns at once without a reload. A null or empty filter empties the
         * list; otherwise column 0 of each cached row becomes a surname. If the cache throws, the
         * error is logged and the old list stays, but the new filter is already stored.
         */
        public void setFilter(String filter) {
            if (Utils.equals(this.filter, filter)) {
                return;
            }

            this.filter = filter;

            if (filter == null || filter.length() == 0) {
                surnames = null;
                this.fireTableDataChanged();
            }
            else {
                try {
                    Object[][] result = CacheManager.getCachedData("Surnames", 0, filter);
                    surnames = new String[result.length];

                    for (int i = 0; i < result.length; i++) {
                        surnames[i] = (String) result[i][0];
                    }

                    // The sorted order is what lets getIndexOf use a binary search.
                    Arrays.sort(surnames);

                    this.fireTableDataChanged();
                }
                catch (CacheException e) {
                    LogUtils.logException(e);
                }
            }
        }

        public int getIndexOf(Object item) {
            // A name that is missing gives a negative insertion-point result, which is not always
            // -1.
            return (item != null && surnames != null) ? Arrays.binarySearch(surnames, item) : -1;
        }

        public Object getItemAt(int index) {
            return (index >= 0 && surnames != null && index < surnames.length) ? surnames[index] : null;
        }

        public int getColumnCount() {
            return 1;
        }

        public int getRowCount() {
            return surnames == null ? 0 : surnames.length;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            // Has no checks here; rows come from getRowCount, which reports 0 while surnames is
            // null.
            return surnames[rowIndex];
        }
    }

    protected LookupAdaptor adaptor;
    protected LookupController controller;

    protected SurnameLookup(final JTextComponent component, int x, int y, int width, int height) {
        final LookupTable table = new LookupTable(new SurnameLookupTableModel());
        table.setTableHeader(null);
        table.setPreferredScrollableViewportSize(new Dimension(width, height));
        // The single column's width is capped at 100, so the default width of 150 gives a column
        // of 100.
        table.getColumnModel().getColumn(0).setPreferredWidth(Math.min(width, 100));
        adaptor = new TableLookupAdaptor(table, component);
        controller = createController(component);
    }

    /**
     * Runs inside the constructor after adaptor is set. An override can use adaptor, but it cannot
     * use its own subclass fields, because they are not yet initialised when it runs.
     */
    protected LookupController createController(final JTextComponent component) {
        return new LookupController(component, adaptor, false);
    }

    public static final SurnameLookup createLookup(final JTextComponent component) {
        return SurnameLookup.createLookup(component, 0, 0, 150, 100);
    }

    public static final SurnameLookup createLookup(final JTextComponent component, int x, int y, int width, int height) {
        return new SurnameLookup(component, x, y, width, height);
    }

    public String getSelectedText() {
        return (String) adaptor.getSelectedItem();
    }

    public void find(String surname) {
        adaptor.setSelectedItem(surname);
    }
}
