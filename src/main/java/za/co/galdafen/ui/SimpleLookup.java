package za.co.galdafen.ui;

import java.awt.Dimension;

/**
 * Internal class to provide behaviour for Lookups which use a list from the String List cache.
 */
public class SimpleLookup extends AbstractLookup {
	
	/**
	 * Constructs a simple lookup based on the specified string list and the default size.
	 * @param listName The name of the string list to load into the lookup.
	 */
	protected SimpleLookup(String listName) {
		this(listName, null);
	}
	
	/**
	 * Constructs a simple lookup based on the specified string list and dimensions.
	 * @param listName The name of the string list to load into the lookup.
	 * @param popupSize The size of the lookup.
	 */
	protected SimpleLookup(String listName, Dimension popupSize) {
		super(popupSize);
		setTableModel(SimpleLookupTableModel.createInstance(listName));
	}
	
	public String getSelectedText() {
		if (lookupTable.getSelectedRow() < 0)
			return null;
		else
	   		return lookupTable.getValueAt(lookupTable.getSelectedRow(), 0).toString();
	}
	
	public void find(String text) {
		// Empty text matches nothing and clears the selection.
		int row = text.length() == 0 ? -1 : ((SimpleLookupTableModel) tableModel).find(text);
		if (row >= 0) {
            String value = lookupTable.getValueAt(row, 0).toString();
            // The search returns the insertion point when there is no exact match, so a row is
            // selected only when its value really starts with the typed text; otherwise it is only
            // scrolled into view.
            if (value != null && value.startsWith(text)) {
                lookupTable.getSelectionModel().setAnchorSelectionIndex(row);
                lookupTable.getSelectionModel().setLeadSelectionIndex(row);
            }
		}
		if (row < 0)
			lookupTable.getSelectionModel().clearSelection();
		else
			lookupTable.scrollRectToVisible(lookupTable.getCellRect(row, 0, true));
	}

    public Object getSelectedObjectKey() {
        if (lookupTable.getSelectedRow() < 0)
            return "";
        else
            return tableModel.getKey(lookupTable.getSelectedRow());
    }

    public void reload() {
    	((SimpleLookupTableModel) tableModel).reload();
    }
}
