package za.co.galdafen.oaf.components.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.Copyright;

/**
 * Handles persistance of column sizing across sessions.
 */
@Copyright("2008 Example Vendor. All rights reserved")
public class PersistingTableColumnModel implements TableColumnModelExt {
  
  /**
   * Saves a column's width and visibility every time it changes, and re-applies all stored
   * settings when the table gets a new model.
   */
  private final class Handler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      String prop = evt.getPropertyName();
      if (prop.equals("model")) { //$NON-NLS-1$
        resetColums();
      } else if (prop.equals("width")) {
        Object value = evt.getSource();
        // preserve user resizes....
        if (value != null && value instanceof TableColumn) {
          TableColumn column = (TableColumn)value;
          // Keys are built from the column identifier, so columns with equal identifiers share a
          // single stored value.
          getTablePrefs().putInt(getPrefKey(column, "width"), (Integer)evt.getNewValue());
        }
      } else if (prop.equals("visible")) {
        Object value = evt.getSource();
        // preserve user visibility changes
        if (value != null && value instanceof TableColumnExt) {
          // Visibility is only stored for TableColumnExt, because a plain TableColumn has no
          // visible property.
          TableColumn column = (TableColumn)value;
          getTablePrefs().putBoolean(getPrefKey(column, "visible"), (Boolean)evt.getNewValue());
        }
      }
    }
  }

  protected String tableId = null;
  protected int[] defaultWidths;
  protected int[] defaultVisibleColumns;
  protected TableColumnModel delegate;
  private Preferences tablePrefs;
  private Handler handler;
  
  /**
   * Constructs a new {@link PersistingTableColumnModel} for the given {@link JTable}.
   * @param table a {@link JTable} instance for which to construct the columnmodel. Must not be 
   *        null.
   * @param tableId a string id for the table ('Applicant', 'Applicant.Qualifications' etc...) 
   *        This is needed to find the correct widths in persistant storage on future executions.
   */
  public PersistingTableColumnModel(JTable table, String tableId) {
    this(table, tableId, null);
  }
   
  /**
   * Constructs a new {@link PersistingTableColumnModel} for the given {@link JTable}.
   * @param table a {@link JTable} instance for which to construct the columnmodel. Must not be 
   *        null.
   * @param tableId a string id for the table ('Applicant', 'Applicant.Qualifications' etc...) 
   *        This is needed to find the correct widths in persistent storage on future executions.
   * @param widths the default column widths if no stored value can be found. Can be null.
   */
  public PersistingTableColumnModel(JTable table, String tableId, int[] widths) {
    this.tableId = tableId;
    if (widths == null) {
      defaultWidths = null;
    } else {
      defaultWidths = new int[widths.length];
      System.arraycopy(widths, 0, defaultWidths, 0, widths.length);
    }
    // Wraps the table's current column model, and every TableColumnModel call is forwarded to it.
    delegate = table.getColumnModel();
    handler = new Handler();

    table.addPropertyChangeListener("model", handler); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void finalize() throws Throwable {
    // Pushes stored preferences to the backing store when the object is collected.
    getTablePrefs().flush();
  }

  /**
   * {@inheritDoc}
   */
  public void addColumnModelListener(TableColumnModelListener listener) {
    delegate.addColumnModelListener(listener);
  }

  /**
   * {@inheritDoc}
   */
  public ListSelectionModel getSelectionModel() {
    return delegate.getSelectionModel();
  }

  /**
   * {@inheritDoc}
   */
  public void addColumn(TableColumn column) {
    delegate.addColumn(column);
    setupColumn(column);
  }

  /**
   * Applies the stored width, position and visibility to the given column.
   */
  protected void setupColumn(TableColumn column) {
    // Removing the handler before the setters below stops them from writing the restored values
    // straight back to the preferences.
    column.removePropertyChangeListener(handler);

    int modelIndex = column.getModelIndex();
    
    // The default width is looked up by model index, and an index beyond the array falls back to
    // the column's current width.
    int defaultWidth = defaultWidths != null && modelIndex < defaultWidths.length ? defaultWidths[modelIndex] : column.getWidth();

    int width = getTablePrefs().getInt(getPrefKey(column, "width"), defaultWidth); //$NON-NLS-1$
    column.setPreferredWidth(width);
    column.setWidth(width);

    int index = -1;
    try {
      // When the identifier is not found, index stays -1 and the saved position is skipped.
      index = delegate.getColumnIndex(column.getIdentifier());
    } catch (IllegalArgumentException e) {
      // ignore, column not found
    }
    // Without a stored index the current index is used, so nothing moves.
    int savedIndex = getTablePrefs().getInt(getPrefKey(column, "index"), index); //$NON-NLS-1$
    if (index >= 0 && (!(column instanceof TableColumnExt) || ((TableColumnExt)column).isVisible())) {
      if (savedIndex != index) {
        // The saved index is capped at the last column. For example, with 3 columns a saved index
        // of 5 moves the column to 2.
        delegate.moveColumn(index, Math.min(getColumnCount() - 1, savedIndex));
      }
    }
    
    String visibleValue = getTablePrefs().get(getPrefKey(column, "visible"), null);
    Boolean visible = visibleValue == null ? null : Boolean.valueOf(visibleValue);

    // When there is no stored value and no default list, the column's visibility is left
    // unchanged.
    if (visible != null || defaultVisibleColumns != null) {
      if (column instanceof TableColumnExt) {
        if (visible == null) {
          // When there is a default list but no stored value, only model indices in that list end
          // up visible.
          visible = Boolean.FALSE;
          for (int index2 : defaultVisibleColumns) {
            if (modelIndex == index2) {
              visible = Boolean.TRUE;
              break;
            }
          }
        }
        ((TableColumnExt)column).setVisible(visible);
      }
    }
    
    // The handler is added back last so that later user changes get stored.
    column.addPropertyChangeListener(handler);
  }

  /**
   * Returns the Preferences node for this table.
   * @return a java.util.prefs.Preferences object through which preferences can be queried and 
   *         stored.
   */
  protected Preferences getTablePrefs() {
    if (tablePrefs == null) {
      // Preferences are kept under tableWidths/<tableId>, so two tables with the same id share
      // their settings.
      tablePrefs = Application.getInstance().getApplicationPreferences().node("tableWidths").node(tableId); //$NON-NLS-1$
    }
    return tablePrefs;
  }

  /**
   * {@inheritDoc}
   */
  public TableColumn getColumn(int columnIndex) {
    return delegate.getColumn(columnIndex);
  }

  /**
   * {@inheritDoc}
   */
  public int getColumnCount() {
    return delegate.getColumnCount();
  }

  /**
   * {@inheritDoc}
   */
  public int getColumnIndex(Object columnIdentifier) {
    return delegate.getColumnIndex(columnIdentifier);
  }

  /**
   * {@inheritDoc}
   */
  public int getColumnIndexAtX(int xPosition) {
    return delegate.getColumnIndexAtX(xPosition);
  }

  /**
   * {@inheritDoc}
   */
  public int getColumnMargin() {
    return delegate.getColumnMargin();
  }

  /**
   * {@inheritDoc}
   */
  public Enumeration<TableColumn> getColumns() {
    return delegate.getColumns();
  }

  /**
   * {@inheritDoc}
   */
  public boolean getColumnSelectionAllowed() {
    return delegate.getColumnSelectionAllowed();
  }

  /**
   * {@inheritDoc}
   */
  public int getSelectedColumnCount() {
    return delegate.getSelectedColumnCount();
  }

  /**
   * {@inheritDoc}
   */
  public int[] getSelectedColumns() {
    return delegate.getSelectedColumns();
  }

  /**
   * {@inheritDoc}
   */
  public int getTotalColumnWidth() {
    return delegate.getTotalColumnWidth();
  }

  /**
   * {@inheritDoc}
   */
  public void moveColumn(int columnIndex, int newIndex) {
    delegate.moveColumn(columnIndex, newIndex);
    // Every column from the lower of the two indices onward has shifted, so each of their
    // positions is stored again.
    for (int i = Math.min(columnIndex, newIndex); i < delegate.getColumnCount(); i++) {
      TableColumn column = delegate.getColumn(i);
      getTablePrefs().putInt(getPrefKey(column, "index"), i); //$NON-NLS-1$
    }
  }

  private String getPrefKey(TableColumn column, String suffix) {
    return column.getIdentifier().toString() + '.' + suffix;
  }
  
  /**
   * {@inheritDoc}
   */
  public void removeColumn(TableColumn column) {
    column.removePropertyChangeListener(handler);
    delegate.removeColumn(column);
  }

  /**
   * {@inheritDoc}
   */
  public void removeColumnModelListener(TableColumnModelListener listener) {
    delegate.removeColumnModelListener(listener);
  }

  /**
   * {@inheritDoc}
   */
  public void setColumnMargin(int newMargin) {
    delegate.setColumnMargin(newMargin);
  }

  /**
   * {@inheritDoc}
   */
  public void setColumnSelectionAllowed(boolean flag) {
    delegate.setColumnSelectionAllowed(flag);
  }

  /**
   * {@inheritDoc}
   */
  public void setSelectionModel(ListSelectionModel newModel) {
    delegate.setSelectionModel(newModel);
  }

  /**
   * Returns all columns of the delegate, including hidden ones where supported.
   */
  protected List<TableColumn> getAllColumns() {
    if (delegate instanceof TableColumnModelExt) {
      // Asks the delegate for hidden columns as well, so that hidden columns also have their
      // settings restored.
      return getColumns(true);
    } else {
      return Collections.list(delegate.getColumns());
    }
  }

  /**
   * {@inheritDoc}
   */
  public int getColumnCount(boolean includeHidden) {
    // These methods cast the delegate and throw ClassCastException if it is not a
    // TableColumnModelExt.
    return ((TableColumnModelExt)delegate).getColumnCount(includeHidden);
  }

  /**
   * {@inheritDoc}
   */
  public TableColumnExt getColumnExt(int columnIndex) {
    return ((TableColumnModelExt)delegate).getColumnExt(columnIndex);
  }

  /**
   * {@inheritDoc}
   */
  public TableColumnExt getColumnExt(Object identifier) {
    return ((TableColumnModelExt)delegate).getColumnExt(identifier);
  }

  /**
   * {@inheritDoc}
   */
  public List<TableColumn> getColumns(boolean includeHidden) {
    return ((TableColumnModelExt)delegate).getColumns(includeHidden);
  }

  /**
   * Sets the model indices of the columns that should be visible when no stored visibility 
   * exists for a column.
   * @param newVisibleColumns an array of integers representing the model indices of the columns 
   *        that should appear by default. Can be null.
   */
  public void setDefaultVisibleColumns(int[] newVisibleColumns) {
    // The array is copied so that later changes by the caller have no effect. Setting it
    // re-applies settings to every column.
    defaultVisibleColumns = newVisibleColumns == null ? null : Arrays.copyOf(newVisibleColumns, newVisibleColumns.length);
    resetColums();
  }

  /**
   * Re-applies the stored settings to every column.
   */
  private void resetColums() {
    for (TableColumn column : getAllColumns()) {
      setupColumn(column);
    }
  }

}
