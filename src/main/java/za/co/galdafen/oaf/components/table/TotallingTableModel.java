package za.co.galdafen.oaf.components.table;

import javax.swing.table.TableModel;

/**
 * Provides an abstraction for table models that have certain summable cells. The method {@link TotallingTableModel#getSummableCellValue(int, int)} returns the value
 * of the cell that is summable.
 * 
 */
public interface TotallingTableModel extends TableModel {

  /**
   * Only columns for which this returns true are meant to be totalled through
   * getSummableCellValue.
   */
  public boolean isColumnSummable(int columnIndex);

  public Number getSummableCellValue(int rowIndex, int columnIndex);

}
