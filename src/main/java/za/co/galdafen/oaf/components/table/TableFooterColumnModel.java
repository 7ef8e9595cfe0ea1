/*
 * Defines the operations for keeping the ordered set of footer columns: add, remove, insert at a
 * position, move, look up by index and enumerate.
 */
package za.co.galdafen.oaf.components.table;

import java.util.Enumeration;

public interface TableFooterColumnModel {

  void addColumn(TableFooterColumn column);

  void removeColumn(TableFooterColumn column);

  public int getColumnCount();

  Enumeration<TableFooterColumn> getColumns();

  TableFooterColumn getColumn(int columnIndex);

  void moveColumn(int columnIndex, int newIndex);

  void insertColumnAt(TableFooterColumn column, int newIndex);

}
