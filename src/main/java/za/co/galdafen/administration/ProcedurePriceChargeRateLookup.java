/*
 * Provides a lookup over the single-column list of charge-rate codes from
 * ProcedurePriceChargeRateTableModel. find maps typed text to the first code at or after it in
 * sorted order and selects that row only on a prefix match. selectItem selects a row by its exact
 * code.
 */
package za.co.galdafen.administration;

import java.awt.Dimension;

import za.co.galdafen.ui.AbstractLookup;

public class ProcedurePriceChargeRateLookup extends AbstractLookup {
  
  private int lookupColumn = 0;

  public ProcedurePriceChargeRateLookup(Dimension relative) {
    super(relative);
    setTableModel(ProcedurePriceChargeRateTableModel.getChargeRateTableModel());
  }

  public String getSelectedText() {
    if (lookupTable.getSelectionModel().getAnchorSelectionIndex() < 0)
      return null;
    else
      return lookupTable.getValueAt(lookupTable.getSelectionModel().getAnchorSelectionIndex(), lookupColumn).toString();
  }

  public void find(String value) {

    int matchRow = ((ProcedurePriceChargeRateTableModel)tableModel).find(value);

    if (matchRow >= 0) {
      String test = lookupTable.getValueAt(matchRow, 0).toString();

      // With codes A10, B20 and C30, "B" gives row 1 and selects B20; "BZ" gives row 2, C30 is no
      // prefix match, so the selection is left unchanged but row 2 is still scrolled into view.
      if (test != null && test.startsWith(value)) {
        lookupTable.getSelectionModel().setAnchorSelectionIndex(matchRow);
        lookupTable.getSelectionModel().setLeadSelectionIndex(matchRow);
      }
    }

    if (matchRow < 0)
      lookupTable.getSelectionModel().clearSelection();
    else
      lookupTable.scrollRectToVisible(lookupTable.getCellRect(matchRow, 0, true));

  }

  public Object getSelectedObjectKey() {
    if (lookupTable.getSelectedRow() < 0)
      return null;
    else
      return tableModel.getKey(lookupTable.getSelectedRow());
  }

  public void selectItem(Object key) {
    // indexOfKey matches only an exact code and gives -1 for an unknown one.
    int selectedRow = ((ProcedurePriceChargeRateTableModel)tableModel).indexOfKey(key);
    lookupTable.getSelectionModel().setAnchorSelectionIndex(selectedRow);
    lookupTable.getSelectionModel().setLeadSelectionIndex(selectedRow);
    lookupTable.scrollRectToVisible(lookupTable.getCellRect(selectedRow, lookupColumn, true));
  }
}
