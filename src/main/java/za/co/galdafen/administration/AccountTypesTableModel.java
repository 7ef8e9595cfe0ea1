package za.co.galdafen.administration;

import java.util.ArrayList;

import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;

/**
 * AccountTypesTableModel is a ValidatingTableModel that holds a list of AccountTypes
 * 
 * 
 */
final class AccountTypesTableModel extends ValidatingTableModel
{
    /** Column index of the description */
    public static final int COLUMN_DESCRIPTION = 0;
    /** Private Column Count */
    private static final int COLUMN_COUNT = 1;
    /** The String representations of the column names */
    private static final String[] colNames =
    { "Description" };
    /** The Account Types being represented */
    private ArrayList<AccountTypes.Types> types;
    /** The highest AccountType code in use */
    private int max = 0;

    /**
     * Construct a new AccountTypesTableModel containing the provided array of account types
     * @param initialTypes Types[] instances to model
     */
    public AccountTypesTableModel(AccountTypes.Types[] initialTypes)
    {
        types = new ArrayList<AccountTypes.Types>();
        for (int i = 0; i < initialTypes.length; i++)
        {
            types.add(initialTypes[i]);
            // max tracks the highest existing code so new rows get the next free number, e.g.
            // codes 1, 4 and 2 give a next code of 5.
            if (initialTypes[i].code > max)
                max = initialTypes[i].code;
        }
    }

    /*
     * Return the row count, including an empty row for new entries
     */
    @Override
    public int getRowCount()
    {
        // One extra blank row at the end takes new entries.
        return types.size() + 1;
    }

    /*
     * Return the correct column count
     */
    @Override
    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }

    /*
     * Return the configured column name
     */
    @Override
    public String getColumnName(int column)
    {
        return colNames[column];
    }

    /*
     * Retrieve the data from the table.
     */
    @Override
    public Object getValueAt(int row, int column)
    {
        // The blank entry row reads as null in every column.
        if (row >= this.types.size()) return null;
        AccountTypes.Types type = types.get(row);
        switch (column)
        {
            case COLUMN_DESCRIPTION:
                // A type with no description shows "*".
                return (type.description == null)? "*" : type.description;
            default:
                return null;
        }
    }

    /*
     * Update the data in the table
     */
    @Override
    public boolean setCellValue(Object value, int row, int column)
    {
        // type is null when the edit is on the blank entry row.
        AccountTypes.Types type = (row >= this.types.size()) ? null : types.get(row);
        switch (column)
        {
            case COLUMN_DESCRIPTION:
               return setDescription(type, (String)value, row, column);
        }
        return true;
    }

    /**
     * Update the Description of an account type in the table
     * @param type Types being edited
     * @param value String entered as a description
     * @param row int row of the description
     * @param column int column being updated
     */
    private boolean setDescription(AccountTypes.Types type, String value, int row, int column)
    {
        String trimmed = (value == null) ? "" : value.trim();
        // Clearing the text deletes the row; clearing the blank row does nothing.
        if (trimmed.length() == 0)
        {
            if (type != null)
            {
                types.remove(type);
                fireTableRowsDeleted(row, row);
            }
        }
        else if (type == null || type.description == null || !type.description.equals(trimmed))
        {
            if (type == null)
            {
                type = new AccountTypes.Types();
                type.description = trimmed;
                // Codes are never reused within this model, even after a row is deleted.
                this.max++;
                type.code = this.max;
                types.add(type);
                fireTableRowsInserted(row, row);
            }
            type.description = trimmed;
            fireTableRowsUpdated(row, row);
        }
         return true;
    }

    /*
     * Determine if a cell is editable
     */
    @Override
    public boolean isCellEditable(int row, int column)
    {
        // The description column is always editable, including on the blank row.
        return column == COLUMN_DESCRIPTION || row < types.size();
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        switch (column)
        {
            case COLUMN_DESCRIPTION:
                return String.class;
            default:
                return super.getColumnClass(column);
        }
    }

    // ---------------------------------------
    // Convenience Calls
    // ---------------------------------------
    public AccountTypes.Types getSettings(int row)
    {
        if (row >= 0 && row < this.types.size()) return this.types.get(row);
        return null;
    }

    public AccountTypes.Types[] getTypes()
    {
        AccountTypes.Types[] a = new AccountTypes.Types[types.size()];
        return types.toArray(a);
    }

    public int getColumnIndex(String columnName)
    {
        // Always 0, since the model has a single column.
        return 0;
    }

    public int getIndexOf(Object item)
    {
        if (item == null) return -1;
        int index = 0;
        for (AccountTypes.Types t : types)
        {
            if (item.equals(t)) return index;
            index++;
        }
        return -1;
    }
 }
