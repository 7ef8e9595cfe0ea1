package za.co.galdafen.oaf.components;

/**
 * Source of the footer's per-column values, indexed by model column.
 */
public interface TableFooterModel
{
  public int getColumnCount();
  public Object getValue(int column);
  public Class<?> getColumnClass(int column);
  /**
   * Calculates the new values for the totals in the footer.
   */
  public void recalculate();
}
