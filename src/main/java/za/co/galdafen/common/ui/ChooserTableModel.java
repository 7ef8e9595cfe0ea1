package za.co.galdafen.common.ui;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;

/**
 * Table model that displays the data from a chooser model.
 */
final class ChooserTableModel extends AbstractTableModel
{

    private JXTable table;

    private ChooserModel chooserModel;

    private TableColumnModelExt columnModel;

    /**
     *
     * @param table the table showing this model
     * @param columnModel the column model of the table
     */
    public ChooserTableModel(JXTable table, TableColumnModelExt columnModel)
    {
        this.table = table;
        this.columnModel = columnModel;
    }

    /**
     * @return the model
     */
    public ChooserModel getChooserModel()
    {
        return chooserModel;
    }

    /**
     * @param model the model to set
     */
    public void setChooserModel(ChooserModel model)
    {
        this.chooserModel = model;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount()
    {
        return columnModel.getColumnCount();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount()
    {
        return chooserModel == null ? 0 : chooserModel.getRowCount();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // The column is found by its model index among all columns, hidden ones included.
        TableColumnExt columnExt = getColumnExtForModelIndex(columnIndex);
        Object identifier = columnExt.getIdentifier();
        // A null chooser model gives empty cells instead of an exception.
        return chooserModel == null ? null : chooserModel.getValue(rowIndex, (String) identifier);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // Looks up the column through its view index, so editability comes from the column found
        // that way.
        int idx = table.convertColumnIndexToView(columnIndex);
        return columnModel.getColumnExt(idx).isEditable();
    }

    /**
     * @param selectedIndex the row index
     * @return the item of the chooser model at that row
     */
    public Object getItemAt(int selectedIndex)
    {
        // Unlike getRowCount, this method requires a chooser model to have been set.
        return chooserModel.getItem(selectedIndex);

    }

    private TableColumnExt getColumnExtForModelIndex(int modelIndex)
    {
        for (TableColumn column : columnModel.getColumns(true))
        {
            if (column.getModelIndex() == modelIndex && column instanceof TableColumnExt)
            {
                return (TableColumnExt) column;
            }
        }
        return null;
    }
}
