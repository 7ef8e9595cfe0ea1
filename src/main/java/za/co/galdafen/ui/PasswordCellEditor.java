package za.co.galdafen.ui;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.text.Document;

/**
 * Similar to {@link javax.swing.DefaultCellEditor} but:
 * <ul>
 * <li>Uses a {@link javax.swing.JPasswordField} instead of a {@link JTextField}.
 * <li>Allows specifying a custom {@link Document}.
 * </ul>
 */
public class PasswordCellEditor extends AbstractCellEditor implements TableCellEditor {

	protected JPasswordField editor;

	protected JTable table;

	/**
	 * Constructs a <code>PasswordCellEditor</code>.
	 */
	public PasswordCellEditor() {
		// Every constructor creates the field first, so editor is never null.
		editor = new JPasswordField();
	}

	/**
	 * Constructs a <code>PasswordCellEditor</code>.
	 */
	public PasswordCellEditor(Document doc) {
		this();
		editor.setDocument(doc);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean,
	 *      int, int)
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The table is kept for later use by subclasses.
		this.table = table;
		// The value must be a String, a char[] or null; any other type throws ClassCastException.
		if (value instanceof char[]) {
			editor.setText(new String((char[])value));
		} else {
			editor.setText((String)value);
		}
		return editor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	public Object getCellEditorValue() {
		// Returns a char[] rather than a String, so callers must cast accordingly.
		return editor.getPassword();
	}

	public void setCellEditorValue(Object value) {
		editor.setText((String)value);
	}

	/**
	 * 
	 * @return the document model for the cell editor
	 * @see #setDocument
	 */
	public Document getDocument() {
		return editor.getDocument();
	}

	/**
	 * 
	 * @param doc
	 *            the document model for the cell editor
	 */
	public void setDocument(Document doc) {
		editor.setDocument(doc);
	}

	/**
	 * Set the text that will be used as prompt.
	 * 
	 * @param pInfoText
	 *            the text
	 */
	public void setInfoText(String pInfoText) {
		// The value is stored under the "infotext" client property for the look and feel to read.
		editor.putClientProperty("infotext", pInfoText);
	}

	/**
	 * @return the editor
	 */
	public JTextField getEditor() {
		return editor;
	}
}
