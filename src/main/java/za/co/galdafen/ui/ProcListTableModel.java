package za.co.galdafen.ui;

import java.util.Arrays;

import za.co.galdafen.practice.Practice;

/**
 * This class is used to populate a table with the available procedure lists.
 */
class ProcListTableModel extends AbstractLookupTableModel {

    /**
     * Kept sorted so that binarySearch in find and indexOf works.
     */
    private String[] data;

    private static final String PROC_LIST_STD = "STD";

    private static final String PROC_LIST_INS = "INS";

    /**
     * 
     * @return a new model filled with the procedure lists
     */
    static ProcListTableModel getProcListTableModel() {
        ProcListTableModel model = new ProcListTableModel();
        model.setData();
        return model;
    }

    /**
     * The column which acts as the searchable table column
     */
    private int keyCol = 0;

    /**
     * Constructor
     */
    protected ProcListTableModel() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        return data.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return 1;
    }

    /**
     * Fills the model with the practice's procedure list and the standard lists, sorted.
     */
    public void setData() {
        // Filled only once; later calls just re-sort it. The practice's list is added unless it is
        // "STD", which avoids a duplicate. A practice list of "INS" would still appear twice.
        if (data == null) {
            if (Practice.getInstance().getType().getProcedureList().equals(PROC_LIST_STD)) {
                data = new String[] { PROC_LIST_STD, PROC_LIST_INS };
            } else {
                data = new String[] { Practice.getInstance().getType().getProcedureList(), PROC_LIST_STD,
                        PROC_LIST_INS };
            }
        }

        Arrays.sort(data);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col) {
        if (row < 0)
            return null;
        return data[row];
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.ui.AbstractLookupTableModel#find(java.lang.String)
     */
    @Override
    public int find(String findString) {
        if (data == null) {
            return -1;
        }

        // A miss returns -(insertion point) - 1. For example, searching "I" in {"INS","STD"} gives
        // -1, meaning it would go before every entry, so the first entry is offered.
        int index = Arrays.binarySearch(data, findString);
        if (index < 0) {
            // Converts a miss to its insertion point. For example, -2 becomes 1, the next larger
            // entry.
            index = Math.abs(index) - 1;
        }
        // Past the last entry, so there is no following row.
        if (index >= data.length) {
            return -1;
        }

        return index;
    }

    /**
     * {@inheritDoc}
     */
    public Object getKey(int row) {
        if (data == null || row < 0) {
            return null;
        }

        return getValueAt(row, getKeyCol());
    }

    /**
     * 
     * @return column to use as key for searching the table
     */
    private int getKeyCol() {
        return keyCol;
    }

    /**
     * {@inheritDoc}
     */
    public int indexOf(String name) {
        if (data == null || name == null) {
            return -1;
        }

        int index = Arrays.binarySearch(data, name);

        // Exact matches only, unlike find.
        return index >= 0 ? index : -1;
    }

    public int indexOfKey(Object key) {
        return indexOf((String) key);
    }
}
