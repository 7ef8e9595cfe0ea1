/*
 * Supplies the rows of the capitation contract lookup: one column whose cells are
 * CapitationContract objects, sorted by contract name ignoring case. The factory loads and sorts
 * the data, and that order is what lets find and indexOf binary-search with the same comparison.
 * find gives the nearest row for type-ahead, while indexOf reports only exact matches.
 */
package za.co.galdafen.administration;

import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.ui.AbstractLookupTableModel;

@SuppressWarnings("serial")
class CapitationContractTableModel extends AbstractLookupTableModel
{
  private CapitationContract[] capitationContracts;

  static CapitationContractTableModel getProcListTableModel()
  {
    CapitationContractTableModel tm = new CapitationContractTableModel();
    tm.setData();
    return tm;
  }

  private int keyCol = 0;

  /**
   * Constructor - not accessible to public
   */
  protected CapitationContractTableModel()
  {

  }

  @Override
  public int getRowCount()
  {
    return capitationContracts.length;
  }

  @Override
  public int getColumnCount()
  {
    return 1;
  }

  public void setData()
  {
    capitationContracts = CapitationContract.getAll();
    // Sorting ignores case, matching the comparison the searches use.
    Arrays.sort(capitationContracts, new Comparator<CapitationContract>()
    {
      @Override
      public int compare(CapitationContract o1, CapitationContract o2)
      {
        return o1.getContractName().compareToIgnoreCase(o2.getContractName());
      }
    });
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if (rowIndex < 0) {
      return null;
    }
    // The cell is the contract object itself; columnIndex is ignored as there is only one column.
    return capitationContracts[rowIndex];
  }

  @Override
  public int find(String targetName)
  {
    // get row from model
    if (capitationContracts == null) {
      return -1;
    }
    int index = Arrays.binarySearch(capitationContracts, targetName, new Comparator<Object>()
    {
      // Compare contract names.
      @Override
      public int compare(Object o1, Object o2)
      {
        return ((CapitationContract) o1).getContractName().compareToIgnoreCase((String) o2);
      }
    });
    // A miss yields -(insertion point) - 1, so -3 becomes 2, the first entry sorting after the
    // target.
    if (index < 0) {
      index = Math.abs(index) - 1;
    }
    // An insertion point equal to the length means the target sorts after every name, so there is
    // no row to move to.
    if (index >= capitationContracts.length) {
      return -1;
    }
    return index;
  }

  @Override
  public Object getKey(int rowIndex)
  {
    if (capitationContracts == null || rowIndex < 0) {
      return null;
    }
    // The key is the row's contract object, read through getValueAt.
    return getValueAt(rowIndex, getKeyCol());
  }

  private int getKeyCol()
  {
    return keyCol;
  }

  @Override
  public int indexOf(String name)
  {
    if (capitationContracts == null || name == null) {
      return -1;
    }
    int index = Arrays.binarySearch(capitationContracts, name, new Comparator<Object>()
    {
      // Compare contract names.
      @Override
      public int compare(Object o1, Object o2)
      {
        return ((CapitationContract) o1).getContractName().compareToIgnoreCase((String) o2);
      }
    });
    // Unlike find, a miss gives -1 rather than the nearest row.
    return (index < 0) ? -1 : index;
  }

  public int indexOfKey(Object key)
  {
    return indexOf((String) key);
  }
}
