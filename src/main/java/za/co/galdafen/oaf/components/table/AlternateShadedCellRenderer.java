package za.co.galdafen.oaf.components.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import za.co.galdafen.plaf.LafManager;

/**
 * Implements a TableCellRenderer which shades alternate rows.
 *
 */
public class AlternateShadedCellRenderer implements TableCellRenderer {

	/**
	 * The delegate renderer.
	 */
	private TableCellRenderer delegate;
	
	
	// MesTable model.
	private MultilineTableModel tableModel;
	
	
	/**
	 * Alternate shading colors.
	 */
	private Color backColor1 = Color.white;
	/**
	 * Both colours are read once, when the renderer is created, so a later look-and-feel change is
	 * not picked up by existing instances.
	 */
	private Color backColor2 = LafManager.getCellShadingColor();

	
	/**
	 * Alternate foreground colors.
	 */
	private Color foreColor1 = UIManager.getColor("Table.foreground");
	private Color foreColor2 = UIManager.getColor("Table.foreground");
	
	
	/**
	 * Creates a new alternate shaded renderer using the specified delegate renderer.
	 * @param delegate the delegate renderer, uses the default table cell renderer
	 * @param model the tablemodel to get row orginals.
	 */
	public AlternateShadedCellRenderer(TableCellRenderer delegate,MultilineTableModel model) {
		// save the delegate and model
		this.delegate = delegate;
		this.tableModel = model;
	}
	
	/**
	 * Creates a new alternate shaded renderer using the default table cell renderer
	 * @param model the tablemodel to get row orginals.
	 */
	public AlternateShadedCellRenderer(MultilineTableModel model) {
		// use the constructor that takes a delegate
		this(new DefaultTableCellRenderer(),model);
	}

	/**
	 * @see TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		// get the delegate component
		Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// change its background,
		int rowOrginal = tableModel.getRowOrdinal(row);
		
		// Parity comes from the model's row ordinal, not the view row, so a wrapped row that spans
		// several view rows keeps one shade. Ordinal 0 gets backColor1.
		if (!isSelected) {
			c.setBackground((rowOrginal % 2 == 0) ? backColor1 : backColor2);
			// The foreground is set on every unselected call because delegates reuse one component; a colour left
			// over from the previous cell would otherwise leak through.
			c.setForeground((rowOrginal % 2 == 0) ? foreColor1 : foreColor2);
		}
		((JComponent)c).setOpaque(true);
		
		
		// return delegate component
		return c;
	}
	
	
}
