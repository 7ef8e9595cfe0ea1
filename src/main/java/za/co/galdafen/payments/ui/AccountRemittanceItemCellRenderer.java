/*
 * Picks a renderer by column index for the remittance item table and delegates each cell to it.
 * Column 0 shows dates as "dd MMM yy", columns 4 through 10 use the decimal renderer and all
 * others the default one; the three renderers are created once and reused for every cell.
 */
package za.co.galdafen.payments.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;

/**
 * Custom cell renderer for the remittance item table
 *
 */
final class AccountRemittanceItemCellRenderer implements TableCellRenderer
{
	private DateCellRenderer dateRenderer = new DateCellRenderer("dd MMM yy");
	private DecimalCellRenderer decimalRenderer = new DecimalCellRenderer();
	private DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
	
	/**
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int col)
	{
		TableCellRenderer renderer = null;
		// JTable passes the view column index, so moving columns in the view changes which
		// renderer a column gets.
		switch(col){
			case 0:
				renderer = dateRenderer;
				break;
            case 4:
			case 5:
			case 6:
			case 7:
			case 8:
            case 9:
			case 10:
				renderer = decimalRenderer;
				break;
			// Columns 1 to 3 and any above 10 end up here.
			default:
				renderer = defaultRenderer;
		}
		return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
	}

}
