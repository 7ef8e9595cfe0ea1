package za.co.galdafen.oaf.components.table;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A renderer that shows the text, icon and alignment of a {@link JLabel} cell value.
 *
 */
public class LabelCellRenderer extends DefaultTableCellRenderer {
	
	/**
	 * Creates a new label cell renderer.
	 */
	public LabelCellRenderer() {
		super();
	}

	/**
	 * @see javax.swing.table.DefaultTableCellRenderer#setValue(java.lang.Object)
	 */
	protected void setValue(Object value) {
		
		JLabel label = null;

		// A null value clears the text and icon, because the shared renderer is reused between cells.
		if (value != null) {
			label = (JLabel)value;
			if (label != null) {
				setVerticalAlignment(label.getVerticalAlignment());
				setHorizontalAlignment(label.getHorizontalAlignment());
				setText(label.getText());
				setIcon(label.getIcon());
			}
		} else {
			setText("");
			setIcon(null);
		}
	}
	
}
