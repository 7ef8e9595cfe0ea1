/*
 * Paints a TableFooter and reports its sizes. For each column that crosses the clip, paint asks
 * the footer for that column's renderer and prepared component, then stamps the component into the
 * column's rectangle through a CellRendererPane. Widths come from the table column model or the
 * table's viewport, and the height comes from the footer font. installUI stores the footer and
 * adds the pane, so it must run before painting or sizing; uninstallUI removes both.
 */
package za.co.galdafen.oaf.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.plaf.ComponentUI;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.oaf.components.table.TableFooterCellRenderer;
import za.co.galdafen.oaf.components.table.TableFooterColumn;

public class TableFooterUI extends ComponentUI
{
  protected TableFooter footer;

  protected CellRendererPane rendererPane;

  /**
   * Instances are made only through createUI.
   */
  private TableFooterUI()
  {
  }

  /**
   * Returns a new instance of TableFooterUI.  TableFooterUI delegates are
   * allocated one per TableFooter.
   */
  public static ComponentUI createUI(final JComponent c)
  {
    return new TableFooterUI();
  }

  public void installUI(final JComponent c)
  {
    footer = (TableFooter) c;
    rendererPane = new CellRendererPane();
    // The renderer pane is a child of the footer so that renderer components get a parent while
    // they are painted.
    footer.add(rendererPane);
    installDefaults();
    installListeners();
    installKeyboardActions();
  }

  protected void installDefaults()
  {
  	LookAndFeel.installProperty(footer, "opaque", Boolean.TRUE);
  }
  
  protected void installListeners()
  {
  }

  protected void installKeyboardActions()
  {
  }

  public void uninstallUI(final JComponent c)
  {
    uninstallDefaults();
    uninstallListeners();
    uninstallKeyboardActions();

    footer.remove(rendererPane);
    rendererPane = null;
    footer = null;
  }

  protected void uninstallDefaults()
  {
  }

  protected void uninstallListeners()
  {
  }

  protected void uninstallKeyboardActions()
  {
  }

  /**
   * Return the baseline.
   * The footer's baseline is the baseline shared by all column renderers
   * that have one. If they differ, -1 is returned.
   *
   * @param c The component
   * @param width Width of the component.
   * @param height Height of the component.
   * @throws IllegalArgumentException if width or height is &lt; 0
   * @return Baseline or -1 if one can not be determined
   */
  public int getBaseline(JComponent c, int width, int height)
  {
    // Called for the argument check ComponentUI performs, which throws for a negative width or
    // height.
    super.getBaseline(c, width, height);
    int baseline = -1;
    
    TableColumnModel cm = footer.getTableColumnModel();
    for (int column = 0; column < cm.getColumnCount(); column++) {
        Component comp = getFooterRenderer(column);
        int colBaseline = comp.getBaseline(comp.getPreferredSize().width, height);
        // Renderers without a baseline (negative) are ignored. Baselines 12, none and 12 give 12,
        // while 12 and 13 give -1.
        if (colBaseline >= 0) {
            if (baseline == -1) {
                baseline = colBaseline;
            }
            else if (baseline != colBaseline) {
                return -1;
            }
        }
    }
    
    return baseline;
  }
  
  /**
	 * This paints the actual footer cells, relies on
	 * the TableFooterCellRenderer for each column.
	 */
	public void paint(final Graphics g, final JComponent c)
	{
    if (footer.getTableColumnModel().getColumnCount() <= 0)
      return;

    final Rectangle clipBounds = g.getClipBounds();
    Point clipOrigin = clipBounds.getLocation();
    // The clip's top-right point gives the last column to paint. With three 100-pixel columns, a
    // clip at x=150 that is 100 wide reaches x=249, so columns 1 through 2 are painted.
    final Point clipExtent = new Point((int) clipBounds.getX() + (int) clipBounds.getWidth() - 1,
				(int) clipBounds.getY());

    final TableColumnModel cm = footer.getTableColumnModel();

    int start = footer.columnAtPoint(clipOrigin);
    int end = footer.columnAtPoint(clipExtent);

    // A clip edge outside all columns falls back to the first or last column.
    if (start == -1)
      start = 0;
    if (end == -1)
      end = cm.getColumnCount() - 1;

    // Starts at the first column's x; each loop step then advances by that column's width.
    final Rectangle r = footer.getFooterRect(start);

    int width;
    for (int i = start; i <= end; i++)
    {
            width = cm.getColumn(i).getWidth();
            r.width = width;
            paintCell(g, r, i);
            r.x += width;
    }

    // Remove any renderers that may be left in the rendererPane.
    rendererPane.removeAll();
	}

    private Component getFooterRenderer(int columnIndex) {
        TableFooterColumn aColumn = footer.getTableFooterColumnModel().getColumn(columnIndex);

        TableFooterCellRenderer renderer = aColumn.getCellRenderer();

        return renderer.getFooterCellRendererComponent(footer, null, aColumn.getHighlight(), aColumn.getAlignment(), columnIndex);
    }

	/*
   * Paints a single cell.
   */
  private void paintCell(final Graphics g, final Rectangle cellRect, final int column)
  {
    final TableFooterCellRenderer renderer = footer.getCellRenderer(column);

    final Component component = footer.prepareRenderer(renderer, column);

    rendererPane.paintComponent(g, component, footer, cellRect.x, cellRect.y,
      cellRect.width, cellRect.height, true);
  }

  public Dimension getMinimumSize(final JComponent c)
  {
    // A long prevents overflow when the column widths are summed; createFooterSize clamps the
    // result to Integer.MAX_VALUE.
    long width = 0;
    Enumeration<TableColumn> enm = footer.getTableColumnModel().getColumns();
    for (; enm.hasMoreElements();)
    {
      final TableColumn aColumn = enm.nextElement();
      width = width + aColumn.getMinWidth();
    }
    return createFooterSize(width);
  }

  public Dimension getPreferredSize(final JComponent c)
  {
    long width = 0;
    if (footer.getTable() != null)
    {
      // If the table reports a viewport size, its width is used, and the columns' preferred widths
      // are summed only when it is null.
      final Dimension iPSVPSize = footer.getTable().getPreferredScrollableViewportSize();
      if (iPSVPSize != null)
        return createFooterSize(iPSVPSize.width);
      
      Enumeration<TableColumn> enm = footer.getTableColumnModel().getColumns();
      for (; enm.hasMoreElements();)
      {
        final TableColumn aColumn = enm.nextElement();
        width = width + aColumn.getPreferredWidth();
      }
      return createFooterSize(width);
    }
    else
      return new Dimension(10, 10);
  }

  private Dimension createFooterSize(long width)
  {
    if (width > Integer.MAX_VALUE)
      width = Integer.MAX_VALUE;

    return new Dimension((int) width, getFooterHeight());
  }
  
  private int getFooterHeight()
  {
    // Without a font the height stays at Integer.MAX_VALUE.
    int height = Integer.MAX_VALUE;
    Font font = footer.getFont();
    
    if (font != null)
      height = footer.getFontMetrics(font).getHeight();
    
    return height;
  }

  public Dimension getMaximumSize(final JComponent c)
  {
    return createFooterSize(Integer.MAX_VALUE);
  }
  
}
