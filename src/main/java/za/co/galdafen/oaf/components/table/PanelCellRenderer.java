package za.co.galdafen.oaf.components.table;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import za.co.galdafen.utils.Copyright;

/**
 * A TableCellRenderer for {@link JPanel}'s put in a cell.
 */
@Copyright("2007 Example Vendor")
public class PanelCellRenderer extends JPanel implements TableCellRenderer {

  /**
   * {@inheritDoc}
   * @return A new {@link JPanel} if value is null, and otherwise it casts the value to a JPanel.
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // A null cell renders as an empty panel instead of failing on the cast.
    if (value == null) {
      return new JPanel();
    } else {
      // The cell value itself is returned as the renderer, so the same panel instance is shared
      // with the model.
      return (JPanel)value;
    }
  }
  
}
