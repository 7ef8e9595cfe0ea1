package za.co.galdafen.ui;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.common.ui.MaskedTextField;

/**
 * A masked version of DefaultCellEditor
 */
@SuppressWarnings("serial")
public class DateCellEditor extends AbstractCellEditor
		implements TableCellEditor {
	
	/**
	 * Constructs a new date editor
	 */
	public DateCellEditor() {
		// With COMMIT as the focus-lost behaviour, leaving the cell commits
		// valid text and keeps invalid text as typed rather than reverting it.
		editor.setFocusLostBehavior(JFormattedTextField.COMMIT);
	}
	
	/**
	 * <code>editor</code> is the <code>Component</code> that is handed
	 * out to be used for rendering.
	 */
	private MaskedTextField editor = new MaskedTextField("##/##/####") {
		@Override
		protected boolean processKeyBinding(KeyStroke stroke, KeyEvent event, int condition, boolean pressed) {
			// The super call must still run so the field applies its own Enter binding before the
			// table sees the key.
			boolean processed = super.processKeyBinding(stroke, event, condition, pressed);
			// Report the enter key as unprocessed so that it reaches the table
			if (stroke.getKeyCode() == KeyEvent.VK_ENTER)
				return false;
			return processed;
		}
	};
					
	//
	// Implementing the CellEditor Interface
	//
	
	/**
	 * Sets an initial <code>value</code> for the editor.
	 * 
	 * @param table the <code>JTable</code> that is asking the editor to
	 * configure for drawing
	 * @param value the value of the cell
	 * @param isSelected true if the cell is to be rendered with
	 *                   highlighting
	 * @param row the row of the cell being edited
	 * @param column the column of the cell being edited
	 * @return the component  for editing
	 * 
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {		
		// The same field instance is reused for every cell, so each edit must reset its value
		// here.
		editor.setValue(value);
		return editor;
	}
	
	// Overriding AbstractCellEditor
	
	/**
	 * Returns the value contained in the editor.
	 * @return the value contained in the editor
	 */
	public Object getCellEditorValue() {
		// Returns the raw masked text, placeholders included, not a parsed date, so the table
		// model receives a String.
		return editor.getText();
	}

}
