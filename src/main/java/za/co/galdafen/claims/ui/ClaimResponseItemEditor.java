package za.co.galdafen.claims.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.utils.Copyright;

/**
 * A {@link TableCellEditor} class for decimal amounts that refuses values the table model does not accept.
 * 
 * We also added keyboard shortcuts for allocating amounts in this table.
 */
@Copyright("2008 Example Vendor. All rights reserved")
final class ClaimResponseItemEditor extends AbstractCellEditor implements TableCellEditor {
	private static final String ALLOCATE_ALL = "allocate_all";
	private static final String ALLOCATE_DEFAULT = "allocate_default";

	private JTable table;
	private ResponseItemTableModel tableModel;
	private NoBeepDecimalEditor cellEditor;

	private final class AllocateAllAction extends AbstractAction {
		public AllocateAllAction() {
			putValue(Action.NAME, "All");
			putValue(Action.SHORT_DESCRIPTION, "Auto-allocate benefit amounts");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, 0, false));
		}

		@Override
		public void actionPerformed(ActionEvent action) {
			// The editing row may be -1 when no cell is being edited; the guard below skips the
			// cell update then.
			int topRow = table.getEditingRow();
			int tableColumn = table.getEditingColumn();

			// do the total allocations
			int amount = tableModel.fillDefaultAmountAll(topRow);

			// set the value for the current cell too.....
			if (amount > 0 && topRow >= 0) {
				cellEditor.setCellEditorValue((Double) tableModel.getValueAt(topRow, tableColumn));
				int focusRow = Math.max(0, Math.min(amount, tableModel.getRowCount() - 1));
				// Focus moves to column 5, whatever column was being edited.
				TableFocusSetter.setTableFocus(table, focusRow, 5);
			}
		}
	}

	private final class AllocateRowAction extends AbstractAction {
		public AllocateRowAction() {
			putValue(Action.SHORT_DESCRIPTION, "Allocate on-claim amount");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, false));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int row = table.getEditingRow();
			int col = table.getEditingColumn();

			if (tableModel.allocateDefaultAmount(row, col)) {

				// set the value for the current cell too.....
				cellEditor.setCellEditorValue((Double) tableModel.getValueAt(row, col));
				// Focus moves two rows below the current one.
				TableFocusSetter.setTableFocus(table, row + 2, col);
			}
		}
	}

	private final class EditorDocument extends DecimalDocument {
		private char[] ignoreChars = null;

		public EditorDocument() {
			super();

			// Built inside the editor, so the quick keys exist before the document is used; the
			// outer actions are initialised before the editor is lazily created.
			Action[] actions = getQuickKeys();
			ignoreChars = new char[actions.length];

			for (int i = 0; i < actions.length; i++) {
				KeyStroke key = getKeyStrokeForAction(actions[i]);
				// The key code is compared as a character, so this works for letter and space
				// keys, whose codes equal their upper-case characters.
				ignoreChars[i] = (char) key.getKeyCode();
			}
		}

		@Override
		public void replace(int start, int length, String value, AttributeSet attributes) throws BadLocationException {
			// Only single characters are filtered; a pasted longer string passes through even if
			// it contains them.
			if (isReservedChar(value))
				return;

			super.replace(start, length, value, attributes);
		}

		@Override
		public void insertString(int offset, String value, AttributeSet attributes) throws BadLocationException {
			if (isReservedChar(value))
				return;

			super.insertString(offset, value, attributes);
		}

		private boolean isReservedChar(String value) {
			if (value.length() == 1) {
				// Upper-casing makes a lower-case 'a' match VK_A.
				char uChar = value.toUpperCase().charAt(0);
				for (int i = 0; i < ignoreChars.length; i++) {
					if (uChar == ignoreChars[i])
						return true;
				}
			}
			return false;
		}
	}

	/**
	 * micro class to stop us getting annoyance beeps
	 * 
	 * the quick key characters are ignored in the editor's document directly, so typing them does not change the value
	 */
	private final class NoBeepDecimalEditor extends DecimalCellEditor {
		public NoBeepDecimalEditor() {
			super();

			// Replacing the document stops the quick-key characters from entering the text, so no
			// beep or invalid input results.
			editor.setDocument(new EditorDocument());
		}
	}

	private final AbstractAction allocateRowAction = new AllocateRowAction();
	private final AbstractAction allocateAllAction = new AllocateAllAction();

	public ClaimResponseItemEditor(JTable table, ResponseItemTableModel tableModel) {
		this.table = table;
		this.tableModel = tableModel;
	}

	/**
	 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return getCellEditor().getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	/**
	 * returns the editor's value directly without casting
	 * 
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	@Override
	public Object getCellEditorValue() {
		// Returns null when no editor has been created yet.
		return cellEditor == null ? null : cellEditor.getCellEditorValue();
	}

	/**
	 * lazily creates the cell editor and registers the quick key actions on it
	 */
	private NoBeepDecimalEditor getCellEditor() {
		if (cellEditor == null) {
			cellEditor = new NoBeepDecimalEditor();

			ActionMap xActionMap = cellEditor.getEditor().getActionMap();
			xActionMap.put(ALLOCATE_DEFAULT, allocateRowAction);
			xActionMap.put(ALLOCATE_ALL, allocateAllAction);

			InputMap xInputMap = cellEditor.getEditor().getInputMap();
			xInputMap.put(getKeyStrokeForAction(allocateRowAction), ALLOCATE_DEFAULT);
			xInputMap.put(getKeyStrokeForAction(allocateAllAction), ALLOCATE_ALL);
		}
		return cellEditor;
	}

	private KeyStroke getKeyStrokeForAction(Action action) {
		return (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
	}

	/**
	 * gets a list of all the quick key actions for this widget
	 * 
	 * @return an array of {@link Action}s
	 */
	public Action[] getQuickKeys() {
		return new Action[] { allocateRowAction, allocateAllAction };
	}

	/**
	 * @see javax.swing.AbstractCellEditor#stopCellEditing()
	 */
	@Override
	public boolean stopCellEditing() {

		if (table != null) {
			// Clamped to zero so a -1 editing row or column does not reach the model.
			int row = Math.max(0, table.getEditingRow());
			int col = Math.max(0, table.getEditingColumn());

			// The model refuses values it does not accept; editing then stays open.
			if (!tableModel.setCellValue(getCellEditorValue(), row, col)) {

				if (table.getEditorComponent() != null) {
					// Focus is requested later, after the current event is handled, so the table
					// does not take focus back.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							Component editor = table.getEditorComponent();
							if (editor != null)
								editor.requestFocus();
						}
					});
				}

				return false;
			}
		}
		return super.stopCellEditing();
	}

	/**
	 * gets the text field from the cell editor
	 * 
	 * @return is a {@link JTextField} component
	 */
	public JTextField getEditor() {
		return getCellEditor().getEditor();
	}
}
