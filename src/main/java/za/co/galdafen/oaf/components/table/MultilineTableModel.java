package za.co.galdafen.oaf.components.table;

import javax.swing.table.TableModel;

import za.co.galdafen.utils.Copyright;

/**
 * A special TableModel implementing support for tableonly multiline rendering.
 */
@Copyright("2007 Example Vendor")
public interface MultilineTableModel extends TableModel {
  
  /**
   * Returns the row ordinal for the given row.
   * @param row the row to get the ordinal for.
   * @return an integer representing the ordinal for the given row.
   */
  public int getRowOrdinal(int row);

}
