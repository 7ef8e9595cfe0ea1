/*
 * Binds a lookup table to a text field: selecting a row writes that row's text into the field and
 * selects the part the user did not type, while typed text reaches the table as a filter. Two
 * flags stop the two sides from feeding back into each other. While filtering is set, the table's
 * selection events are ignored. While replacing is set, setSelectedItem and setFilter return at
 * once. Moving through the rows uses a custom next-row action and actions taken from the table's
 * own action map.
 */
package za.co.galdafen.oaf.lookup;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public class TableLookupAdaptor implements ListSelectionListener, LookupAdaptor {
	private Action pageUpAction, pageDownAction, nextAction, prevAction;

	private LookupTable table;

	private JTextComponent textComponent;

	private volatile boolean filtering, replacing;

	public TableLookupAdaptor(LookupTable table, JTextComponent textComponent) {
		super();
		this.table = table;
		this.textComponent = textComponent;
		// Every selection change runs valueChanged, including changes made by setSelectedItem and
		// by the navigation actions.
		table.getSelectionModel().addListSelectionListener(this);
		// The table never takes keyboard focus, so it is moved only through pageUp, selectNext and
		// the other methods below.
		table.setFocusable(false);
		table.getActionMap().remove("print");
	}

	public void valueChanged(ListSelectionEvent e) {
		// Selection events fired while table.setFilter runs are ignored, so refiltering never
		// overwrites what the user typed.
		if (filtering) {
			return;
		}
		Rectangle r = table.getCellRect(table.getSelectedRow(), 0, true);
		table.scrollRectToVisible(r);

		if (filtering) {
			return;
		}

		if (table.getSelectedItem() == null) {
			getTextComponent().setText("");
		} else {
			int caretPosition = getTextComponent().getCaretPosition();
			// oldText is the typed prefix, the text before the caret: with "ab" typed and the
			// caret at 2, choosing row "abc" sets the text to "abc" and markText(2) selects "c".
			String oldText =
					getTextComponent().getText().substring(0, caretPosition);
			// Any setSelectedItem or setFilter call made while setText runs returns at once, so
			// the new text is not fed back as a selection or filter.
			replacing = true;
			String newText = getItemText(table.getSelectedRow());
			getTextComponent().setText(newText);
			replacing = false;
			if (newText != null && newText.startsWith(oldText)) {
				markText(caretPosition);
			} else {
				// autocomplete failed, either because no match was found or
				// because the initial substring was overwritten by previous
				// autocomplete
				markEntireText();
			}
		}
	}

	public Object getSelectedItem() {
		String text = textComponent.getText();
		// An empty field means no selection, whatever row the table still has selected.
		if (text.length() == 0) {
			return null;
		} else {
			return table.getSelectedItem();
		}
	}

	public int getItemCount() {
		return table.getRowCount();
	}

	public Object getItem(int idx) {
		// Assumes the model is a LookupTableModel; any other model throws ClassCastException.
		return ((LookupTableModel) table.getModel()).getItemAt(idx);
	}

	public void setSelectedItem(Object item) {
		if (replacing) {
			return;
		}
		// Passing the item that is already selected changes nothing; passing null clears both the
		// table's item and its selection model.
		if (item == null || item.equals(table.getSelectedItem())) {
			if (item == null) {
				table.setSelectedItem(null);
				table.getSelectionModel().clearSelection();
			}
		} else {
			// An item whose text is empty is treated as no item, but the selection model is left
			// as it is.
			if (item.toString().isEmpty()) {
				table.setSelectedItem(null);
			} else {
				table.setSelectedItem(item);
			}
		}
		Rectangle r = table.getCellRect(table.getSelectedRow(), 0, true);
		table.scrollRectToVisible(r);
	}

	public JTextComponent getTextComponent() {
		return textComponent;
	}

	public boolean listContainsSelectedItem() {
		Object selectedItem = getSelectedItem();
		int count = getItemCount();
		for (int i = 0; i < count; i++) {
			// Compares by identity, not equals; when the field is empty only a null item matches.
			if (getItem(i) == selectedItem)
				return true;
		}
		return false;
	}

	public void markEntireText() {
		markText(0);
	}

	/**
	 * Puts the caret at the end and then moves it back to start, which selects the text from start
	 * to the end. Math.min keeps start within range: start 5 on "abc" selects nothing.
	 */
	public void markText(int start) {
		int end = getTextComponent().getText().length();
		getTextComponent().setCaretPosition(end);
		getTextComponent().moveCaretPosition(Math.min(start, end));
	}

	public JComponent getContentComponent() {
		return table;
	}

	public void pageDown() {
		getPageDownAction().actionPerformed(
				new ActionEvent(table, ActionEvent.ACTION_PERFORMED, null));
	}

	public void pageUp() {
		getPageUpAction().actionPerformed(
				new ActionEvent(table, ActionEvent.ACTION_PERFORMED, null));
	}

	public void selectNext() {
		getNextAction().actionPerformed(
				new ActionEvent(table, ActionEvent.ACTION_PERFORMED, null));
	}

	public void selectPrevious() {
		getPrevAction().actionPerformed(
				new ActionEvent(table, ActionEvent.ACTION_PERFORMED, null));
	}

	private Action getNextAction() {
		if (nextAction == null) {
			nextAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					// With no row selected this is -1 + 1 = 0, so the first row is chosen; on the
					// last row nothing happens.
					int row = table.getSelectedRow() + 1;
					if (row < table.getRowCount()) {
						table.getSelectionModel().setSelectionInterval(row, row);
					}
				}
			};
		}
		return nextAction;
	}

	private Action getPrevAction() {
		if (prevAction == null) {
			// Looked up once from the table's action map and cached; the same holds for both
			// paging actions.
			prevAction = table.getActionMap().get("selectPreviousRow");
		}
		return prevAction;
	}

	private Action getPageDownAction() {
		if (pageDownAction == null) {
			pageDownAction = table.getActionMap().get("scrollDownChangeSelection");
		}
		return pageDownAction;
	}

	private Action getPageUpAction() {
		if (pageUpAction == null) {
			pageUpAction = table.getActionMap().get("scrollUpChangeSelection");
		}
		return pageUpAction;
	}

	public void setFilter(String filter) {
		if (replacing) {
			return;
		}
		filtering = true;
		table.setFilter(filter);
		filtering = false;
	}

	public boolean isPopupShowing() {
		return table.isShowing();
	}

	public String getItemText(int index) {
		Object item = getItem(index);
		return item == null ? null : item.toString();
	}

	public String getSelectedText() {
		Object item = getSelectedItem();
		return item == null ? null : item.toString();
	}
}
