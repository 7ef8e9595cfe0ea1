package za.co.galdafen.oaf.components.table;

import javax.swing.table.AbstractTableModel;

/**
 * An extension of {@link AbstractTableModel} that allows for validation of input parameters prior
 * to setting them. Also allows for the method {@link #resetValue()} to check if the old value
 * must be restored into the cell.
 */
public abstract class ValidatingTableModel extends AbstractTableModel {

  /**
   * Set by subclasses when validation fails, so the caller can put oldValue back into the cell.
   */
  protected boolean resetValue;
  protected Object oldValue;

  /**
   * Validates and sets the value of the given cell.
   * 
   * @param value
   *          the value to set
   * @param rowIndex
   *          the row index of the cell being modified
   * @param columnIndex
   *          the column index of the cell being modified
   * @return the result of the validation
   */
  public abstract boolean setCellValue(Object value, int rowIndex, int columnIndex);

  /**
   * Checks whether the cell will be reset to the old value.
   * 
   * @return <code>true</code> if the reset value is requested.
   */
  public boolean resetValue() {
    return resetValue;
  }

  /**
   * Returns the old value of the cell prior to being edited.
   * 
   * @return the previous value of the cell
   */
  public Object getOldValue() {
    return oldValue;
  }

  /**
   * These methods map a column name or a row bean to its index, and their behaviour when there is
   * no match is left to subclasses.
   */
  public abstract int getColumnIndex(String columnName);

  public abstract int getIndexOf(Object bean);

}
