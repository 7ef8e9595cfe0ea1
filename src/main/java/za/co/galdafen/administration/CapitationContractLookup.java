package za.co.galdafen.administration;

import java.awt.Dimension;

import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.AbstractLookupTableModel;

/**
 * Lookup over capitation contracts, shown as a single column sorted by contract name.
 */
@SuppressWarnings("serial")
public class CapitationContractLookup extends AbstractLookup
{

  private int lookupColumn;

  public CapitationContractLookup(Dimension size)
  {
    super(size);
    AbstractLookupTableModel tableModel = CapitationContractTableModel.getProcListTableModel();
    setTableModel(tableModel);
  }

  @Override
  public String getSelectedText()
  {
    if (lookupTable.getSelectionModel().getAnchorSelectionIndex() < 0) {
      return null;
    }
    // The anchor row, not the selected row, decides the text, so this follows the row that find or
    // selectItem last set.
    return lookupTable.getValueAt(lookupTable.getSelectionModel().getAnchorSelectionIndex(), lookupColumn).toString();
  }

  @Override
  public void find(String name)
  {
    int row = ((CapitationContractTableModel) tableModel).find(name);
    // set the selection to the found entry
    if (row >= 0) {
      String contractName = lookupTable.getValueAt(row, 0).toString();
      // Moves the selection only when the entry at the insertion point really starts with the
      // typed text, in any case as the model's search; otherwise the old selection stays while the
      // table still scrolls to that row.
      if (contractName != null && contractName.regionMatches(true, 0, name, 0, name.length())) {
        lookupTable.getSelectionModel().setAnchorSelectionIndex(row);
        lookupTable.getSelectionModel().setLeadSelectionIndex(row);
      }
    }
    // A negative row from the model means no usable match, so the selection is cleared instead of
    // left on a stale entry.
    if (row < 0) {
      lookupTable.getSelectionModel().clearSelection();
    }
    else {
      lookupTable.scrollRectToVisible(lookupTable.getCellRect(row, 0, true));
    }
  }

  @Override
  public Object getSelectedObjectKey()
  {
    if (lookupTable.getSelectedRow() < 0) {
      return null;
    }
    return tableModel.getKey(lookupTable.getSelectedRow());
  }

  public void selectItem(Object key)
  {
    int row = ((CapitationContractTableModel) tableModel).indexOfKey(key);
    lookupTable.getSelectionModel().setAnchorSelectionIndex(row);
    lookupTable.getSelectionModel().setLeadSelectionIndex(row);
    lookupTable.scrollRectToVisible(lookupTable.getCellRect(row, lookupColumn, true));
  }

}
