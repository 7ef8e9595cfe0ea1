/*
 * Provides a popup table of MIMS codes and descriptions that filters as the user types in an
 * attached text component, backed by MimsLookupTableModel. attachMimsLookup sizes the lookup from
 * the editor and wires it to a FilteredLookupController. That controller's selectEntry runs
 * checkSelection first, and its valueChanged forwards only settled changes that
 * shouldShowSelection accepts. find, reset and setMims drive the model's filter, which reloads
 * rows from Mims.getPharamacologicalClassifications when the filter differs or either value is
 * null.
 */
package za.co.galdafen.patient.ui;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.patient.Mims;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.FilteredLookupController;

public class MimsLookup extends AbstractLookup {

	public static final MimsLookup attachMimsLookup(
			final javax.swing.text.JTextComponent editor) {
		return attachMimsLookup(editor, 0, 0, 0, 0);
	}

	public static final MimsLookup attachMimsLookup(
			final javax.swing.text.JTextComponent editor, int offsetX,
			int offsetY, int width, int height) {
		final MimsLookup lookup = getLookup(editor, width, height);
		new FilteredLookupController(editor, lookup, offsetX, offsetY) {

			@Override
			protected boolean selectEntry() {
				if (((MimsLookup) lookup).checkSelection()) {
					return super.selectEntry();
				} else {
					// When checkSelection refuses the entry, the popup is reopened on the event
					// thread just below the editor, at the controller's x and y converted to
					// screen coordinates, and the entry is rejected.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Point p = new Point(x, y + editor.getSize().height);
							SwingUtilities.convertPointToScreen(p, editor);
							showPopup(p);
						}
					});
					return false;
				}
			}

			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()
						&& ((MimsLookup) lookup).shouldShowSelection(e)) {
					super.valueChanged(e);
				}
			}

		}.setFixedList(false);
		return lookup;
	}

	protected String getFilter() {
		return ((MimsLookupTableModel) tableModel).getFilter();
	}

	/**
	 * Because this returns false, the controller's valueChanged never reaches the base
	 * implementation for this class unless a subclass overrides it.
	 */
	protected boolean shouldShowSelection(ListSelectionEvent e) {
		return false;
	}

	private final static MimsLookup getLookup(final JTextComponent field,
			int width, int height) {
		// A width of 0 means use the editor's preferred width; height is passed through unchanged,
		// including 0.
		if (width == 0)
			width = field.getPreferredSize().width;
		Dimension size = new Dimension(width, height);
		return new MimsLookup(size);
	}

	public MimsLookup(Dimension size) {
		super(size, true, false);
		setTableModel(new MimsLookupTableModel());
		// Column 0 holds the MIMS code; equal min, max and preferred widths pin it at 50 pixels.
		TableColumn codeColumn = lookupTable.getColumnModel().getColumn(0);
		codeColumn.setPreferredWidth(50);
		codeColumn.setMinWidth(50);
		codeColumn.setMaxWidth(50);
		codeColumn.setWidth(50);
		DefaultTableCellRenderer cr = new DefaultTableCellRenderer();
		cr.setHorizontalAlignment(SwingConstants.RIGHT);
		lookupTable.setShowVerticalLines(true);
	}

	public void setBill(Bill bill) {
		((MimsLookupTableModel) tableModel).setBill(bill);
	}

	@Override
	public String getSelectedText() {
		// With no selected row this returns "" rather than null; otherwise it returns the code in
		// column 0.
		if (lookupTable.getSelectedRow() < 0)
			return "";
		return lookupTable.getValueAt(lookupTable.getSelectedRow(), 0)
				.toString();
	}

	@Override
	public void find(String filter) {
		// Re-filtering is skipped when the filter already equals the selected code, such as the
		// code just chosen; a null filter always goes through.
		if (filter == null || !filter.equals(getSelectedText())) {
			((MimsLookupTableModel) tableModel).setFilter(filter);
			if (tableModel.getRowCount() > 0) {
				lookupTable.getSelectionModel().setAnchorSelectionIndex(0);
				lookupTable.getSelectionModel().setLeadSelectionIndex(0);
			}
		}
	}

	@Override
	public Object getSelectedObjectKey() {
		if (lookupTable.getSelectedRow() < 0)
			return "";
		return tableModel.getKey(lookupTable.getSelectedRow());
	}

	public Mims getSelectedMims() {
		return ((MimsLookupTableModel) tableModel).getMims(lookupTable
				.getSelectedRow());
	}

	protected boolean checkSelection() {
		MimsLookupTableModel model = (MimsLookupTableModel) tableModel;
		String filter = getSelectedText();
		// The model is reloaded only when its filter is null, then re-filtered with the selected
		// code; true is returned in every case, so selectEntry always proceeds to the base
		// selection.
		if (model.getFilter() == null || !filter.equals(getSelectedText()))
			model.refresh();
		find(filter);
		return true;
	}

	public void reset() {
		((MimsLookupTableModel) tableModel).setFilter("");
	}

	public void setMims(Mims mims) {
		// indexOf(Mims) scans the loaded rows with equals, so a null item, or one not loaded,
		// gives -1.
		int index = ((MimsLookupTableModel) tableModel).indexOf(mims);
		if (tableModel.getRowCount() > 0) {
			if (index == -1)
				lookupTable.getSelectionModel().clearSelection();
			else
				lookupTable.getSelectionModel().setSelectionInterval(index, index);
		}
		// An item missing from the loaded rows makes the list re-filter by its code; a null item
		// leaves the list as it is.
		if (index == -1 && mims != null) {
			find(mims.getMimsCode());
		}
	}
}
