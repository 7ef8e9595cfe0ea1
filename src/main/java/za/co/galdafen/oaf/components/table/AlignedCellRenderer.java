package za.co.galdafen.oaf.components.table;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import za.co.galdafen.utils.Copyright;

/**
 * 
 * This class is a decorator used to provide alignment to a table cell.
 * It uses the alignment specified to override previously set alignment settings 
 * on the component it delegates to.
 * 
 */
@Copyright("2007 Medical EDI Services")
public class AlignedCellRenderer implements TableCellRenderer {

	/**
	 * The component delegate that will be used to render the cells of a table.
	 */
	private TableCellRenderer delegate;
	
	/**
	 * The default alignment for this cell, applied to the delegate component.
	 * <br>Default is {@link SwingConstants#LEFT}
	 */
	private int defaultAlignment = SwingConstants.LEFT;
	
	
	/**
	 * Creates a new AlignedCellRenderer using the specified delegate renderer and default alignment.
	 * @param delegate the component delegate renderer.
	 * @param defaultAlignment the default alignment.
	 */
	public AlignedCellRenderer(TableCellRenderer delegate, int defaultAlignment) {
		// save the delegate and alignment
		this.delegate = delegate;
		// No check is made on the value; it is handed straight to JLabel.setHorizontalAlignment,
		// which accepts only the SwingConstants horizontal values.
		this.defaultAlignment = defaultAlignment;
	}

	
	/**
	 * Creates a new AlignedCellRenderer using the specified default alignment and {@link DefaultTableCellRenderer}
	 * as its delegate.
	 * @param defaultAlignment the default alignment.
	 */
	public AlignedCellRenderer(int defaultAlignment) {
		// use the constructor that takes a delegate
		this(new DefaultTableCellRenderer(), defaultAlignment);
	}

	
	
	/**
	 * Returns the component used to paint the cell being asked for.
	 * <br>This implementation uses the delegate to return the appropriate cell rendering component, 
	 * and changes its alignment to the alignment returned by the overridable method
	 * {@link AlignedCellRenderer#getCellAlignment(JTable, Object, int, int) getCellAlignment()}.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		
		// get the delegate component
		Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// if this is a label, set its horizontal alignment
		if (c instanceof JLabel) {
			((JLabel)c).setHorizontalAlignment(getCellAlignment(table, value, row, column));
		}
		
		// return delegate component
		return c;
	}
	
	
	/**
	 * Returns the alignment used to render the cell at the specified row and column.
	 * <br> This implementation simply returns the default alignment.
	 * <br> Override this method to change the alignment.
	 * @param table the table in question
	 * @param value the object to display
	 * @param row the row to be rendered
	 * @param column the column to be rendered
	 * @return {@link SwingConstants#LEFT} {@link SwingConstants#RIGHT} or {@link SwingConstants#CENTER}
	 */
	protected int getCellAlignment(JTable table, Object value, int row, int column) {
		// Subclasses may vary alignment per cell by overriding this; it is called on every render,
		// so it should stay cheap.
		return defaultAlignment;
	}

	
}
