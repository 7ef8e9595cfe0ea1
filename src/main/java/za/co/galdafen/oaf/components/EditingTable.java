package za.co.galdafen.oaf.components;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * A table that provides additional control over focus transfer and cell
 * editing.
 * <p>
 * When the {@code TAB} or {@code ENTER} key is pressed the focus is advanced or
 * retreated accordingly within the table until the focus is transfered to the
 * next or previous focusable component.<br>
 * The table initiates editing when a cell is selected, or focused, with the
 * keyboard or mouse.
 * 
 */
public class EditingTable extends MaintenanceTable {
	/**
	 * Set while focus is being moved off the table so that editCellAt and processFocusEvent do
	 * nothing until the posted focusResetter clears it.
	 */
	private boolean switchingFocus;
	/**
	 * True only while a wrapped TAB or ENTER action runs, so changeSelection can tell key
	 * navigation apart from mouse or other selection changes.
	 */
	private volatile boolean overrideNavigation = false;

	/**
	 * Used to replace the default action for the TAB and ENTER keys
	 */
	private final class WrapperAction extends AbstractAction {
		private Action delegate;

		/**
		 * Construct a new instance referencing the old action.
		 * 
		 * @param delegate
		 *            The action to be proxied.
		 */
		WrapperAction(Action delegate) {
			this.delegate = delegate;
		}

		/**
		 * Sets the flag to override navigation in the table.
		 * 
		 * @param ae
		 *            The event.
		 */
		public void actionPerformed(ActionEvent ae) {
			// The flag is set before and cleared after the delegate runs because the delegate
			// calls back into changeSelection on this thread; an exception in the delegate leaves
			// it set.
			overrideNavigation = true;
			delegate.actionPerformed(ae);
			overrideNavigation = false;
		}

	}

	/**
	 * Posted with invokeLater so the flag stays set until focus events already queued by the
	 * transfer have been handled.
	 */
	private Runnable focusResetter = new Runnable() {
		public void run() {
			switchingFocus = false;
		}
	};

	/**
	 * Constructs an EditingTable with a default TableModel
	 */
	public EditingTable() {
		initialize();
	}

	/**
	 * Constructs an EditingTable with the given table model.
	 * 
	 * @param model
	 *            The table model to use.
	 */
	public EditingTable(TableModel model) {
		super(model);
		initialize();
	}

	/**
	 * Override the TAB and ENTER key bindings for this to work correctly.
	 */
	private final void initialize() {

		// Tab and Shift-Tab actions are wrapped and also bound to Enter and
		// Shift-Enter
		setSurrendersFocusOnKeystroke(true);

		final InputMap inputMap = this
				.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		final ActionMap actionMap = this.getActionMap();

		final KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
		final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		final KeyStroke shiftTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
				InputEvent.SHIFT_DOWN_MASK);
		final KeyStroke shiftEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
				InputEvent.SHIFT_DOWN_MASK);

		// The action key currently bound to TAB is reused with an "override" prefix, so the
		// original action stays in the action map and is called by the wrapper.
		Object tabOverrideKey = inputMap.get(tab);

		// ENTER gets the same wrapped action as TAB, so both keys move forward through cells the
		// same way.
		inputMap.put(enter, "override" + tabOverrideKey);
		inputMap.put(tab, "override" + tabOverrideKey);

		actionMap.put("override" + tabOverrideKey, new WrapperAction(actionMap
				.get(tabOverrideKey)));

		// Shift-TAB and Shift-ENTER share the wrapped backward action, mirroring the forward pair
		// above.
		Object shiftTabOverrideKey = inputMap.get(shiftTab);

		inputMap.put(shiftEnter, "override" + shiftTabOverrideKey);
		inputMap.put(shiftTab, "override" + shiftTabOverrideKey);

		actionMap.put("override" + shiftTabOverrideKey, new WrapperAction(
				actionMap.get(shiftTabOverrideKey)));
	}

	/**
	 * Called when the table navigates focus and the cell to be selected is
	 * found.
	 * 
	 * When navigating with the keyboard, cells that cannot be edited are
	 * skipped.
	 * <p>
	 * It also transfers to the next focusable component when focus is requested
	 * off the table.
	 * 
	 * @param rowIndex
	 *            The new row index.
	 * @param columnIndex
	 *            The new column index.
	 * @param toggle
	 *            Toggles the selection of the cell.
	 * @param extend
	 *            Extends the current selection.
	 */
	public void changeSelection(int rowIndex, int columnIndex, boolean toggle,
			boolean extend) {

		// Mouse and programmatic selection take the plain path: select the cell, then start
		// editing unless that cell is already being edited.
		if (!(overrideNavigation)) {
			super.changeSelection(rowIndex, columnIndex, toggle, extend);
			if (getModel().isCellEditable(rowIndex, columnIndex)
					&& ((!isEditing()) || (getEditingRow() != rowIndex) || (getEditingColumn() != columnIndex))
					&& editCellAt(rowIndex, columnIndex)) {
				getEditorComponent().requestFocusInWindow();
			}
			return;
		}

		final int cc = getColumnCount();
		final int rc = getRowCount();

		int oldRow = rowIndex;

		// The anchor is the cell selected before the key was pressed, so comparing it with the
		// target gives the direction of travel.
		final int anchorRow = getSelectionModel().getAnchorSelectionIndex();
		final int anchorColumn = getColumnModel().getSelectionModel()
				.getAnchorSelectionIndex();

		// Get these from the anchor to the given parameters so they can
		// be incremented correctly while navigating
		final int xDir = anchorRow > rowIndex ? -1
				: (anchorRow == rowIndex ? 0 : 1);
		final int yDir = anchorColumn > columnIndex ? -1
				: (anchorColumn == columnIndex ? 0 : 1);

		// 1 means forward (later column, or later row); -1 means backward. For example, anchor
		// (2,3) with target (2,4) gives yDir 1 and dir 1, and target (2,2) gives dir -1.
		int dir = ((yDir > 0 && xDir >= 0) || (yDir <= 0 && xDir > 0)) ? 1
				: -1;

		boolean onNextRow = false;

		// Nothing to select
		if (rowIndex == -1 && columnIndex == -1) {
			return;
		}

		// Skip cells that cannot be edited
		while (rowIndex < getRowCount() && !isCellEditable(rowIndex, columnIndex)) {
			columnIndex += dir;

			// After wrapping back past the anchor while searching the next row, the search
			// restarts at column 0 of the row after the original target, moving forward.
			if (onNextRow && rowIndex <= anchorRow
					&& columnIndex <= anchorColumn) {
				dir = 1;
				rowIndex = oldRow + 1;
				columnIndex = 0;
				onNextRow = false;
			}

			// Running off the right edge once reverses the scan along the same row; a second time,
			// or below the original row, it moves to the next row in dir.
			if (columnIndex >= cc) {
				if (!onNextRow && rowIndex <= oldRow) {
					columnIndex--;
					onNextRow = true;
					dir = -dir;
				} else {
					columnIndex = 0;
					rowIndex += dir;
					onNextRow = false;
				}
			}
			if (columnIndex < 0) {
				if (onNextRow) {
					dir = 1;
					rowIndex++;
					columnIndex = 0;
					onNextRow = false;
				} else {
					columnIndex = cc - 1;
					rowIndex--;
				}
			}
			// Stepping above the first row hands focus to the previous component; switchingFocus
			// stops the focus events from starting an edit here.
			if (rowIndex < 0) {
				if (onNextRow) {
					return;
				}
				switchingFocus = true;
				transferFocusBackward();
				EventQueue.invokeLater(focusResetter);
				return;
			}
			// Stepping past the last row hands focus to the next component in the same way.
			if (rowIndex >= rc) {
				switchingFocus = true;
				transferFocus();
				EventQueue.invokeLater(focusResetter);
				return;
			}

			// Coming back round to the current selection means no other cell is editable, so the
			// loop stops rather than cycling forever.
			if (rowIndex == getSelectedRow()
					&& columnIndex == getSelectedColumn()) {
				break;
			}
		}

		// Now we have a valid selection
		super.changeSelection(rowIndex, columnIndex, toggle, false);

		if (rowIndex < getRowCount() && getModel().isCellEditable(rowIndex,
				columnIndex)
				&& ((!isEditing()) || (getEditingRow() != rowIndex) || (getEditingColumn() != columnIndex))
				&& editCellAt(rowIndex, columnIndex)) {
			getEditorComponent().requestFocusInWindow();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JTable#editCellAt(int, int, java.util.EventObject)
	 */
	public boolean editCellAt(int rowIndex, int vColumnIndex, EventObject e) {
		// No editing is started while focus is being moved off the table.
		if (switchingFocus) {
			return false;
		}
		final boolean retValue = super.editCellAt(rowIndex, vColumnIndex, e);

		final Component c = getEditorComponent();

		// When editing is started by an event, the text in a text editor is selected so that
		// typing replaces it.
		if ((e != null) && (c != null) && (c instanceof JTextComponent)) {
			((JTextComponent) c).selectAll();
			c.requestFocusInWindow();
		}

		// Editing may start without a selection, so the edited cell is selected too, keeping later
		// key navigation anchored to it.
		if ((getSelectedRow() < 0) && (getSelectedRowCount() <= 0)) {
			getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
			getColumnModel().getSelectionModel().setSelectionInterval(
					vColumnIndex, vColumnIndex);
		}

		return retValue;
	}

	private void clearCellEditor() {
		final TableCellEditor editor = getCellEditor();

		if (isEditing() && (editor != null)) {
			editor.stopCellEditing();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.JTable#tableChanged(javax.swing.event.TableModelEvent)
	 */
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);

		// Editing is stopped after rows are deleted, as the edited row may no longer exist.
		if (e.getType() == TableModelEvent.DELETE) {
			clearCellEditor();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Component#processFocusEvent(java.awt.event.FocusEvent)
	 */
	protected void processFocusEvent(FocusEvent e) {
		super.processFocusEvent(e);
		if (switchingFocus) {
			return;
		}

		if ((e.getID() == FocusEvent.FOCUS_GAINED) && (!isEditing())) {
			int r = getSelectedRow();
			int c = getSelectedColumn();

			// With no selected cell, focus starts editing at the first editable cell, scanning row
			// by row; if none is editable it falls back to cell (0,0).
			if ((r < 0 || c < 0) && getRowCount() > 0) {
				r = 0;
				boolean cellFound = false;
				while (!cellFound && r < getRowCount()) {
					for (c = 0; c < getColumnCount(); c++) {
						if (isCellEditable(r, c)) {
							cellFound = true;
							break;
						}
					}
					if (!cellFound) {
						r += 1;
					}
				}
				if (!cellFound) {
					c = 0;
					r = 0;
				}
			}
			if (r >= 0 && c >= 0) {
				editCellAt(r, c);
			}
		}

	}
}
