package za.co.galdafen.stock.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.FocusEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.Lookup;
import za.co.galdafen.ui.LookupController;

/**
 * Medicine Lookups done with this class will include details of the stock
 * quantities in hand,
 */
public final class StockMedicineLookup extends AbstractLookup {

	/**
	 * Controller that shows the lookup popup below the editor on focus.
	 */
	private static final class Controller extends LookupController {

		/**
		 * @param editor
		 * @param lookup
		 * @param x
		 * @param y
		 */
		public Controller(JTextComponent editor, Lookup lookup, int x, int y) {
			super(editor, lookup, x, y);
		}

		/**
		 * @see LookupController#focusGained(FocusEvent)
		 */
		@Override
		public void focusGained(FocusEvent e) {
			// The popup sits just below the editor, offset by x and y, in screen coordinates.
			Point pos = new Point(x, y + editor.getSize().height);
			SwingUtilities.convertPointToScreen(pos, editor);
			// An empty editor takes the current selection's text, so focusing back in restores the
			// last choice.
			if (editor.getText().length() == 0 && lookup.getSelectedIndex() >= 0) {
				editor.setText(lookup.getSelectedText());
			}
			showPopup(pos);
		}
	}

	/**
	 * The lookup type
	 */
	private static final int TYPE_ACUTE = 0;

	/**
	 * The lookup type
	 */
	private static final int TYPE_CHRONIC = 1;

	/**
	 * The table model
	 */
	private StockMedicineLookupTableModel model;

	/**
	 * Attach a new lookup to the field, using default setup and positions
	 * 
	 * @param field
	 */
	public final static StockMedicineLookup attachAcuteMedicineLookup(JTextComponent field) {
		return attachAcuteMedicineLookup(field, 0, 0, 0, 0);
	}

	/**
	 * Attach a new lookup to the field, using default setup and position the
	 * lookup as provided
	 * 
	 * @param parentField
	 *            the field to attach the lookup to
	 * @param x
	 *            the x position of the lookup
	 * @param y
	 *            the y position of the lookup
	 * @param width
	 * @param height
	 */
	public final static StockMedicineLookup attachAcuteMedicineLookup(JTextComponent parentField, int x, int y, int width, int height) {

		StockMedicineLookup lookup = getLookup(TYPE_ACUTE, parentField, width, height);
		lookup.controller = new Controller(parentField, lookup, x, y);
		return lookup;
	}

	/**
	 * Attach a Chronic medicine lookup to the field, using default setup and
	 * positions
	 * 
	 * @param parentField
	 *            the field to attach the lookup to
	 */
	public final static StockMedicineLookup attachChronicMedicineLookup(JTextComponent parentField) {

		return attachChronicMedicineLookup(parentField, 0, 0, 0, 0);
	}

	/**
	 * Attach a new chronic medicine lookup with a FIXED LIST to the field,
	 * using default setup and position the lookup as provided
	 * 
	 * @param parentField
	 *            the field to attach the lookup to
	 * @param x
	 *            the x position of the lookup
	 * @param y
	 *            the y position of the lookup
	 * @param width
	 * @param height
	 */
	public final static StockMedicineLookup attachChronicMedicineLookup(JTextComponent parentField, int x, int y, int width, int height) {

		StockMedicineLookup lookup = getLookup(TYPE_CHRONIC, parentField, width, height);
		lookup.controller = new Controller(parentField, lookup, x, y);
		// A chronic lookup keeps a fixed list, unlike the acute one.
		lookup.controller.setFixedList(true);
		return lookup;

	}

	/**
	 * Attach a new chronic medicine lookup with a FIXED LIST to the field,
	 * using default setup and position the lookup as provided
	 * 
	 * @param parentField
	 *            the field to attach the lookup to
	 * @param x
	 *            the x position of the lookup
	 * @param y
	 *            the y position of the lookup
	 * @param width
	 * @param height
	 * @param createController
	 */
	public final static StockMedicineLookup attachChronicMedicineLookup(JTextComponent parentField, int x, int y, int width, int height, boolean createController) {

		StockMedicineLookup lookup = getLookup(TYPE_CHRONIC, parentField, width, height);
		lookup.controller = new Controller(parentField, lookup, x, y);
		lookup.controller.setFixedList(true);
		return lookup;

	}

	/**
	 * Create a new lookup and return it
	 * 
	 * @param type the type of lookup
	 * @param parentField the field that this lookup is attached to
	 * @param width the width of the lookup (0=lookup should be same as field width)
	 * @param height the height of the lookup
	 * @return a new lookup
	 */
	private final static StockMedicineLookup getLookup(int type, JTextComponent parentField, int width, int height) {

		// A width of 0 takes the field's preferred width; height is used exactly as given.
		Dimension d = new Dimension(width == 0 ? parentField.getPreferredSize().width : width, height);
		return new StockMedicineLookup(d, type);
	}

	/**
	 * Constructor
	 */
	private StockMedicineLookup(Dimension d, int type) {

		super(d, true, true);
		model = new StockMedicineLookupTableModel(null, type);
		setTableModel(model);
		setTableStructure();

		lookupTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// set up a table cell renderer that can display nulls nicely
		lookupTable.setDefaultRenderer(Double.class, new DecimalCellRenderer() {
			@Override
			protected void setValue(Object value) {
				// Double.MAX_VALUE shows as a blank cell, the same as null.
				if (value == null || ((Double) value).doubleValue() == Double.MAX_VALUE) {
					setText("");
				} else {
					super.setValue(value);
				}
			}
		});
	}

	/**
	 * Get the selected item from the lookup as text
	 * 
	 * @see za.co.galdafen.ui.Lookup#getSelectedText()
	 */
	@Override
	public String getSelectedText() {

		int row = lookupTable.getSelectedRow();
		if (row < 0 || row >= lookupTable.getRowCount()) {
			return "";
		} else {
			Object value = lookupTable.getValueAt(row, 0);
			return value == null ? "" : value.toString();
		}
	}

	/**
	 * Find the value selected
	 * 
	 * @see za.co.galdafen.ui.AbstractLookup#find(java.lang.String)
	 */
	@Override
	public void find(String s) {
		// set the selected item to the one found
		int selectedValue = s == null || s.length() == 0 ? -1 : ((StockMedicineLookupTableModel) tableModel).find(s);
		// An empty or null search term gives index -1, which clears the anchor and lead.
		lookupTable.getSelectionModel().setAnchorSelectionIndex(selectedValue);
		lookupTable.getSelectionModel().setLeadSelectionIndex(selectedValue);
	}

	/**
	 * @see za.co.galdafen.ui.Lookup#getSelectedObjectKey()
	 */
	@Override
	public Object getSelectedObjectKey() {

		// check is something has been selected
		if (lookupTable.getSelectedRow() < 0) {
			// nothing selected
			return "";
		} else {
			return tableModel.getKey(lookupTable.getSelectedRow());
		}
	}

	/**
	 * get the medicine selected in the lookup list;
	 * 
	 * If no medicine is selected, returns null value
	 * 
	 * @return selected medicine or null
	 */
	public Medicine getSelectedMedicine() {
		return ((StockMedicineLookupTableModel) tableModel).getMedicine(lookupTable.getSelectedRow());
	}

	/**
	 * @return the medicine name being looked up
	 */
	public String getMedicineName() {
		return ((StockMedicineLookupTableModel) tableModel).getMedicineName();
	}

	/**
	 * Set the medicine name to find - and fill results if found
	 * 
	 * @param name
	 */
	public void setMedicineName(String name) {

		// setting the same name as before has no effect
		String curName = ((StockMedicineLookupTableModel) tableModel).getMedicineName();
		// Returning early keeps the selection when the name is unchanged; a null name always
		// reloads the list.
		if (name != null && name.equals(curName)) {
			return;
		}

		((StockMedicineLookupTableModel) tableModel).setMedicineName(name);
		tableModel.fireTableDataChanged();

		// select first row if anything in the list
		int selected = lookupTable.getRowCount() > 0 ? 0 : -1;

		lookupTable.getSelectionModel().setAnchorSelectionIndex(selected);
		lookupTable.getSelectionModel().setLeadSelectionIndex(selected);
	}

	/**
	 * Set the billing object in the table model
	 * 
	 * @param bill
	 */
	public void setBill(Bill bill) {
		((StockMedicineLookupTableModel) tableModel).setBill(bill);
	}

	/**
	 * Set a specific medicine to be selected on the medicine lookup
	 * 
	 * @param med
	 */
	public void setMedicine(Medicine med) {

		// determine the index of the medicine
		int selected = med == null ? 0 : ((StockMedicineLookupTableModel) tableModel).find(med);

		lookupTable.getSelectionModel().setAnchorSelectionIndex(selected);
		lookupTable.getSelectionModel().setLeadSelectionIndex(selected);
	}

	/**
	 * set up the table structure
	 */
	private void setTableStructure() {

		TableColumnModel model = lookupTable.getColumnModel();

		// Columns 0 to 4 are always sized, so the model must have at least five columns.
		model.getColumn(0).setPreferredWidth(130);
		model.getColumn(0).setMinWidth(130);
		model.getColumn(1).setPreferredWidth(40);
		model.getColumn(1).setMinWidth(40);
		model.getColumn(2).setPreferredWidth(55);
		model.getColumn(2).setMinWidth(55);
		model.getColumn(3).setPreferredWidth(55);
		model.getColumn(3).setMinWidth(55);

		DefaultTableCellRenderer alignCenter = new DefaultTableCellRenderer();
		alignCenter.setHorizontalAlignment(SwingConstants.CENTER);
		model.getColumn(4).setCellRenderer(alignCenter);

		model.getColumn(4).setPreferredWidth(55);
		model.getColumn(4).setMaxWidth(55);

		// only show stock quantities if user is stock control
		if (User.getCurrentUser().isStockControl()) {

			DecimalCellRenderer stockQty = new DecimalCellRenderer("#0.##") {

				@Override
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					// Zero or negative quantities show in red, and the colour is reset every time
					// because one renderer serves all cells.
					if (value != null && ((Number) value).doubleValue() <= 0) {
						setForeground(Color.RED);
					} else {
						setForeground(Color.BLACK);
					}
					return super.getTableCellRendererComponent(table, value,
							isSelected, hasFocus, row, column);
				}
			};
			model.getColumn(5).setPreferredWidth(55);
			model.getColumn(5).setMinWidth(55);
			model.getColumn(5).setCellRenderer(stockQty);
		}
	}
}
