/*
 * Paints a table footer total as right-aligned text, reusing this one label for every cell it
 * renders.
 */
package za.co.galdafen.ui;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

import za.co.galdafen.oaf.components.TableFooter;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.TableFooterCellRenderer;

/**
 * Renders a decimal total in a table footer
 */
public final class DecimalTotalRenderer extends ValueLabel implements TableFooterCellRenderer {

	protected DecimalFormat format = new DecimalFormat("#0.00");
	
	public DecimalTotalRenderer() {
		super();
		// Increase the size of th cell
		setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 1));
	}

	public Component getFooterCellRendererComponent(TableFooter tableFooter,
			Object value, int row, int column, int viewColumn) {
		// A null total leaves the cell empty; otherwise the #0.00 pattern keeps at least one
		// integer digit and two decimals, so 5 shows as 5.00 and 0.5 as 0.50.
		setText(value == null ?  "" : format.format(value));
		setHighlight(row);
		setHorizontalAlignment(SwingConstants.RIGHT);
		return this;
	}

}
