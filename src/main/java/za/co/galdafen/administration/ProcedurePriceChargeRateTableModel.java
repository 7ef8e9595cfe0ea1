/*
 * Holds every charge-rate code, sorted on load, as a one-column table in which each row's value
 * and its key are both the code. Sorting is what allows find and indexOf to use binary search.
 * find returns the nearest row at or after the searched text, while indexOf returns only an exact
 * match.
 */
package za.co.galdafen.administration;

import java.util.Arrays;

import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.ui.AbstractLookupTableModel;

class ProcedurePriceChargeRateTableModel extends AbstractLookupTableModel {

  private String[] data;

  static ProcedurePriceChargeRateTableModel getChargeRateTableModel() {
    ProcedurePriceChargeRateTableModel model = new ProcedurePriceChargeRateTableModel();
    model.setData();
    return model;
  }

  private int keyCol = 0;

  protected ProcedurePriceChargeRateTableModel() {

  }

  public int getRowCount() {
    return data.length;
  }

  public int getColumnCount() {
    return 1;
  }

  public void setData() {
    // Codes are loaded only once, and later calls only re-sort the same array.
    if (data == null) {
      data = ChargeRate.getAllCodes();
    }

    if (data != null) {
      Arrays.sort(data);
    }
  }

  public Object getValueAt(int row, int col) {
    return row < 0 ? null : data[row];
  }

  public int find(String toFind) {

    if (data == null) {
      return -1;
    }

    // With A10, B20 and C30, "B20" gives 1; "B" gives -2, which is insertion point 1; "D" gives
    // -4, which is point 3, past the end, so the method returns -1.
    int result = Arrays.binarySearch(data, toFind);

    // -1 means the value sorts before every code, so the first code is the candidate row.
    if (result == -1)
      return data.length > 0 ? 0 : -1;

    // no exact match: use the insertion point
    if (result < 0)
      result = Math.abs(result) - 1;

    if (result >= data.length)
      return -1;
    else
      return result;
  }

  public Object getKey(int row) {

    Object result = null;

    if (data == null)
      result = null;
    else {
      if (row >= 0) {
        result = getValueAt(row, getKeyCol());
      }
    }

    return result;
  }

  private int getKeyCol() {
    return keyCol;
  }

  public int indexOf(String key) {

    int result = -1;

    if (data == null || key == null)
      result = -1;
    else {
      result = Arrays.binarySearch(data, key);
      if (result >= 0) {
        return result;
      }
      result = -1;
    }

    return result;
  }

  public int indexOfKey(Object key) {
    return indexOf((String) key);
  }

}
