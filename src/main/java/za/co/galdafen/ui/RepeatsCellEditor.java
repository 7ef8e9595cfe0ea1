package za.co.galdafen.ui;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.AbstractCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.common.ui.MaskedTextField;

/**
 * Cell editor for repeats values using a <code>MaskedTextField</code> with the mask "# of #".
 */
public class RepeatsCellEditor extends AbstractCellEditor implements TableCellEditor {

	/**
	 * Enter is handled by the field, which commits the value, and is then reported as unhandled so
	 * the table also sees it and can stop editing.
	 */
	private MaskedTextField editor = new MaskedTextField("# of #") {

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.JComponent#processKeyBinding(javax.swing.KeyStroke, java.awt.event.KeyEvent, int, boolean)
		 */
		@Override
		protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
			boolean ret = super.processKeyBinding(ks, e, condition, pressed);
			if (ks.getKeyCode() == KeyEvent.VK_ENTER) {
				// Report the Enter key as unhandled so that it is passed on
				ret = false;
			}
			return ret;
		}
	};

	/**
	 * Constructor
	 */
	public RepeatsCellEditor() {
		super();
		// Leaving the cell commits the typed text instead of reverting it.
		editor.setFocusLostBehavior(JFormattedTextField.COMMIT);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean,
	 *      int, int)
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		editor.setValue(value);
		return editor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	public Object getCellEditorValue() {
		try {
			editor.commitEdit();
		} catch (ParseException e) {
			// Text does not match the mask; keep the last valid value
		}
		return editor.getValue();
	}
}
