/*
 * Builds a drop-down lookup of operators for a text component and ties it to that component
 * through a LookupController. Each attach overload sizes the popup, builds an
 * OperatorLookupTableModel of all or only active operators, and stores a new controller on the
 * lookup it returns. A width of 0 falls back to the component's preferred width. find moves the
 * table selection to the row the model's search returns, and the two getters read the selected row
 * back as text or as its model key.
 */
package za.co.galdafen.billing.ui;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.text.JTextComponent;

import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.LookupController;

public class OperatorLookup extends AbstractLookup {
	/**
	 * Attaches with no offset, the component's preferred width and a height of 0. The call
	 * resolves to the overload with four int arguments, so all operators are listed, not only
	 * active ones.
	 */
	public final static OperatorLookup attachOperatorLookup(
			final JTextComponent component) {
		return attachOperatorLookup(component, 0, 0, 0, 0);

	}

	/**
	 * Same as the overload with four int arguments, but the caller can limit the list to active
	 * operators.
	 */
	public final static OperatorLookup attachOperatorLookup(
			final JTextComponent component, final int offsetx,
			final int offsety,
			int width, final int height, final boolean activeOnly) {
		OperatorLookup lookup = getOperatorLookup(component, width, height,activeOnly);
		lookup.controller = new LookupController(component, lookup, offsetx,
				offsety);
		return lookup;
	}

	/**
	 * Example: a component whose preferred width is 180, called with width 0 and height 200, gives
	 * a 180 x 200 popup. Only the width is ever defaulted, never the height.
	 */
	private final static OperatorLookup getOperatorLookup(
			final JTextComponent component, int width, final int height, boolean activeOnly) {
		final int prefwidth = component.getPreferredSize().width;

		if (width == 0) {
			width = prefwidth;
		}
		Dimension size = new Dimension(width, height);

		OperatorLookupTableModel model = OperatorLookupTableModel
				.create(activeOnly);
		return new OperatorLookup(model, size);
	}

	public final static OperatorLookup attachOperatorLookup(
			final JTextComponent component, final int offsetx,
			final int offsety,
			int width, final int height) {
		OperatorLookup lookup = getOperatorLookup(component, width, height);
		lookup.controller = new LookupController(component, lookup, offsetx,
				offsety);
		return lookup;
	}

	private final static OperatorLookup getOperatorLookup(
			final JTextComponent component, int width, final int height) {
		final int prefwidth = component.getPreferredSize().width;

		if (width == 0) {
			width = prefwidth;
		}
		Dimension size = new Dimension(width, height);

		OperatorLookupTableModel model = OperatorLookupTableModel.create();
		return new OperatorLookup(model, size);
	}

	/**
	 * Constructor
	 */
	private OperatorLookup(final OperatorLookupTableModel model,
			final Dimension size) {
		super(size);
		setTableModel(model);
		
	}


	@Override
	public String getSelectedText() {
		// With no selection this returns null, while getSelectedObjectKey returns an empty string.
		if (lookupTable.getSelectedRow() < 0) {
			return null;
		}
		return lookupTable.getValueAt(lookupTable.getSelectedRow(),
				0).toString();
	}

	@Override
	public void find(final String searchString) {
		// An empty search string skips the model search, so the selection is cleared below.
		int rowIndex = searchString.length() == 0 ? -1 : ((OperatorLookupTableModel) tableModel)
				.find(searchString);
		
		if (rowIndex >= 0) {
			//If text model at specified index starts with search string then 
			//set it to selected
			
			String rowValue = lookupTable.getValueAt(rowIndex, 0).toString();
			
			// The prefix check is case-sensitive on the row value's text, so a row reached by the
			// model's case-insensitive search can be scrolled to without being selected.
			if (rowValue != null && rowValue.startsWith(searchString)) {
				lookupTable.getSelectionModel().setAnchorSelectionIndex(
						rowIndex);
				lookupTable.getSelectionModel().setLeadSelectionIndex(
						rowIndex);
			}
		}
			
		// Whenever the model returns a row, the table scrolls to it, even when the prefix check
		// above failed.
		if (rowIndex < 0) {
			// Nothing sensible found for the search string
			lookupTable.getSelectionModel().clearSelection();
		} else {
			Rectangle rect = lookupTable.getCellRect(rowIndex, 0, true);
			lookupTable.scrollRectToVisible(rect);
		}

	}

	@Override
	public Object getSelectedObjectKey() {
		// With no selection this returns an empty string, whereas the model's getKey would return
		// null for a negative row.
		if (lookupTable.getSelectedRow() < 0) {
			return "";
		}
		return tableModel.getKey(lookupTable.getSelectedRow());
	}



}
