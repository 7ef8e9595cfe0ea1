package za.co.galdafen.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The enabling table cell renderer deals with the problem that when the 
 * table is disabled the rows frequently still look as if they are enabled. The rendered
 * component is disabled whenever the table is disabled.
 */
@SuppressWarnings("serial")
public final class EnablingRenderer extends DefaultTableCellRenderer {
	
	/**
	 * Constructs the instance output
	 */
	public EnablingRenderer() {
	}

	/**
	 * Renders the cell and enables the component only if the table is enabled
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// The superclass returns this renderer itself, so the enabled state must be reset on every
		// call or it leaks from one cell to the next.
		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// With no table, the component stays enabled.
		component.setEnabled(table == null || table.isEnabled());
		return component;
	}		
}
