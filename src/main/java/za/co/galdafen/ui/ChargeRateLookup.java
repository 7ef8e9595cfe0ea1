package za.co.galdafen.ui;

import java.awt.Dimension;

/**
 * Lookup that lists the charge rate codes.
 */
public class ChargeRateLookup extends AbstractLookup
{

  /**
   * Creates a charge rate lookup of the given size.
   */
  public ChargeRateLookup(Dimension dimension)
  {
    super(dimension);

    setTableModel(ChargeRateTableModel.getChargeRateTableModel());
  }

  private int lookupColumn;

  /**
   * Gets the text of the selected item in the list.
   * 
   * @return the selected text in the list
   */
  public String getSelectedText()
  {
    // Uses the anchor index rather than the selected row. lookupColumn is never assigned, so it
    // stays 0, the only column.
    if (lookupTable.getSelectionModel().getAnchorSelectionIndex() < 0)
      return null;

    return lookupTable.getValueAt(
        lookupTable.getSelectionModel().getAnchorSelectionIndex(), lookupColumn)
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
    int index = ((ChargeRateTableModel) tableModel).find(searchText);

    if (index >= 0)
    {
      String itemSearch = lookupTable.getValueAt(index, 0).toString();

      if (itemSearch != null && itemSearch.startsWith(searchText))
      {
        lookupTable.getSelectionModel().setAnchorSelectionIndex(index);
        lookupTable.getSelectionModel().setLeadSelectionIndex(index);
      }
    }

    // When there is no candidate the selection is cleared. A candidate that is not a prefix keeps
    // the old selection but is still scrolled to.
    if (index < 0)
      lookupTable.getSelectionModel().clearSelection();
    else
    {
      lookupTable.scrollRectToVisible(lookupTable.getCellRect(index, 0, true));
    }
  }

  /**
   * Gets the key that matched the selected table entry.
   * 
   * @return the key of the selected entry. This is the selected item in the
   *         list.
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
   *          the key object to match against.
   */
  public void selectItem(Object key)
  {
    int index = ((ChargeRateTableModel) tableModel).indexOfKey(key);

    lookupTable.getSelectionModel().setAnchorSelectionIndex(index);
    lookupTable.getSelectionModel().setLeadSelectionIndex(index);

    lookupTable.scrollRectToVisible(lookupTable.getCellRect(index,
        lookupColumn, true));
  }

  public void setParentChargeRate(String chargeRate)
  {
    ((ChargeRateTableModel) tableModel).setParentChargeRate(chargeRate);
  }
}
