/*
 * Single-selection, unsorted table edited through add, change and remove actions supplied by the
 * caller. Each action becomes a popup item, and the insert, delete and edit keys reach it through
 * the action map entries the setters maintain. One shared selection listener enables the actions
 * to match the selected row and the table's enabled state. When an add action is set, the last row
 * is treated as the blank entry row: editing it adds, and change and remove stay disabled on it.
 */
package za.co.galdafen.oaf.components;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

import za.co.galdafen.oaf.events.PopupAdaptor;

public class MaintenanceTable extends JXTable {
	private JPopupMenu usersPopup;
	private EditRowAction editRowAction;
	private JMenuItem addMenuItem;
	private Action addAction;
	private Action changeAction;
	private Action removeAction;
	private JMenuItem chgMenuItem;
	private JMenuItem delMenuItem;
	private ListSelectionListener selectionListener;

	@Override
	public void setSelectionModel(ListSelectionModel newModel) {
		// The listener moves from the old model to the new one only when the model actually
		// changes, so passing the current model again never registers the listener twice.
		if (selectionModel == null || !getSelectionModel().equals(newModel)) {
			if (selectionModel != null) {
				selectionModel.removeListSelectionListener(getSelectionListener());
			}
			super.setSelectionModel(newModel);
			setupSelectionListener();
		} else {
			super.setSelectionModel(newModel);
		}
	}

	private class EditRowAction extends AbstractAction {
		public EditRowAction() {
			super();
			putValue(Action.NAME, Messages.getString("MaintenanceTable.EditRow"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Example with an add action and 5 rows: selecting row 4 runs the add action, row 2
			// runs the change action, and with no selection nothing runs.
			int row = getSelectedRow();
			if (row >= 0) {
				if (addAction != null && row == getRowCount() - 1) {
					addAction.actionPerformed(e);
				} else if (changeAction != null) {
					getChangeAction().actionPerformed(e);
				}
			}
		}
	}

	public MaintenanceTable() {
		initialize();
	}

	public MaintenanceTable(TableModel model) {
		super(model);
		initialize();
	}

	private void initialize() {
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setSortable(false);
		addMouseListener(new PopupAdaptor(getPopup()) {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				if (e.getClickCount() > 1)
					getEditRowAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
			}

			@Override
			protected void checkPopup(MouseEvent e) {
				// A popup trigger first selects the row under the pointer, so the popup's actions
				// apply to that row; outside any row rowAtPoint gives -1 and the selection stays
				// as it was.
				if (isEnabled() && e.isPopupTrigger()) {
					int row = rowAtPoint(e.getPoint());
					if (row >= 0)
						getSelectionModel().setSelectionInterval(row, row);
				}
				super.checkPopup(e);
			}
		});
		getActionMap().put("editRow", getEditRowAction());
		InputMap inputMap = getInputMap();
		// Delete and keypad minus map to deleteRow, Insert and keypad plus to insertRow, Enter and
		// Space to editRow; the first two do nothing until setRemoveAction or setAddAction puts an
		// action under that name.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteRow");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "deleteRow");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "insertRow");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "insertRow");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "editRow");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "editRow");
	}

	private void setupSelectionListener() {
		getSelectionModel().addListSelectionListener(getSelectionListener());
	}

	/**
	 * Created once and reused, so the remove in setSelectionModel finds the same instance that was
	 * added.
	 */
	private ListSelectionListener getSelectionListener() {
		if (selectionListener == null)
			selectionListener = new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					int sel = getSelectedRow();
					boolean enb = isEnabled();
					boolean selected = (sel >= 0);
					// Enablement is recomputed only when the selection changes; with an add action
					// and 5 rows, selecting row 4 disables remove and change, while the add action
					// follows only the table's enabled state.
					boolean emptyfield = (addAction != null && sel == getRowCount() - 1);

					if (addAction != null)
						addAction.setEnabled(enb);
					if (removeAction != null)
						removeAction.setEnabled(enb && selected && !emptyfield);
					if (changeAction != null)
						changeAction.setEnabled(enb && selected && !emptyfield);
				}
			};
		return selectionListener;
	}

	/**
	 * @return the usersPopup
	 */
	private JPopupMenu getPopup() {
		if (usersPopup == null) {
			usersPopup = new JPopupMenu();
		}
		return usersPopup;
	}

	protected EditRowAction getEditRowAction() {
		if (editRowAction == null)
			editRowAction = new EditRowAction();
		return editRowAction;
	}

	public void addAction(Action action) {
		getPopup().add(action);
		Object key = action.getValue(Action.ACTION_COMMAND_KEY);
		Object stroke = action.getValue(Action.ACCELERATOR_KEY);
		// Only actions with both a command key and an accelerator get a keyboard binding, and the
		// accelerator value must be a KeyStroke.
		if (key != null && stroke != null) {
			getActionMap().put(key, action);
			getInputMap().put((KeyStroke) stroke, key);
		}
	}

	/**
	 * @param action the addAction to set
	 */
	public void setAddAction(Action action) {
		this.addAction = action;
		// Removing the previous item keeps a single add entry in the popup when the action is
		// replaced.
		if (addMenuItem != null)
			getPopup().remove(addMenuItem);
		addMenuItem = getPopup().add(action);
		getActionMap().put("insertRow", getAddAction());
	}

	public Action getChangeAction() {
		return changeAction;
	}

	public void setChangeAction(Action changeAction) {
		this.changeAction = changeAction;
		if (chgMenuItem != null)
			getPopup().remove(chgMenuItem);
		chgMenuItem = getPopup().add(changeAction);
	}

	public Action getRemoveAction() {
		return removeAction;
	}

	public void setRemoveAction(Action removeAction) {
		this.removeAction = removeAction;
		// A null action clears both the popup item and the deleteRow binding, so the delete keys
		// then do nothing.
		if (delMenuItem != null) {
			getPopup().remove(delMenuItem);
			getActionMap().remove("deleteRow");
		}
		if (removeAction != null) {
			delMenuItem = getPopup().add(removeAction);
			getActionMap().put("deleteRow", removeAction);
		}
	}

	/**
	 * @return the addAction
	 */
	public Action getAddAction() {
		return addAction;
	}

}
