package za.co.galdafen.ui;

import java.awt.Dimension;

public class CachedLookup extends AbstractLookup
{
  private int lookupColumn;

  public CachedLookup(String listName, String columns, int lookupColumn, Dimension d)
  {
    super(d);
    this.lookupColumn = lookupColumn;
    // The column passed on is used as the model's sort column, so find searches the same column
    // this lookup displays.
    setTableModel(CachedLookupTableModel.getCachedLookupTableModel(listName,
        columns, lookupColumn));
  }

  public CachedLookup(String listName, int lookupColumn, Dimension d)
  {
    super(d);
    this.lookupColumn = lookupColumn;
    setTableModel(CachedLookupTableModel.getCachedLookupTableModel(listName,
        lookupColumn));
  }

  /**
   * Gets the text of the selected item in the list.
   * 
   * @return the selected text in the list
   */
  public String getSelectedText()
  {
    // Returns null when nothing is selected; otherwise it returns the lookup column text of the
    // selected row.
    if (lookupTable.getSelectedRow() < 0)
      return null;

    return lookupTable.getValueAt(lookupTable.getSelectedRow(), lookupColumn)
        .toString();
  }

  /**
   * Searches the list for the <code>searchText</code>. If an exact match is not
   * found, then the next-closest is selected.
   * 
   * @param searchText
   *          the search string
   */
  public void find(String searchText)
  {
    int index = ((CachedLookupTableModel) tableModel).find(searchText);

    // A position is selected only when its text starts with the search text. A near match that is
    // not a prefix leaves the selection as it was.
    if (index >= 0)
    {
      String itemSearch = lookupTable.getValueAt(index, lookupColumn)
          .toString();

      if (itemSearch != null && itemSearch.startsWith(searchText))
      {
        lookupTable.getSelectionModel().setAnchorSelectionIndex(index);
        lookupTable.getSelectionModel().setLeadSelectionIndex(index);
      }
    }
    else
    {
      // Here the index is -1, which is passed on unchanged to the selection model.
      lookupTable.getSelectionModel().setAnchorSelectionIndex(index);
      lookupTable.getSelectionModel().setLeadSelectionIndex(index);
    }
    lookupTable.scrollRectToVisible(lookupTable.getCellRect(index,
        lookupColumn, true));
  }

  /**
   * Gets the key that matched the selected table entry.
   * 
   * @return the key of the selected entry.
   */
  public Object getSelectedObjectKey()
  {
    if (lookupTable.getSelectedRow() < 0)
      return null;
    return tableModel.getKey(lookupTable.getSelectedRow());
  }

  /**
   * Selects the table entry identified by the given key. Note that this method
   * does nothing to if the key is not valid.
   * 
   * @param key
   *          the key to match against
   */
  public void selectItem(Object key)
  {
    int index = ((CachedLookupTableModel) tableModel).indexOfKey(key);

    lookupTable.getSelectionModel().setAnchorSelectionIndex(index);
    lookupTable.getSelectionModel().setLeadSelectionIndex(index);

    lookupTable.scrollRectToVisible(lookupTable.getCellRect(index,
        lookupColumn, true));
  }
}
