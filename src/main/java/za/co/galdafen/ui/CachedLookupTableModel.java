/*
 * Shows a named list held by CacheManager as a read-only table; its sizes are fetched at creation,
 * but the rows are fetched only on the first getValueAt. find and indexOf binary-search the rows
 * on the sort column, so they return -1 until a cell has been read. getKey and indexOfKey use the
 * key column, which by default is the last column of the cached rows.
 */
package za.co.galdafen.ui;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Table model for cached list.
 */
class CachedLookupTableModel extends AbstractLookupTableModel
{
  /** Name of the list to be cached */
  private String listName;
  /** Columns to display */
  private String columns;
  /** Number of rows to display */
  private int rowCount;
  /** Number of columns to display */
  private int colCount;
  /** The column to sort on */
  private int sortColumn;
  /** The data held in the cache */
  private Object[][] data;

  static CachedLookupTableModel getCachedLookupTableModel(String listName,
      int sortColumn)
  {
    return getCachedLookupTableModel(listName, "*", sortColumn);
  }

  static CachedLookupTableModel getCachedLookupTableModel(String listName,
      String columns, int sortColumn)
  {
    try
    {
      // One column fewer than the cache holds is reported, so the table does not show the last
      // column, which is used as the key.
      int cachedColumnCount = CacheManager.getCachedDataColumns(listName,
          columns) - 1;
      int cachedDataCount = CacheManager.getCachedDataSize(listName);
      /**
       * Create a new CachedLookupTableModel instance
       */
      CachedLookupTableModel model = new CachedLookupTableModel();
      model.listName = listName;
      model.rowCount = cachedDataCount;
      model.colCount = cachedColumnCount;
      model.sortColumn = sortColumn;
      model.columns = columns;
      return model;
    }
    catch (CacheException e)
    {
      LogUtils.logException(e);
      // Callers get null when the cache fails and must check for it.
      return null;
    }
  }

  private int keyCol = -1;

  protected CachedLookupTableModel()
  {

  }

  public int getRowCount()
  {
    return rowCount;
  }

  public int getColumnCount()
  {
    return colCount;
  }

  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if (data == null)
    {
      try
      {
        // If the fetch fails, data stays null and the next read tries again.
        data = CacheManager.getCachedData(listName, columns, sortColumn);
      }
      catch (CacheException e)
      {
        LogUtils.logException(e);
        return null;
      }
    }
    return data[rowIndex][columnIndex];
  }

  public int find(String key)
  {
    if (data == null)
      return -1;

    int position = Utils.binarySearch(data, key, new LookupComparator(
        sortColumn));

    // A miss gives minus the insertion point minus one, which is turned back into the insertion
    // point so the closest following row is returned; for example, -4 becomes 3, and a point past
    // the last row means no match.
    if (position < 0)
      position = Math.abs(position) - 1;
    if (position >= data.length)
      return -1;
    return position;
  }

  public Object getKey(int row)
  {
    if (data != null && row >= 0)
      return getValueAt(row, getKeyCol());

    return null;
  }

  private int getKeyCol()
  {
    // When keyCol is unset, the last column of the first row is the key.
    return keyCol < 0 ? data[0].length - 1 : keyCol;
  }

  public int indexOf(String item)
  {
    if (data == null)
      return -1;

    int index = Utils.binarySearch(data, item, new LookupComparator(sortColumn));
    if (index >= 0)
      return index;

    return -1;
  }

  public int indexOfKey(Object objectKey)
  {
    if (data == null)
      return -1;

    // Rows are ordered by the sort column, not the key column, so every row is checked.
    int col = getKeyCol();
    for (int index = 0; index < data.length; index++)
    {
      Object value = data[index][col];
      if (objectKey == null ? value == null : objectKey.equals(value))
        return index;
    }

    return -1;
  }
}
