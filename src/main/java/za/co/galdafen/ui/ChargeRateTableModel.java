/*
 * Lists charge rate codes in a single column, sorted so they can be binary-searched. reload
 * fetches every rate or, once a parent code is set, the rates for that parent's procedure list,
 * and then notifies the table. Each row's key is the code itself, so indexOfKey is a search by
 * code.
 */
package za.co.galdafen.ui;

import java.util.Arrays;

import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Table model for charge rates.
 */
class ChargeRateTableModel extends AbstractLookupTableModel
{
  /** The sorted charge rate codes */
  private String data[];

  static ChargeRateTableModel getChargeRateTableModel()
  {
    /**
     * Create a new ChargeRateTableModel instance
     */
    ChargeRateTableModel model = new ChargeRateTableModel();
    model.reload();
    return model;
  }

  private int keyCol = 0;

  private String parentChargeRate;

  protected ChargeRateTableModel()
  {

  }

  public int getRowCount()
  {
    return data.length;
  }

  public int getColumnCount()
  {
    return 1;
  }

  public void reload()
  {
    ChargeRate chargeRate[] = null;
    try
    {
      if (parentChargeRate == null)
        chargeRate = ChargeRate.getAll();
      else
      {
        // An unknown parent code leaves chargeRate null, which gives an empty list.
        ChargeRate parent = ChargeRate.getRate(parentChargeRate);
        if (parent != null)
          chargeRate = ChargeRate.getRatesForProctilst(parent.getProcList());
      }

      data = new String[chargeRate == null ? 0 : chargeRate.length];

      for (int loop = 0, count = 0; loop < data.length; loop++)
        data[loop] = chargeRate[loop].getChargeRateCode();
    }
    catch (CacheException e)
    {
      LogUtils.logException(e);
      data = new String[0];
    }

    // Sorting is required because find and indexOf rely on binary search. If the cache fails,
    // data is left as an empty list here.
    Arrays.sort(data);
    fireTableDataChanged();
  }

  public void setParentChargeRate(String chargeRate)
  {
    // Setting the same parent code again does not cause a reload.
    if (!Utils.equals(parentChargeRate, chargeRate))
    {
      parentChargeRate = chargeRate;
      reload();
    }
  }

  public Object getValueAt(int rowIndex, int columnIndex)
  {
    // A negative row, meaning no selection, gives null instead of an index error.
    return rowIndex < 0 ? null : data[rowIndex];
  }

  public int find(String key)
  {
    if (data == null)
      return -1;

    int position = Arrays.binarySearch(data, key);

    // For example, searching "B" in ["A","C"] gives -2, which becomes 1, the row of "C"; an
    // insertion point past the end returns -1.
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
    return keyCol;
  }

  public int indexOf(String item)
  {
    if (data == null || item == null)
      return -1;

    int index = Arrays.binarySearch(data, item);
    if (index >= 0)
      return index;

    return -1;
  }

  public int indexOfKey(Object objectKey)
  {
    // Keys must be Strings; any other type throws ClassCastException.
    return indexOf((String) objectKey);
  }
}
