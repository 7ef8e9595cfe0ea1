package za.co.galdafen.oaf.components;

/**
 * Table data source that can also supply per-column totals and links.
 */
public interface TabularDataProvider
{
  /**
   * A model may have a hyper link that provides more information.
   *
   * @param row    Which row
   * @param column Which column
   *
   * @return A hyper link to a resource. Returns null if not available.
   */
  public String getHyperlink(int row, int column);

  /**
   * This is a short name (label) for the model
   *
   * @return The name
   */
  public String getName();

  /**
   * A one line description of the model
   *
   * @return The description.
   */
  public String getDescription();

  /**
   * Some columns are sumable. If this implementation allows the total to be
   * shown in a foot of the table, then method return true.
   *
   * @param column The column
   *
   * @return True if sumable, otherwise false.
   */
  public boolean isColumnSummable(int column);

  /**
   * Get the numeric value from a cell
   *
   * @param row    What row
   * @param column What column
   *
   * @return The numeric value.
   */
  public Number getSummableCellValue(int row, int column);

  /**
   * A format represented by a string
   *
   * @param column Which column
   *
   * @return The format
   */
  public String getColumnFormat(int column);

  /**
   * TabularDataProviderTableModel calls this off the event thread, so it may run slowly.
   */
  public void setDataContext(Object parameters);

  public int getRowCount();

  public int getColumnCount();

  public String getColumnName(int column);

  public Class<?> getColumnClass(int column);

  public Object getValueAt(int rowIndex, int columnIndex);

  /**
   * Row ordinal as kept by the provider. Its meaning is left to implementations.
   */
  public int getRowOrdinal(int row);
  
  public boolean isCancelled(int rowIndex);
}
