/*
 * Draws Boolean table cells as a centred check box that is greyed out whenever its table is
 * disabled. The same box is reconfigured for each cell, so every call resets enablement, colours,
 * tick and border from the current cell rather than keeping the previous cell's state.
 */
package za.co.galdafen.ui;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;

/**
 * Replaces the DefaultTableBoooleanRenderer and enables the checkbox if
 * the enclosing table is enabled
 * 
 */
public class EnablingBooleanRenderer extends JCheckBox implements
		TableCellRenderer, UIResource {

	/**
	 * One-pixel empty border shared by every unfocused cell.
	 */
	private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	/**
	 * Creates a centred check box renderer with a painted border
	 */
	public EnablingBooleanRenderer() {
		super();
		setHorizontalAlignment(CENTER);
		setBorderPainted(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		setEnabled(table.isEnabled());
		if (isSelected) {
			setForeground(table.getSelectionForeground());
			super.setBackground(table.getSelectionBackground());
		} else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
		// A null value renders unticked; a non-null value must be a Boolean.
		setSelected((value != null && ((Boolean) value).booleanValue()));

		// Only the focused cell takes the look-and-feel focus border.
		if (hasFocus) {
			setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
		} else {
			setBorder(noFocusBorder);
		}

		return this;
	}
}
