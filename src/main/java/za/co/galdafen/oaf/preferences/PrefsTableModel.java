package za.co.galdafen.oaf.preferences;

import java.beans.Beans;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Two columns, Name and Value; an optional trailing empty row follows the key/value rows.
 */
public class PrefsTableModel extends AbstractTableModel {

    private ArrayList<PrefKeyValue> prefKeyValue = null;
    
    private boolean emptyRowVisible = true;
    
    public final static int PREF_NAME = 0;
    public final static int PREF_VALUE = 1;

    private static final String[] colNames = {
            "Name",
            "Value",
    };

    public PrefsTableModel() {
        super();
    }
    
    public PrefsTableModel(boolean emptyRowVisible) {
        this.emptyRowVisible = emptyRowVisible;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName( int column ) {
        return colNames[column];
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return colNames.length;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        if (emptyRowVisible) {
            // The extra row is the empty row; with no data set yet, the table still has exactly
            // one row.
            return 1 + (prefKeyValue == null ? 0 : prefKeyValue.size());
        } else {
            return (prefKeyValue == null ? 0 : prefKeyValue.size());
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt( int rowIndex, int columnIndex ) {
        // Rows past the data, including the empty row, return null in both columns.
        if( prefKeyValue != null && rowIndex < prefKeyValue.size() ) {
            PrefKeyValue keyval = prefKeyValue.get( rowIndex );
            switch (columnIndex) {
            case PREF_NAME:
                return keyval.key;
            case PREF_VALUE:
                return keyval.value;
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable( int rowIndex, int columnIndex ) {
        // Only the Value column of a real row can be edited; names and the empty row are
        // read-only.
        if( prefKeyValue != null && rowIndex < prefKeyValue.size() ) {
            switch (columnIndex) {
            case PREF_VALUE:
                return true;
            }
            return false;
        } else
            return false;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
     */
    public void setValueAt( Object aValue, int rowIndex, int columnIndex ) {
        PrefKeyValue pr = null;
        // Throws a NullPointerException if no key values have been set yet; an edit to the empty
        // row gets a null pair and is ignored.
        if( rowIndex < prefKeyValue.size() ) {
            pr = prefKeyValue.get( rowIndex );
        }
        switch (columnIndex) {
        case PREF_VALUE:
            setValue( (String) aValue, pr );
            break;
        }
    }

    public Class<?> getColumnClass( int columnIndex ) {
        // treat all columns as String, it is up to the renderers to display accordingly
        return String.class;
    }

    /**
     * Set the value of a key/value pair
     * @param val the new value
     * @param pr the key/value pair, may be null
     * @return always true
     */
    private boolean setValue( String val, PrefKeyValue pr ) {
        // Only the in-memory pair changes; nothing is written back to the preferences node.
        if( pr != null ) {
            pr.value = val;
        }
        return true;
    }

    /**
     * @param prefKeyValue
     */
    public void setKeyValues( ArrayList<PrefKeyValue> prefKeyValue ) {
        // In a GUI builder the data is ignored so the table stays empty.
        if (Beans.isDesignTime() == false) {
            this.prefKeyValue = prefKeyValue;
            fireTableDataChanged();
        }
    }
    
    public ArrayList<PrefKeyValue> getKeyValues() {
        return this.prefKeyValue;
    }

    /**
     * @param row
     * @return the key/value pair at the row, or null if there is none
     */
    public PrefKeyValue getPrefKeyValue( int row ) {
        if ( prefKeyValue != null && row >= 0 && row < prefKeyValue.size() ) {
            return prefKeyValue.get( row );
        } else
            return null;
    }

    /**
     * 
     * @param row
     */
    public void delete( int row ) {
        // Throws a NullPointerException when no key values have been set.
        if ( row > -1 && row < prefKeyValue.size() ) {
            prefKeyValue.remove( row );
            fireTableRowsDeleted( row, row );
        }
    }

    /**
     * @return Returns the emptyRowVisible.
     */
    public boolean isEmptyRowVisible() {
        return emptyRowVisible;
    }

    /**
     * @param emptyRowVisible The emptyRowVisible to set.
     */
    public void setEmptyRowVisible( boolean emptyRowVisible ) {
        this.emptyRowVisible = emptyRowVisible;
        fireTableDataChanged();
    }
}
