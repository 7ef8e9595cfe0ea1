/*
 * Read-only model listing all charge rates with code, description, parent, procedure list and the
 * three markups. It loads the rates on construction and again on reloadRates, showing a cache
 * failure to the user instead of throwing. getSelectedRate maps a model row back to its ChargeRate
 * for the panel's edit and remove actions.
 */
package za.co.galdafen.administration.ui;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.ui.GaldaFen;

public class RateTableModel
        extends AbstractTableModel
{
    /**
     * Null when loading failed; the model then shows only the trailing empty row.
     */
    private ChargeRate[] chargeRates;
    private String[] colNames =
    {
            "Code", "Description", "Parent", "Proclist", "Rooms Markup %", "Hosp Markup %",
            "Day Clinic Markup %"
    };

    public static final int COLUMN_CODE = 0;
    public static final int COLUMN_DESCR = 1;
    public static final int COLUMN_PARENT = 2;
    public static final int COLUMN_PROCLIST = 3;
    public static final int COLUMN_ROOMS_MARKUP = 4;
    public static final int COLUMN_HOSPITAL_MARKUP = 5;
    public static final int COLUMN_DAY_CLINIC_MARKUP = 6;


    public RateTableModel()
    {
        try
        {
            chargeRates = ChargeRate.getAll();
        }
        catch (CacheException e)
        {
            GaldaFen.showException(e);
        }
    }

    @Override
    public String getColumnName(int column)
    {
        return colNames[column];
    }

    public int getRowCount()
    {
        // One row more than there are rates: three rates give four rows, the last of which
        // getValueAt fills with nulls.
        return (chargeRates == null ? 0 : chargeRates.length) + 1;
    }

    public int getColumnCount()
    {
        return colNames.length;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        switch (columnIndex)
        {
            case COLUMN_CODE:
            case COLUMN_DESCR:
            case COLUMN_PARENT:
            case COLUMN_PROCLIST:
                return String.class;
            case COLUMN_ROOMS_MARKUP:
            case COLUMN_DAY_CLINIC_MARKUP:
            case COLUMN_HOSPITAL_MARKUP:
                return Double.class;
            default:
                return Object.class;
        }
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Rows at or past the array length, and any unknown column, fall through to null.
        if (chargeRates != null && rowIndex < chargeRates.length)
        {
            if (columnIndex == COLUMN_CODE) return chargeRates[rowIndex].getChargeRateCode();
            else if (columnIndex == COLUMN_DESCR) return chargeRates[rowIndex].getDescription();
            else if (columnIndex == COLUMN_PARENT) return chargeRates[rowIndex].getParentCode();
            else if (columnIndex == COLUMN_ROOMS_MARKUP)
            {
                // A markup of exactly zero is shown as an empty cell rather than 0.0.
                if (chargeRates[rowIndex].getRoomsMarkup() == 0) return null;
                else return chargeRates[rowIndex].getRoomsMarkup();
            }
            else if (columnIndex == COLUMN_HOSPITAL_MARKUP)
            {
                if (chargeRates[rowIndex].getHospitalMarkup() == 0) return null;
                else return chargeRates[rowIndex].getHospitalMarkup();
            }
            else if (columnIndex == COLUMN_DAY_CLINIC_MARKUP)
            {
                if (chargeRates[rowIndex].getDayClinicMarkup() == 0) return null;
                else return chargeRates[rowIndex].getDayClinicMarkup();
            }
            else if (columnIndex == COLUMN_PROCLIST) return chargeRates[rowIndex].getProcList();
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    /**
     * rowIndex must be a model index below the number of rates; the panel converts view rows
     * before calling.
     */
    public ChargeRate getSelectedRate(int rowIndex)
    {
        return chargeRates[rowIndex];
    }

    public void reloadRates()
    {
        try
        {
            chargeRates = ChargeRate.getAll();
            // Listeners are notified only when loading succeeds; on failure the previous rates
            // stay in place.
            fireTableDataChanged();
        }
        catch (CacheException e)
        {
            GaldaFen.showException(e);
        }
    }
}
