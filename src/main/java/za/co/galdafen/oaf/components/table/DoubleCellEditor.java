/*
 * Edits double cells in a right-aligned text field limited by a DecimalDocument, converting with
 * Utils.doubleToString and stringToDouble rather than the decimal conversions. The table passes
 * the cell value into getTableCellEditorComponent, which also records the table for the focus
 * listener. getCellEditorValue parses the text back when editing stops.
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
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;

/**
 * A cell editor for decimal values.
 * 
 * @see DecimalCellRenderer
 */
@Copyright("2007 Medical EDI Services (PTY) Ltd.")
public class DoubleCellEditor extends AbstractCellEditor implements TableCellEditor {

	protected JTextField editor;

	private JTable table;
	
	/**
	 * Creates a new editor.
	 */
	public DoubleCellEditor() {
		
		this.editor = new JTextField();
		this.editor.setHorizontalAlignment(SwingConstants.RIGHT);
		this.editor.setDocument(new DecimalDocument());
		
		
		
		this.editor.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Commits the edit only when focus moves permanently to another component within
				// the table's root pane and the table is still editing.
				if (e.getOppositeComponent() != table && 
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
		
		// A null cell shows as an empty field; other values are cast to Double.
		if (value == null) {
			this.editor.setText("");
		} else {
			this.editor.setText(Utils.doubleToString(((Double) value).doubleValue()));
		}
		
		return this.editor;
	}
	
	public Object getCellEditorValue() {
		try {
			// Unparseable text gives null instead of throwing.
			return new Double(Utils.stringToDouble(this.editor.getText()));
		} catch (ParseException e) {
			return null;
		}
	}

	
	public void setCellEditorValue(Double cellEditorValue) {
		this.editor.setText(cellEditorValue == null ? "" : Utils.doubleToString(cellEditorValue.doubleValue()));
	}
	
	
	public Color getForeground() {
		return this.editor.getForeground();
	}
	
	public void setForeground(Color c) {
		this.editor.setForeground(c);
	}
	
	public JTextField getEditor() {
		return this.editor;
	}

}
