/*
 * Edits decimal cells in a right-aligned text field whose DecimalDocument limits what may be
 * typed, optionally within a max and min. The table calls getTableCellEditorComponent, which
 * remembers the table and fills the field from the cell's Double. getCellEditorValue parses the
 * text back. Editing also stops when focus leaves the field permanently for another component
 * under the table's root pane.
 */
package za.co.galdafen.oaf.components.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.ParseException;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.utils.Utils;

public class DecimalCellEditor extends AbstractCellEditor implements TableCellEditor {

	protected JTextField editor;
	
	private JTable table;

	/**
	 * Bounds default to 0 through Double.MAX_VALUE. The no-argument constructor leaves them at
	 * those values and builds a DecimalDocument without bounds.
	 */
	protected double max = Double.MAX_VALUE;
	protected double min = 0.0;
	
	
	
	public DecimalCellEditor() {
		
		//
		// create the doc and text field.
		//
		
		this.editor = new JTextField();
		this.editor.setHorizontalAlignment(SwingConstants.RIGHT);
		this.editor.setDocument(new DecimalDocument());
		
		//
		// install a focus listener on the editor.
		//
		
		this.editor.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Moving focus to the table itself, or a temporary loss such as a popup, leaves
				// editing running. Only a permanent move to another component in the same window
				// commits the value.
				if (table != null && 
					e.getOppositeComponent() != table && 
					!e.isTemporary() &&
					table.getRootPane() != null &&
					table.getRootPane().isAncestorOf(e.getOppositeComponent()) &&
					table.isEditing() &&
					editor != null) {
					
					stopCellEditing();
					
				}
			};
		});
		
	}
	

	/**
	 * Creates a new editor that accepts only values between the given max and min, inclusive.
	 * @param max the maximum allowable value
	 * @param min the minimum allowable value
	 */
	public DecimalCellEditor(double max, double min) {
		
		//
		// store the max and min
		//
		
		this.max = max;
		this.min = min;
		
		//
		// create the doc and text field.
		//
		
		this.editor = new JTextField();
		this.editor.setHorizontalAlignment(SwingConstants.RIGHT);
		this.editor.setDocument(new DecimalDocument(max, min));
		
		//
		// install a focus listener on the editor.
		//
		
		this.editor.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (table != null && 
					e.getOppositeComponent() != table && 
					!e.isTemporary() &&
					table.getRootPane() != null &&
					table.getRootPane().isAncestorOf(e.getOppositeComponent()) &&
					table.isEditing() &&
					editor != null) {
					
					stopCellEditing();
					
				}
			};
		});

	}


	public Component getTableCellEditorComponent(
			JTable table,
			Object value,
			boolean isSelected,
			int row,
			int column) {
			
		this.table = table;
		
		// A null cell shows an empty field; any other value must be a Double, or the cast fails.
		if (value == null) {
			this.editor.setText("");
		} else {
			this.editor.setText(Utils.doubleToDecimalString(((Double) value).doubleValue()));
		}
		
		return this.editor;
	}
	
	public Object getCellEditorValue() {
		// Text that does not parse, such as an empty field, yields null rather than an exception.
		try {
			return new Double(Utils.stringToDecimal(this.editor.getText()));
		} catch (ParseException e) {
			return null;
		}
	}

	
	public void setCellEditorValue(Double cellEditorValue) {
		this.editor.setText(cellEditorValue == null ? "" : Utils.doubleToDecimalString(cellEditorValue.doubleValue()));
	}
	
	
	
	public Color getForeground()
	{
		return this.editor.getForeground();
	}
	
	public void setForeground(Color c)
	{
		this.editor.setForeground(c);
	}
	
	public JTextField getEditor() {
		return this.editor;
	}
}
