/*
 * Supplies the component that paints one footer cell from the footer, the value and the column.
 */
package za.co.galdafen.oaf.components.table;

import java.awt.Component;

import za.co.galdafen.oaf.components.TableFooter;

public interface TableFooterCellRenderer {

  Component getFooterCellRendererComponent(TableFooter footer, Object value, int isSelected, int hasFocus, int column);

}
