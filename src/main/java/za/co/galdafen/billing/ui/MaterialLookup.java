/*
 * Shows a filtered popup table of materials under a text component and lets the user pick one
 * while typing. attachMaterialLookup builds the lookup and wraps it in a FilteredLookupController
 * whose selection handling first asks the lookup. When the model is showing favourites, its last
 * row is not a material but a switch: picking it turns favourites off, refilters, and reopens the
 * popup. Accepting any other row turns favourites back on and refilters to the chosen text.
 */
package za.co.galdafen.billing.ui;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Material;
import za.co.galdafen.dispensing.ui.MedicineDecorator;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.FilteredLookupController;

public class MaterialLookup extends AbstractLookup {

	public static final MaterialLookup attachMaterialLookup(JTextComponent editor) {
		return attachMaterialLookup(editor, 0, 0, 0, 0);
	}

	/**
	 * A colWidth of 0 falls back to the editor's preferred width; lookupHeight is used as given.
	 */
	public static final MaterialLookup attachMaterialLookup(JTextComponent editor, int dx, int dy, int colWidth, int lookupHeight) {

		final MaterialLookup lookup = getLookup(editor, colWidth, lookupHeight);
		final int xOffset = dx, yOffset = dy;
		FilteredLookupController controller = new FilteredLookupController(editor, lookup, xOffset, yOffset) {

			protected boolean selectEntry() {
				if (((MaterialLookup) lookup).checkSelection()) {
					return super.selectEntry();
				} else {
					// The refused pick reopens the popup on the event thread, just below the
					// editor at the controller's x and y, converted to screen coordinates.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Point popupPosition = new Point(x, y + editor.getSize().height);
							SwingUtilities.convertPointToScreen(popupPosition, editor);
							showPopup(popupPosition);
						}
					});
					return false;
				}
			}

			public void valueChanged(ListSelectionEvent e) {

				// Adjusting events, and moving onto the favourites switch row, are not passed on
				// to the controller.
				if (!e.getValueIsAdjusting() && ((MaterialLookup) lookup).shouldShowSelection(e)) {
					super.valueChanged(e);
				}

			}

		};

		controller.setFixedList(false);

		return lookup;
	}

	protected String getFilter() {
		return ((MaterialLookupTableModel) tableModel).getFilter();
	}

	protected boolean shouldShowSelection(ListSelectionEvent e) {

		MaterialLookupTableModel model = (MaterialLookupTableModel) tableModel;

		// In favourites mode the last row is the switch row, so selecting it is not shown.
		if (model.showFavourites()) {
			if (lookupTable.getSelectedRow() == model.getRowCount() - 1) {
				return false;
			}
		}

		return true;
	}

	private static final MaterialLookup getLookup(JTextComponent editor, int colWidth, int lookupHeight) {
		Dimension size = new Dimension((colWidth == 0 ? editor.getPreferredSize().width : colWidth), lookupHeight);
		return new MaterialLookup(size);
	}

	/**
	 * Fixes columns 0 to 4 at 40, 350, 55, 55 and 55 pixels, while column 5 may range from 20 to
	 * 40. The model must therefore supply at least six columns. String cells are left-aligned, and
	 * columns 3 and 4 are right-aligned. Each renderer records its initial colours as client
	 * properties.
	 */
	public MaterialLookup(Dimension size) {
		super(size, true, false);

		setTableModel(new MaterialLookupTableModel());

		DefaultTableCellRenderer rd = new DefaultTableCellRenderer();
		rd.putClientProperty("rendererColorMemory.background", rd.getBackground());
		rd.putClientProperty("rendererColorMemory.foreground", rd.getForeground());

		DefaultTableCellRenderer leftRenderer = new DefaultTableCellRenderer();
		leftRenderer.putClientProperty("rendererColorMemory.background", leftRenderer.getBackground());
		leftRenderer.putClientProperty("rendererColorMemory.foreground", leftRenderer.getForeground());
		leftRenderer.setHorizontalAlignment(SwingConstants.LEFT);

		lookupTable.setDefaultRenderer(String.class, leftRenderer);

		TableColumn column0 = lookupTable.getColumnModel().getColumn(0);
		column0.setPreferredWidth(40);
		column0.setMinWidth(40);
		column0.setMaxWidth(40);
		column0.setWidth(40);

		TableColumn column1 = lookupTable.getColumnModel().getColumn(1);
		column1.setPreferredWidth(350);
		column1.setMinWidth(350);
		column1.setMaxWidth(350);
		column1.setWidth(350);

		TableColumn column2 = lookupTable.getColumnModel().getColumn(2);
		column2.setPreferredWidth(55);
		column2.setMinWidth(55);
		column2.setMaxWidth(55);
		column2.setWidth(55);

		TableColumn column3 = lookupTable.getColumnModel().getColumn(3);
		column3.setPreferredWidth(55);
		column3.setMinWidth(55);
		column3.setMaxWidth(55);
		column3.setWidth(55);

		TableColumn column4 = lookupTable.getColumnModel().getColumn(4);
		column4.setPreferredWidth(55);
		column4.setMinWidth(55);
		column4.setMaxWidth(55);
		column4.setWidth(55);
		
		TableColumn column5 = lookupTable.getColumnModel().getColumn(5);
		column5.setPreferredWidth(20);
		column5.setMinWidth(20);
		column5.setMaxWidth(40);
		column5.setWidth(20);

		rd.setHorizontalAlignment(SwingConstants.RIGHT);

		lookupTable.getColumnModel().getColumn(3).setCellRenderer(rd);
		lookupTable.getColumnModel().getColumn(4).setCellRenderer(rd);

		lookupTable.setShowVerticalLines(true);

	}

	public void setBill(Bill bill) {
		((MaterialLookupTableModel) tableModel).setBill(bill);
	}

	/**
	 * Reads column 1 of the selected row. It returns "" with no selection and null for an empty
	 * cell.
	 */
	public String getSelectedText() {

		if (lookupTable.getSelectedRow() < 0) {
			return "";
		} else {
			Object value = lookupTable.getValueAt(lookupTable.getSelectedRow(), 1);
			return value == null ? null : value.toString();
		}

	}

	/**
	 * Skips refiltering when the text already equals the selected entry. Otherwise it filters and
	 * moves the anchor and lead to row 0. Example: typing "gau" after "gauze" was selected
	 * refilters.
	 */
	public void find(String text) {
		if (text == null || !text.equals(getSelectedText())) {
			MaterialLookupTableModel matModel = (MaterialLookupTableModel) tableModel;
			matModel.setFilter(text);
			if (matModel.getRowCount() > 0) {
				lookupTable.getSelectionModel().setAnchorSelectionIndex(0);
				lookupTable.getSelectionModel().setLeadSelectionIndex(0);
			}
		}
	}

	/**
	 * Returns "" rather than null when nothing is selected.
	 */
	public Object getSelectedObjectKey() {

		if (lookupTable.getSelectedRow() < 0) {
			return "";
		} else {
			return tableModel.getKey(lookupTable.getSelectedRow());
		}

	}

	public Material getSelectedMaterial() {
		// With no selection, row -1 is passed on to the model.
		return ((MaterialLookupTableModel) tableModel).getMaterial(lookupTable.getSelectedRow());
	}

	@SuppressWarnings("unused")
	private Material getSelectedMaterial(int row) {
		return ((MaterialLookupTableModel) tableModel).getMaterial(row);
	}

	public void addDecorator(MedicineDecorator decorator) {
		// Highlighters are requested for column index 6 and added to the table one by one.
		Highlighter[] highLighters = decorator.getHighLighters(lookupTable, 6);
		for (Highlighter h : highLighters) {
			lookupTable.addHighlighter(h);
		}
	}

	public void removeDecorator(MedicineDecorator decorator) {
		Highlighter[] highLighters = decorator.getHighLighters(lookupTable, 6);
		for (Highlighter h : highLighters) {
			lookupTable.removeHighlighter(h);
		}
	}

	/**
	 * Returns false after the favourites switch row is picked, with the full list now loaded for
	 * the same filter. Otherwise it turns favourites back on, refreshes only when the filter
	 * differs from the selected text, then filters to that text and returns true.
	 */
	protected boolean checkSelection() {

		MaterialLookupTableModel model = (MaterialLookupTableModel) tableModel;

		if (model.showFavourites()) {

			if (lookupTable.getSelectedRow() == model.getRowCount() - 1) {
				model.setShowFavourites(false);
				model.refresh();
				this.find(model.getFilter());
				return false;
			}

		}

		String filter = getSelectedText();
		model.setShowFavourites(true);

		if (model.getFilter() == null || !filter.equals(model.getFilter())) {
			model.refresh();
		}

		find(filter);

		return true;

	}

	public void reset() {
		((MaterialLookupTableModel) tableModel).setFilter("");
	}

	/**
	 * Selects the material's row when the list has rows. If the material is not listed, the list
	 * is filtered by its full name instead.
	 */
	public void setMaterial(Material material) {

		MaterialLookupTableModel model = (MaterialLookupTableModel) tableModel;

		int row = model.indexOf(material);

		if (model.getRowCount() > 0) {
			selectRow(row);
		}

		if (row == -1 && material != null) {
			find(material.getFullName());
		}

	}

}
