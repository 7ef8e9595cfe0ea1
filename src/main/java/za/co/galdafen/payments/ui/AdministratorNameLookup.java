package za.co.galdafen.payments.ui;

import java.awt.Dimension;

import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.FilteredLookupController;

/**
 * Floating lookup listing administrator names for a text field
 */
public class AdministratorNameLookup extends AbstractLookup {

	/**
	 * Calls attachAdministratorNameLookup with default parameters (no offset)
	 * @param component
	 */
	public static final AdministratorNameLookup attachAdministratorNameLookup(
			JTextComponent component) {
		return attachAdministratorNameLookup(component, 0, 0, 0, 0);
	}

	/**
	 * Attaches a Administrator Name floating lookup to the given text component
	 * @param component
	 * @param offsetx offset in the x-direction
	 * @param offsety offset in the y-direction
	 * @param wdth width override
	 * @param hght height override
	 */
	public static final AdministratorNameLookup attachAdministratorNameLookup(
			JTextComponent component, int offsetx, int offsety, int wdth,
			int hght) {
		// The one-argument overload passes zeros, so such a lookup gets the field's width and zero
		// height.
		AdministratorNameLookup administratorNameLookup = getAdministratorNameLookup(component,wdth, hght);
		
		// The controller is not kept here; the call only links the field and the lookup.
		new FilteredLookupController(component, administratorNameLookup, offsetx, offsety);
		return administratorNameLookup;
	}
	
	private static final AdministratorNameLookup getAdministratorNameLookup(JTextComponent component, int wdth, int hght) {
		// A width of 0 falls back to the text component's preferred width; the height is taken as
		// given, even when 0.
		Dimension dim = new Dimension(wdth == 0 ? component.getPreferredSize().width : wdth, hght );
	    return new AdministratorNameLookup(dim);
	}
	
	/**
	 * Constructor
	 * @param dim size of the lookup
	 */
	public AdministratorNameLookup(Dimension dim) {
		super(dim);
		this.setTableModel(new AdministratorTableModel());
		TableColumnModel tcm = lookupTable.getColumnModel();
		// Minimum width 330 exceeds the preferred 230, so the column is never narrower than 330.
		tcm.getColumn(0).setPreferredWidth(230);
		tcm.getColumn(0).setMinWidth(330);

	}

	/**
	 * Part of the AbstractLookup implementation. This method returns the text
	 * string for the currently selected row in the table
	 */
	@Override
	public String getSelectedText() {
		// With no selection both text and key come back as an empty string rather than null.
		if (lookupTable.getSelectedRow() < 0) {
			return "";
		}
		return lookupTable.getValueAt(lookupTable.getSelectedRow(), 0).toString();
	}

	/**
	 * Part of the AbstractLookup implementation. Applies the string as filter
	 * and selects the first row, if there is one.
	 */
	@Override
	public void find(String filter) {
		((AdministratorTableModel) tableModel).setFilter(filter);
		// Selecting the first row after filtering leaves a default choice whenever any name
		// matched.
		if (tableModel.getRowCount() > 0) {
			lookupTable.getSelectionModel().setSelectionInterval(0,0);
		}
		
	}	
	
	/**
	 * Part of the AbstractLookup implementation. Returns the key of the
	 * currently selected row in the table OR an empty string if no row has
	 * been selected yet.
	 */
	@Override
	public Object getSelectedObjectKey() {
		if (lookupTable.getSelectedRow() < 0) {
			return "";
		}
		return tableModel.getKey(lookupTable.getSelectedRow());
	}
	
	public void setFilter(String filter) {
		((AdministratorTableModel) tableModel).setFilter(filter);
	}
	

}
