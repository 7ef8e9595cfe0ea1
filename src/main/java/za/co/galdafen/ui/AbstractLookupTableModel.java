package za.co.galdafen.ui;

import javax.swing.table.AbstractTableModel;

/**
 * An abstract superclass for all the Lookup Table Models.
 * It contains 'find' of a key in the Table
 */
public abstract class AbstractLookupTableModel extends AbstractTableModel {

    /**
     * Returns a row index for the given key, as defined by the subclass.
     */
    public abstract int find(String s);

    public abstract int indexOf(String s);

    public abstract Object getKey(int row);
}
