/*
 * Builds a pop-up table of legal representatives, with name and address columns, that follows a
 * text component. attachLookup() sizes the lookup and hands it to a FilteredLookupController.
 * find() and setFilter() reload the table model's rows by name, and find() also selects the first
 * row. The selected text and the selected key both come from the representative's name.
 */
package za.co.galdafen.billing.ui;

import java.awt.Dimension;

import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.FilteredLookupController;

public class LegalRepLookup extends AbstractLookup {

    public static final LegalRepLookup attachLookup(JTextComponent followParent) {
        // Zero offsets and sizes mean default alignment, the text field's width and a zero height.
        return attachLookup(followParent, 0, 0, 0, 0);
    }

    public static final LegalRepLookup attachLookup(JTextComponent followParent, int alignment, int xOffset, int width, int height) {
        LegalRepLookup lookup = getLookup(followParent, width, height);
        new FilteredLookupController(followParent, lookup, alignment, xOffset);
        return lookup;
    }
    
    private static final LegalRepLookup getLookup(JTextComponent followParent, int width, int height) {
        // A width of 0 follows the text field's preferred width; the height is passed through as
        // given.
        Dimension lookupDim = new Dimension((width == 0) ? followParent.getPreferredSize().width : width, height);
        return new LegalRepLookup(lookupDim);
    }

    public LegalRepLookup(Dimension size) {
        super(size);

        setTableModel(new LegalRepLookupTableModel());

        TableColumnModel model = lookupTable.getColumnModel();
        // Column 0 holds the name and column 1 the address.
        model.getColumn(0).setPreferredWidth(190);
        model.getColumn(0).setMinWidth(190);
        model.getColumn(1).setPreferredWidth(200);
        model.getColumn(1).setMinWidth(200);
    }

    /**
     * Method for returning selected values.
     */
    @Override
    public String getSelectedText() {
        // With no selection, an empty string is returned rather than null.
        if (lookupTable.getSelectedRow() < 0) {
            return "";
        }
        return lookupTable.getValueAt(lookupTable.getSelectedRow(), 0).toString();
    }

    /**
     * Method for find matching value for filter
     */
    @Override
    public void find(String text) {
        ((LegalRepLookupTableModel) tableModel).setFilter(text);
        // select the first match, if any
        if (tableModel.getRowCount() > 0) {
            lookupTable.getSelectionModel().setSelectionInterval(0, 0);
        }
    }

    @Override
    public Object getSelectedObjectKey() {
        if (lookupTable.getSelectedRow() < 0) {
            return "";
        }
        // The model's key is the representative's name.
        return tableModel.getKey(lookupTable.getSelectedRow());
    }

    public void setFilter(String filter) {
        ((LegalRepLookupTableModel) tableModel).setFilter(filter);
    }
}
