package za.co.galdafen.oaf.lookup;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Specialized table used to create a table based lookup.
 * <p>
 * Auto resize mode is set to <code>AUTO_RESIZE_LAST_COLUMN</code> and the row
 * selection model is activated, i.e. <code>rowSelectionAllowed</code> is 
 * <code>true</code> and <code>cellSelectionEnabled</code> is 
 * <code>false</code>.
 *
 */
public class LookupTable extends JTable {
  
  /**
   * Creates a new lookup table with the specified data model, column model and 
   * selection model. 
   *
   * @param model the table data model.
   * @param columns the table column model.
   * @param selectionModel the table selection model.
   */
  public LookupTable(LookupTableModel model, TableColumnModel columns, ListSelectionModel selectionModel) {
  
    super(model, columns, selectionModel);
    initialize();
  }


  /**
   * Creates a new lookup table with the specified data model, column model and 
   * a default selection model. 
   * 
   * @param model the table data model.
   * @param columns the table column model.
   */
  public LookupTable(LookupTableModel model, TableColumnModel columns) {
  
    super(model, columns);
    initialize();
  }


  /**
   * Creates a new lookup table with the specified data model and default 
   * column model and selection model. 
   * 
   * @param model the table data model.
   */
  public LookupTable(LookupTableModel model) {
  
    // JTable's constructor calls the overridden setModel(), so the model type is checked before
    // initialize() runs.
    super(model);
    initialize();
  }

  
  /**
   * Helper method to perform common initialization on the object.
   */
  private void initialize() {
    
    // remove the table's print action
    getActionMap().remove("print");
    
    // ensure that the last column is resized to fill the table viewport
    autoResizeMode = AUTO_RESIZE_LAST_COLUMN;
    
    // row selection only
    rowSelectionAllowed = true;
    // The protected fields are set directly, so no property change events fire during
    // construction.
    cellSelectionEnabled = false;
  }


  /**
   * Only accepts models of type {@link LookupTableModel}.
   */
  public void setModel(TableModel model) {
  
    // A null model is rejected here as well, because null is not an instance of LookupTableModel.
    if (!(model instanceof LookupTableModel)) {
      throw new IllegalArgumentException("Table Model must be of type LookupTableModel.");
    }
    super.setModel(model);
  }


  /**
   * Returns the currently selected item in this table.
   *  
   * @return the current item or <code>null</code> if no item is selected.
   */
  public Object getSelectedItem() {
    
    // With nothing selected, getSelectedRow() returns -1, and the model is asked for index -1.
    return ((LookupTableModel)getModel()).getItemAt(getSelectedRow());
  }

  
  public void setSelectedItem(Object item) {
    
    // An item that is not in the model, including one removed by the current filter, clears the
    // selection.
    int index = ((LookupTableModel)getModel()).getIndexOf(item);
    if (index < 0) {
      getSelectionModel().clearSelection();
    } else {
      getSelectionModel().setSelectionInterval(index, index);
    }
  }


  public void setFilter(String filter) {
    ((LookupTableModel)getModel()).setFilter(filter);
  }
  
}
