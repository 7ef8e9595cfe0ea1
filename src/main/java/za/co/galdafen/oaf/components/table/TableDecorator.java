package za.co.galdafen.oaf.components.table;

import javax.swing.JTable;

import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;

/**
 * Supplies the renderer and the per-column highlighters that are used to decorate a table.
 */
public interface TableDecorator {

  /**
   * Returns the decorated {@link DefaultTableRenderer} used by the given table.
   * @return this decorator's {@link DefaultTableRenderer}.
   */
  public DefaultTableRenderer getTableRenderer();

  /**
   * Returns the highlighters that apply to the given column.
   * @param table the table for which the highlighters should be retrieved.
   * @param column an integer specifying the column being decorated.
   * @return the highlighters that apply to the given column, or <code>null</code> if no 
   *         highlighters should apply.
   */
  public Highlighter[] getHighLighters(JTable table, int column);

  /**
   * Returns the highlighters that apply to the given column.
   * @param table the table for which the highlighters should be retrieved.
   * @param column an integer specifying the column being decorated.
   * @param newRow a <code>boolean</code> indicating whether the highlighter will be applying on a selected row.
   * @return the highlighters that apply to the given column, or <code>null</code> if no 
   *         highlighters should apply.
   */
  public Highlighter[] getHighLighters(JTable table, int column, boolean newRow);

}
