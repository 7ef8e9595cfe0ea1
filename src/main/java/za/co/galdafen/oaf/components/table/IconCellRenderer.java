package za.co.galdafen.oaf.components.table;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A cell renderer for images.
 */
public class IconCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Creates a new image cell renderer.
	 */
	public IconCellRenderer() {
		super();
	}


	/**
	 * @see javax.swing.table.DefaultTableCellRenderer#setValue(java.lang.Object)
	 */
	protected void setValue(Object value) {
		
		Icon icon = null;

		if (value != null) {
			icon = (Icon)value;
		}
		
		
		// Icons are pinned to the top so they line up in tall multi-line rows.
		setVerticalAlignment(SwingConstants.TOP);
		// A non-Icon value throws ClassCastException. Null clears the icon left over from the
		// previous cell.
		setIcon(icon);
	}
	
}
