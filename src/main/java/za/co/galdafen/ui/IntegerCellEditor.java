package za.co.galdafen.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.oaf.components.text.NumberDocument;

/**
 * A cell editor for integers
 */
public class IntegerCellEditor extends AbstractCellEditor implements TableCellEditor {
		
	/**
	 * constructs the instance output
	 */
	public IntegerCellEditor() {
		editor.setHorizontalAlignment(SwingConstants.RIGHT);
		// Input is limited to 5 characters via NumberDocument.
		editor.setDocument(new NumberDocument(5));		
	}
	
	/**
	 * <code>editor</code> is the <code>Component</code> that is handed
	 * out to be used for rendering.
	 */
	protected JTextField editor = new JTextField();

	//
	// Implementing the CellEditor Interface
	//
	
	/**
	 * Sets an initial <code>value</code> for the editor.
	 * 
	 * @param table the <code>JTable</code> that is asking the editor to
	 * configure for drawing
	 * @param value the value of a cell
	 * @param isSelected true if the cell is to be rendered with
	 *                   highlighting
	 * @param row the row of the cell being edited
	 * @param column the column of the cell being edited
	 * @return the component for editing
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {		
		if (value == null) {
			editor.setText("");
		} else {
			// Values must be Integers; any other type throws ClassCastException.
			editor.setText(Integer.toString(((Integer) value).intValue()));
		}
		return editor;
	}
	
	//
	// Implementing the CellEditor Interface
	//
		
	/**
	 * Returns the value contained in the editor.
	 * @return The value contained in the editor
	 */
	public Object getCellEditorValue() {
		try {
			// Empty or unparsable text yields null rather than throwing, so a cleared cell stores
			// null.
			return new Integer(editor.getText());
		} catch(NumberFormatException exception) {
			return null;
		}
	}
	
	/**
	 * @param value the value of an cell
	 */
	public void setCellEditorValue(Integer value) {
		// Throws NullPointerException on null; getTableCellEditorComponent is the way to clear the
		// field.
		editor.setText(value.toString());
	}

	/**
	 * @return the foreground
	 */
	public Color getForeground() {
		return editor.getForeground();
	}

	/**
	 * @param foreground the foreground to set
	 */
	public void setForeground(Color foreground) {
		editor.setForeground(foreground);
	}
}
