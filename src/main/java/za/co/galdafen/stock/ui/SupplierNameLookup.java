package za.co.galdafen.stock.ui;

import java.awt.Dimension;

import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.FilteredLookupController;

/**
 * Lookup popup listing supplier names for a text component.
 */
public class SupplierNameLookup extends AbstractLookup {
	
	/**
	 * Attaches a supplier name lookup to the given text component.
	 */
	public static final SupplierNameLookup attach(final JTextComponent field) {
		return attach(field, 0, 0, 0, 0);
	}

	/**
	 * Attaches a supplier name lookup to the given text component with the
	 * given offset and size. A width of 0 uses the component's preferred width.
	 */
	public static final SupplierNameLookup attach(final JTextComponent field,
			final int offsetX, final int offsetY, final int width, final int height) {
		// Each call builds a new popup and controller; nothing is shared between fields.
		SupplierNameLookup lookup = getLookup(field, width, height);
		new FilteredLookupController(field, lookup, offsetX, offsetY);
		return lookup;
	}

	private static final SupplierNameLookup getLookup(final JTextComponent field,
			final int width, final int height) {
		// Example: attach(field) gives width = the field's preferred width and height 0, while the
		// dialog passes 300 by 100.
		Dimension dim = new Dimension((width == 0 ? field.getPreferredSize().width : width), height);
		return new SupplierNameLookup(dim);
	}

	public SupplierNameLookup(final Dimension dim) {
		super(dim);
		setTableModel(new SupplierLookupTableModel());
		final TableColumnModel model = lookupTable.getColumnModel();
		final int width = 230;
		// The minimum width of 330 is larger than this preferred 230, so the column is effectively
		// at least 330 wide.
		model.getColumn(0).setPreferredWidth(width);
		model.getColumn(0).setMinWidth(330);
	}

	@Override
	public String getSelectedText() {
		if (this.lookupTable.getSelectedRow() < 0)
			return "";
		return this.lookupTable.getValueAt(this.lookupTable.getSelectedRow(), 0).toString();
	}

	@Override
	public void find(final String text) {
		((SupplierLookupTableModel) this.tableModel).setFilter(text);
		// The first match is preselected so confirming without arrow keys picks it.
		if (tableModel.getRowCount() > 0) {
			lookupTable.getSelectionModel().setSelectionInterval(0, 0);
		}
	}

	@Override
	public Object getSelectedObjectKey() {
		if (this.lookupTable.getSelectedRow() < 0)
			return "";
		return tableModel.getKey(this.lookupTable.getSelectedRow());
	}

	public void setFilter(String text) {
		((SupplierLookupTableModel) this.tableModel).setFilter(text);
	}

}
