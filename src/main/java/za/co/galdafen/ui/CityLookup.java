/*
 * Popup lookup of city names attached to a text component. The static attach methods build the
 * popup and hand it, with the component, to a FilteredLookupController. find pushes the typed
 * filter into CityLookupTableModel and preselects the first match, and the getters read the
 * selected name and postcode back.
 */
package za.co.galdafen.ui;

import java.awt.Dimension;

import javax.swing.text.JTextComponent;

public class CityLookup extends AbstractLookup {

	public static final CityLookup attachCityNameLookup(JTextComponent comp) {
		return attachCityNameLookup(comp, 0, 0, 0, 0);
	}
	
	public static final CityLookup attachCityNameLookup(JTextComponent comp, int minX, int minY, int width, int height) {
		CityLookup cityLookup = getLookup(comp, width, height);
		FilteredLookupController controller = new FilteredLookupController(comp, cityLookup, minX, minY);
		controller.setFixedList(false);
		return cityLookup;
	}

	private static final CityLookup getLookup(JTextComponent comp, int width, int height) {
		// A width of 0 takes the component's preferred width; the height is used as given, so the
		// one-argument overload passes 0.
		Dimension d = new Dimension(width == 0 ? comp.getPreferredSize().width : width, height);
		return new CityLookup(d);
	}

	public CityLookup(Dimension popupSize) {
		this(popupSize, false, false);
	}
	
	public CityLookup(Dimension popupSize, boolean singleFilter, boolean multiColumnFilter) {
		super(popupSize, singleFilter, multiColumnFilter);
		setTableModel(new CityLookupTableModel());
	}
	
	@Override
	public String getSelectedText() {
		// An empty string, not null, signals that no row is selected; getSelectedObjectKey does
		// the same.
		if (lookupTable.getSelectedRow() < 0) {
			return ""; //$NON-NLS-1$
		}
		return lookupTable.getValueAt(lookupTable.getSelectedRow(), 0).toString();
	}

	@Override
	public Object getSelectedObjectKey() {
		if (lookupTable.getSelectedRow() < 0) {
			return ""; //$NON-NLS-1$
		}
		return tableModel.getKey(lookupTable.getSelectedRow());
	}

	@Override
	public void find(String filter) {
		((CityLookupTableModel) tableModel).setFilter(filter);
		if (tableModel.getRowCount() > 0) {
			selectRow(0);
		}
	}
	
	public String getSelectedCityName() {
		// With no selection the row is -1, and the model returns null.
		return ((CityLookupTableModel) tableModel).getCityName(lookupTable.getSelectedRow());
	}
	
	public String getSelectedPostCode() {
		return ((CityLookupTableModel) tableModel).getPostCode(lookupTable.getSelectedRow());
	}
	
	public void setColumnWidth(int columnIndex, int width) {
		lookupTable.getColumnModel().getColumn(columnIndex).setPreferredWidth(width);
	}
}
