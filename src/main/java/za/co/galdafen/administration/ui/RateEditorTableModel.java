/*
 * Backs the unit-value editor grid for one charge rate: each row is a unit value code and its
 * description, followed by the rate's value for rooms, hospital and day clinic. Rows come from the
 * rate when it has a code, otherwise from the full list of unit value codes. Edits are written
 * straight into the held ChargeRate, after which the rows are reloaded and listeners told the data
 * changed; setRate swaps the rate through that same reload.
 */
package za.co.galdafen.administration.ui;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.medicalaids.PlaceOfService;

public class RateEditorTableModel extends AbstractTableModel
{
    /**
     * Rate whose unit values are shown and edited; when null the value columns read as empty and
     * edits are ignored.
     */
    private ChargeRate chargeRate;
    
    /**
     * Rows of code and description pairs, read through CODE_IDX and DESC_IDX; the code is the key
     * passed to getUnitValue and setUnitValue.
     */
    private String[][] units;

    private static final int CODE_IDX = 0;
    private static final int DESC_IDX = 1;
    public static final int ROOMS_IDX = 0;
    public static final int HOSP_IDX = 1;
    public static final int DAY_CLINIC_IDX = 2;

    public RateEditorTableModel(ChargeRate chargeRate)
    {
        this.chargeRate = chargeRate;
        if (chargeRate != null && chargeRate.getChargeRateCode() != null)
            units = chargeRate.getUnitValueCodes();
        else
            units = ChargeRate.getAllUnitValueCodes();
    }

    /**
     * Order must match the COLUMN_ constants below, since those indices choose both the header and
     * the cell contents.
     */
    private String[] colNames = { "Code", "Description", "Rooms", "Hosp", "Day Clinic" };

    public static final int COLUMN_CODE = 0;
    public static final int COLUMN_DESCR = 1;
    public static final int COLUMN_ROOMS = 2;
    public static final int COLUMN_HOSP = 3;
    public static final int COLUMN_DAY_CLINIC = 4;

    public int getRowCount()
    {
        return units == null ? 0 : units.length;
    }

    public int getColumnCount()
    {
        return colNames.length;
    }

    @Override
    public String getColumnName(int column) { return colNames[column]; }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Each value column maps to a place of service ordinal; a NaN value means none is set and
        // is returned as null so the cell shows empty, and a NullPointerException from the lookup
        // gives an empty cell too.
        if (columnIndex == COLUMN_CODE) return units[rowIndex][CODE_IDX];
        else if (columnIndex == COLUMN_DESCR) return units[rowIndex][DESC_IDX];
        else if (columnIndex == COLUMN_ROOMS && chargeRate != null)
        {
            try
            {
                return Double.isNaN(chargeRate.getUnitValue(units[rowIndex][CODE_IDX], PlaceOfService.ROOMS.ordinal())) ? null : chargeRate.getUnitValue(units[rowIndex][CODE_IDX], PlaceOfService.ROOMS.ordinal());
            }
            catch (NullPointerException e)
            {
                return null;
            }
        }
        else if (columnIndex == COLUMN_HOSP && chargeRate != null)
        {
            try
            {
               return Double.isNaN(chargeRate.getUnitValue(units[rowIndex][CODE_IDX], PlaceOfService.HOSPITAL.ordinal())) ? null : chargeRate.getUnitValue(units[rowIndex][CODE_IDX], PlaceOfService.HOSPITAL.ordinal());
            }
            catch (NullPointerException e)
            {
                return null;
            }
        }
        else if (columnIndex == COLUMN_DAY_CLINIC && chargeRate != null)
        {
            try
            {
                return Double.isNaN(chargeRate.getUnitValue(units[rowIndex][CODE_IDX], PlaceOfService.DAY_CLINIC.ordinal())) ? null : chargeRate.getUnitValue(units[rowIndex][CODE_IDX], PlaceOfService.DAY_CLINIC.ordinal());
            }
            catch (NullPointerException e)
            {
                return null;
            }
        }
        else return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        // Declaring Double for the three value columns lets JTable use its numeric renderer and
        // editor, so setValueAt receives Double objects for them.
        switch (columnIndex)
        {
            case COLUMN_CODE:
            case COLUMN_DESCR:
                return String.class;
            case COLUMN_ROOMS:
            case COLUMN_DAY_CLINIC:
            case COLUMN_HOSP:
                return Double.class;
            default:
                return Object.class;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // Only user-defined rates without a parent can be edited, and then only the three
        // place-of-service columns.
        if (chargeRate != null && chargeRate.isUserDefined() && !chargeRate.hasParent())
            return columnIndex == COLUMN_HOSP || columnIndex == COLUMN_ROOMS || columnIndex == COLUMN_DAY_CLINIC;
        else 
            return false;    
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
        // A null value, as from an emptied cell, leaves the stored unit value unchanged.
        if (columnIndex == COLUMN_HOSP && chargeRate != null && value != null)
        {
            chargeRate.setUnitValue(units[rowIndex][CODE_IDX], (Double) value, PlaceOfService.HOSPITAL.ordinal());
        }
        
        if (columnIndex == COLUMN_ROOMS && chargeRate != null && value != null)
        {
            chargeRate.setUnitValue(units[rowIndex][CODE_IDX], (Double) value, PlaceOfService.ROOMS.ordinal());
        }
        
        if (columnIndex == COLUMN_DAY_CLINIC && chargeRate != null && value != null)
        {
            chargeRate.setUnitValue(units[rowIndex][CODE_IDX], (Double) value, PlaceOfService.DAY_CLINIC.ordinal());
        }
        // Reloading after every edit picks up any change in the rate's code list and repaints all
        // rows.
        refresh();
    }
    
    public void refresh()
    {
    	updateUnitCodes();
        fireTableDataChanged();
    }

    public void setRate(ChargeRate chargeRate)
    {
        this.chargeRate = chargeRate;
        refresh();
    }

    /**
     * Same choice as the constructor, so a rate without a code falls back to every unit value
     * code.
     */
    private void updateUnitCodes()
    {
        if (chargeRate != null && chargeRate.getChargeRateCode() != null)
            units = chargeRate.getUnitValueCodes();
        else 
            units = ChargeRate.getAllUnitValueCodes();
    }

    public String[][] getUnits()
    { 
    	return units;
    }
}
