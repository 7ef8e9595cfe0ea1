/*
 * Shows a row of footer values, such as column totals, under a JTable, with each cell lined up
 * under its table column. setTable adopts the table's column model and listens to the table for
 * property changes. If the table model is a TotallingTableModel, it wraps it in a
 * DefaultTableFooterModel and listens to its events: data changes trigger recalculate and repaint,
 * and structure changes rebuild both models. A footer column model kept parallel to the table
 * column model maps each view position to a model index. TableFooterUI paints each cell through
 * getCellRenderer and prepareRenderer.
 */
package za.co.galdafen.oaf.components;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.oaf.components.table.DefaultTableFooterColumnModel;
import za.co.galdafen.oaf.components.table.TableFooterCellRenderer;
import za.co.galdafen.oaf.components.table.TableFooterColumn;
import za.co.galdafen.oaf.components.table.TableFooterColumnModel;
import za.co.galdafen.oaf.components.table.TotallingTableModel;

public class TableFooter extends JComponent implements TableColumnModelListener,
  PropertyChangeListener, TableModelListener
{
  /**
   * Stays null while the table's model is not a TotallingTableModel. In that case every value is
   * null and every column class is Object, so each cell resolves to ObjectRenderer and shows "".
   */
  private TableFooterModel model;
  
  /**
   * When true, the next getTableFooterColumnModel call rebuilds the footer columns;
   * createFooterColumnModel clears it.
   */
  private boolean rebuildFooterColumnModel;
  
  /**
   * Shows a value's toString text and honours the alignment passed in; a null value shows as an
   * empty string.
   */
  static final class ObjectRenderer extends ValueLabel
    implements TableFooterCellRenderer
  {
    public ObjectRenderer()
    {
      setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 1));
    }

    public Component getFooterCellRendererComponent(TableFooter footer,
      Object value, int highlight, int alignment, int column)
    {
      setText((value == null) ? "" : value.toString());
      setHighlight(highlight);
      setHorizontalAlignment(alignment);
      return this;
    }
  }

  /**
   * Formats Number values with the default locale's number format and always right-aligns,
   * ignoring the alignment argument.
   */
  static final class NumberRenderer extends ValueLabel
    implements TableFooterCellRenderer
  {
    protected NumberFormat format;

    public NumberRenderer()
    {
      format = NumberFormat.getNumberInstance();
      setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 1));
    }

    public Component getFooterCellRendererComponent(TableFooter footer,
      Object value, int highlight, int alignment, int column)
    {
      setText((value == null) ? "" : format.format(value));
      setHighlight(highlight);
      setHorizontalAlignment(SwingConstants.RIGHT);
      return this;
    }
  }

  /** Highlight levels with which footer values can be rendered. */
  public static final int HIGHLIGHT_DIM = 0;
  public static final int HIGHLIGHT_NORMAL = 1;
  public static final int HIGHLIGHT_BRIGHT = 2;

  protected JTable table;
  protected TableColumnModel tableColumnModel;
  protected TableFooterColumnModel footerColumnModel;
  /**
   * Maps a value class to its default renderer; getDefaultRenderer tries the exact class first,
   * then walks up its superclasses.
   */
  protected transient Hashtable<Class<?>, TableFooterCellRenderer> defaultRenderersByColumnClass;

  /**
   * Creates a <code>TableFooter</code> with a default column model.
   */
  public TableFooter()
  {
    this(null);
  }

  /**
   * Creates a footer for the given column model, or for a default
   * column model if <code>cm</code> is <code>null</code>.
   */
  public TableFooter(final TableColumnModel cm)
  {
    super();

    // Falling back to a default model means tableColumnModel is never null after construction,
    // because setTableColumnModel rejects null.
    if (cm == null)
      setTableColumnModel(createDefaultColumnModel());
    else
      setTableColumnModel(cm);

    // Must run before updateUI, which iterates defaultRenderersByColumnClass, the map this call
    // creates.
    initializeLocalVars();
    updateUI();
  }

  /**
   * Moves the property-change registration to the new table so that a later "model" property
   * change rebuilds the footer model. A null table leaves the current column model installed.
   */
  public void setTable(JTable table)
  {
    JTable oldTable = this.table;
    this.table = table;
    
    if (oldTable != null)
      oldTable.removePropertyChangeListener(this);
    
    createModelFromTable(table);
    if (table != null)
    {
      setTableColumnModel(table.getColumnModel());
      table.addPropertyChangeListener(this);
    }
    
    firePropertyChange("table", oldTable, table);
  }

  /**
   * Create a new model based on the TotallingTableModel interface.
   * Unregister as a Listener to the old table model.
   * Register as a Listener to the new model.
   * 
   * @param table The new table
   */
  private void createModelFromTable(JTable table)
  {
    if (this.table != null && this.table.getModel() != null)
    {
      this.table.getModel().removeTableModelListener(this);
    }

    // Only a TotallingTableModel gets a footer model and a data listener; any other model leaves
    // the footer without values.
    if (table != null && table.getModel() instanceof TotallingTableModel)
    {
      TotallingTableModel ctm = (TotallingTableModel) table.getModel();
      model = new DefaultTableFooterModel(ctm);
      ctm.addTableModelListener(this);
    }
    else
    {
      model = null;
    }
  }

  public JTable getTable()
  {
    return table;
  }
  
  /**
   * Return the index of the column under point p
   */
  public int columnAtPoint(Point p)
  {
    // Returns -1 when x lies left or right of all columns; TableFooterUI's paint relies on that
    // value.
    return getTableColumnModel().getColumnIndexAtX(p.x);
  }

  /**
   * Sums the widths of the columns before the given one. With widths 50, 80 and 60, column 2 gives
   * x=130 and width=60. An index past the last column gives a zero-width rectangle at the footer's
   * right edge, and a negative index gives x=0 and width 0.
   */
  public Rectangle getFooterRect(int column)
  {
    Rectangle r = new Rectangle();
    TableColumnModel cm = getTableColumnModel();

    r.height = getHeight();

    if (column >= 0)
    {
      if (column >= cm.getColumnCount())
      {
        r.x = getWidth();
      }
      else
      {
        for (int i = 0; i < column; i++)
        {
          r.x += cm.getColumn(i).getWidth();
        }
        r.width = cm.getColumn(column).getWidth();
      }
    }
    return r;
  }

  public TableFooterUI getUI()
  {
    return (TableFooterUI) ui;
  }

  public void setUI(final ComponentUI ui)
  {
    if (this.ui != ui)
    {
      super.setUI(ui);
      repaint();
    }
  }

  /**
   * Besides installing a fresh TableFooterUI, pushes the look-and-feel change into each table
   * column's cell renderer and each default footer renderer, because these components are not
   * children of the footer.
   */
  public void updateUI()
  {
    setUI(TableFooterUI.createUI(this));

    for (int i = 0; i < tableColumnModel.getColumnCount(); i++)
      updateSubComponentUI(
        tableColumnModel.getColumn(i).getCellRenderer());

    for (Enumeration<TableFooterCellRenderer> enm = defaultRenderersByColumnClass.elements();
        enm.hasMoreElements();)
      updateSubComponentUI(enm.nextElement());
  }
  
  /**
   * Null values and renderers that are not Components are skipped.
   */
  private void updateSubComponentUI(final Object object)
  {
    if (object == null)
      return;
    
    Component c = null;
    if (object instanceof Component)
      c = (Component)object;
  
    if (c != null)
      SwingUtilities.updateComponentTreeUI(c);
  }

  /**
   * Installs the given table column model, unregisters itself from the
   * previous column model, rebuilds the footer column model from the new
   * one and registers itself as a listener for column model events.
   *
   * @throws IllegalArgumentException if <code>cm</code> is <code>null</code>
   */
  public void setTableColumnModel(final TableColumnModel cm)
  {
    if (cm == null)
      throw new IllegalArgumentException("Cannot set a null ColumnModel");

    final TableColumnModel pre = tableColumnModel;
    
    // Installing the same model again does nothing, so the footer never registers twice as its
    // listener.
    if (cm != pre)
    {
      if (pre != null)
        pre.removeColumnModelListener(this);
  
      tableColumnModel = cm;
      
      // The footer columns are built before listening starts, so column events from the new model
      // always meet a matching footer column model.
      createFooterColumnModel(cm);
      
      cm.addColumnModelListener(this);
      firePropertyChange("columnModel", pre, cm);
    }
  }

  /**
   * Creates one footer column per table column, in view order, each carrying that column's model
   * index. Model indexes 2, 0, 1 give footer columns 2, 0, 1. The new TableFooterColumn objects
   * replace any renderer, alignment or highlight set on the old ones.
   */
  private void createFooterColumnModel(final TableColumnModel tableColumnModel)
  {
    final DefaultTableFooterColumnModel fcm = new DefaultTableFooterColumnModel();
    for (int ndx = 0; ndx < tableColumnModel.getColumnCount(); ndx++)
    {
      fcm.addColumn(new TableFooterColumn(tableColumnModel.getColumn(ndx).getModelIndex()));
    }
    rebuildFooterColumnModel = false;
    setFooterColumnModel(fcm);
  }

  protected void setFooterColumnModel(final TableFooterColumnModel footerColumnModel)
  {
    if (tableColumnModel == null)
      throw new IllegalArgumentException(
        "Cannot set a null TableFooterColumnModel");

    if (footerColumnModel != this.footerColumnModel)
    {
      this.footerColumnModel = footerColumnModel;
    }
  }
  
  public TableColumnModel getTableColumnModel()
  {
    return tableColumnModel;
  }

  public TableFooterColumnModel getTableFooterColumnModel()
  {
    if (rebuildFooterColumnModel)
    {
      createFooterColumnModel(tableColumnModel);
    }
    
    return footerColumnModel;
  }

  /**
   * The event's to-index is the view position of the new table column, and the footer column is
   * inserted at that same position to keep both models parallel.
   */
  public void columnAdded(final TableColumnModelEvent e)
  {
    footerColumnModel.insertColumnAt(
      new TableFooterColumn(tableColumnModel.getColumn(e.getToIndex()).getModelIndex()), e.getToIndex());
    resizeAndRepaint();
  }

  public void columnRemoved(final TableColumnModelEvent e)
  {
    footerColumnModel.removeColumn(footerColumnModel.getColumn(e.getFromIndex()));
    resizeAndRepaint();
  }

  /**
   * The column model also reports moves whose from and to indexes are equal; these change nothing
   * here and cause no repaint.
   */
  public void columnMoved(final TableColumnModelEvent e)
  {
    boolean moved = e.getFromIndex() != e.getToIndex();

    if (moved)
    {
      footerColumnModel.moveColumn(e.getFromIndex(), e.getToIndex());
      resizeAndRepaint();
    }
  }

  public void columnMarginChanged(final ChangeEvent e)
  {
    resizeAndRepaint();
  }

  /**
   * Column selection does not affect the footer.
   */
  public void columnSelectionChanged(final ListSelectionEvent e)
  {
  }

  protected TableColumnModel createDefaultColumnModel()
  {
    return new DefaultTableColumnModel();
  }

  protected void initializeLocalVars()
  {
    setOpaque(true);
    table = null;
    createDefaultRenderers();
  }

  protected void createDefaultRenderers()
  {
    // The Object entry ends every superclass walk in getDefaultRenderer, so any class without an
    // Object-free chain still finds a renderer.
    defaultRenderersByColumnClass = new Hashtable<>(3, 0.75f);
    
    defaultRenderersByColumnClass.put(Number.class, new NumberRenderer());

    defaultRenderersByColumnClass.put(Object.class, new ObjectRenderer());
  }

  public void resizeAndRepaint()
  {
    revalidate();
    repaint();
  }

  /**
   * Recurses through superclasses: Integer has no entry, so Number is tried and NumberRenderer is
   * returned. Interfaces and primitive classes have a null superclass, so they end with null.
   */
  public TableFooterCellRenderer getDefaultRenderer(final Class<?> columnClass)
  {
    if (columnClass == null)
      return null;
    
    final Object renderer = defaultRenderersByColumnClass.get(columnClass);
    if (renderer != null)
      return (TableFooterCellRenderer) renderer;
    
    return getDefaultRenderer(columnClass.getSuperclass());
  }

  /**
   * Passing a null renderer removes the mapping. Removing Object.class leaves unmatched classes
   * with no renderer.
   */
  public void setDefaultRenderer(final Class<?> columnClass, final TableFooterCellRenderer renderer)
  {
    if (renderer != null)
      defaultRenderersByColumnClass.put(columnClass, renderer);
    else
      defaultRenderersByColumnClass.remove(columnClass);
  }

  /**
   * The column is a view index into the footer column model. A renderer set on the footer column
   * wins; otherwise one is chosen by the class of the model column it maps to.
   */
  public TableFooterCellRenderer getCellRenderer(final int column)
  {
    TableFooterColumn tableFooterColumn = getTableFooterColumnModel().getColumn(column);
    TableFooterCellRenderer renderer = tableFooterColumn.getCellRenderer();
    
    if (renderer == null)
    {
      renderer = getDefaultRenderer(getColumnClass(tableFooterColumn.getModelIndex()));
    }
    
    return renderer;
  }
  
  private Class<?> getColumnClass(int column)
  {
    return (model == null) ? Object.class : model.getColumnClass(column);
  }

  /**
   * Prepares the renderer for the footer cell of the given column by
   * passing it the column's value, highlight and alignment.
   *
   * @param renderer the <code>TableFooterCellRenderer</code> to prepare
   * @param column the column of the cell to render,
   *			where 0 is the first column
   * @return the configured renderer component
   */
  public Component prepareRenderer(final TableFooterCellRenderer renderer, final int column)
  {
    // The value is read by model index, while highlight and alignment come from the footer column,
    // so a moved column keeps its own value and settings.
    TableFooterColumn tableFooterColumn = getColumn(column);
    final Object value = getValue(tableFooterColumn.getModelIndex());
    final int align = tableFooterColumn == null ? SwingConstants.RIGHT : tableFooterColumn.getAlignment();

    return renderer.getFooterCellRendererComponent(
      this, value, 
      tableFooterColumn == null ? TableFooter.HIGHLIGHT_NORMAL : tableFooterColumn.getHighlight(),
      align, tableFooterColumn.getModelIndex());
  }
  
  private Object getValue(final int column)
  {
    return (model == null) ? null : model.getValue(column);
  }

  private TableFooterColumn getColumn(final int column)
  {
    return footerColumnModel.getColumn(column);
  }

  // Implementation of the PropertyChangeListener interface.
  public void propertyChange(final PropertyChangeEvent e)
  {
    // If the TableModel of the table changes, then recreate a model
    // based on the new TableModel. 
    if (e.getSource() == table && e.getPropertyName().equals("model"))
    {
      createModelFromTable(table);
    }
  }

  /**
   * Invoked when this table's TableModel generates a TableModelEvent.
   * A structure change rebuilds the footer model and column model;
   * a data change recalculates the totals and repaints the footer.
   */
  public void tableChanged(final TableModelEvent e)
  {
    // A structure change, signalled by a first row of HEADER_ROW, can change the column count or
    // classes. The footer model is therefore rebuilt, and then the footer columns from the current
    // column model.
    if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
    {
      // The whole table has changed
      createModelFromTable(table);
      createFooterColumnModel(tableColumnModel);
    }
    else
    {
      // Data changes
      if (model != null)
      {
        // Totals are recomputed before the repaint so that the painted values reflect the changed
        // rows.
        model.recalculate();
        repaint();
      }
    }
  }

  public void setTableModel(final TotallingTableModel model)
  {
  }

	public TableFooterModel getModel()
	{
		return model;
	}

	/**
	 * Replaces the footer model directly; the next table model change or structure change
	 * overwrites it through createModelFromTable.
	 */
	public void setModel(TableFooterModel model)
	{
		this.model = model;
	}
  
}
