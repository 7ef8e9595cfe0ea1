/*
 * A popup venue list attaches to a text component through a LookupController. Rows come from
 * VenueLookupTableModel: column 0 holds an icon and column 1 the text returned by getSelectedText.
 * find and setSelectedVenue ask the model for a row index and select it.
 */
package za.co.galdafen.billing.ui;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import za.co.galdafen.billing.Venue;
import za.co.galdafen.oaf.components.table.IconCellRenderer;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.LookupController;

public class VenueLookup extends AbstractLookup {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults: inactive venues hidden, no offset, the component's own width, and a row count of
	 * 0.
	 */
	public static final VenueLookup attachVenueLookup(JTextComponent component) {
		return attachVenueLookup(component, false, 0, 0, 0, 0);
	}

	public static final VenueLookup attachVenueLookup(JTextComponent component, boolean showInactive, int xOffset,
			int yOffset, int preferredWidth, int rowCount) {
		VenueLookup lookup = getVenueLookup(component, showInactive, preferredWidth, rowCount);
		new LookupController(component, lookup, xOffset, yOffset).setFixedList(true);
		return lookup;
	}

	private static final VenueLookup getVenueLookup(JTextComponent component, boolean showInactive, int preferredWidth,
			int rowCount) {
		// A preferredWidth of 0 takes the component's preferred width; rowCount is passed
		// unchanged in the height slot.
		Dimension preferredSize = new Dimension(preferredWidth == 0 ? component.getPreferredSize().width : preferredWidth,
				rowCount);
		return new VenueLookup(preferredSize, showInactive);
	}

	public VenueLookup(Dimension preferredSize, boolean showInactive) {
		super(preferredSize, true, true);
		lookupTable.setDefaultRenderer(JLabel.class, new IconCellRenderer());
		setTableModel(new VenueLookupTableModel(showInactive));
		// Column 0 only shows an icon, so it is capped at 20 pixels, and the header is removed.
		lookupTable.getColumnModel().getColumn(0).setMaxWidth(20);
		lookupTable.setTableHeader(null);
	}

	@Override
	public String getSelectedText() {
		// JTable.getValueAt takes view columns, so model column 1 is converted first in case the
		// columns have been moved.
		if (lookupTable.getSelectedRow() < 0)
			return null;
		else
			return lookupTable.getValueAt(lookupTable.getSelectedRow(), lookupTable.convertColumnIndexToView(1))
					.toString();
	}

	@Override
	public Object getSelectedObjectKey() {
		// With nothing selected this returns an empty string, while getSelectedText returns null.
		if (lookupTable.getSelectedRow() < 0)
			return "";
		else
			return tableModel.getKey(lookupTable.getSelectedRow());
	}

	@Override
	public void find(String s) {
		selectRow(((VenueLookupTableModel) tableModel).find(s));
	}

	public void setColumnWidth(int column, int width) {
		lookupTable.getColumnModel().getColumn(column).setPreferredWidth(width);
	}

	public Venue getVenue(int row) {
		return ((VenueLookupTableModel) tableModel).getVenue(row);
	}

	public void setSelectedVenue(Venue venue) {
		int indexOf = ((VenueLookupTableModel) tableModel).getIndexOf(venue);
		selectRow(indexOf);
	}
}
