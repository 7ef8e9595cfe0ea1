/*
 * Lookup over the single-column procedure-list model. find places the selection on the first entry
 * that starts with the typed text, using the model's sorted search; selectItem selects and reveals
 * the entry with a given key. getSelectedText reads the anchor index, while getSelectedObjectKey
 * reads the selected row.
 */
package za.co.galdafen.ui;

import java.awt.Dimension;
import java.awt.Rectangle;

public class ProcListLookup extends AbstractLookup {

    /**
     * The column read by getSelectedText and used for scrolling in selectItem.
     */
    private int lookupColumn = 0;

    /**
     * Constructor
     * 
     */
    public ProcListLookup(Dimension pPreferredSize) {
        super(pPreferredSize);
        setTableModel(ProcListTableModel.getProcListTableModel());
    }

    /**
     * @see za.co.galdafen.ui.AbstractLookup#getSelectedText()
     */
    @Override
    public String getSelectedText() {
        // An anchor index of -1 means nothing has been anchored.
        if (lookupTable.getSelectionModel().getAnchorSelectionIndex() < 0) {
            return null;
        }

        return lookupTable.getValueAt(lookupTable.getSelectionModel().getAnchorSelectionIndex(), lookupColumn)
                .toString();
    }

    /***
     * @see za.co.galdafen.ui.AbstractLookup#find(java.lang.String)
     */
    @Override
    public void find(String pText) {
        // The model returns the matching or insertion position, and -1 when the text sorts after
        // every entry.
        int rowIndex = ((ProcListTableModel) tableModel).find(pText);

        if (rowIndex >= 0) {
            String lString = lookupTable.getValueAt(rowIndex, 0).toString();
            // The selection moves only on a real prefix match: in {"INS","STD"}, "S" lands on
            // "STD" and selects it, while "Q" also lands on "STD" but leaves the selection
            // unchanged.
            if (lString != null && lString.startsWith(pText)) {
                // set selection
                lookupTable.getSelectionModel().setAnchorSelectionIndex(rowIndex);
                lookupTable.getSelectionModel().setLeadSelectionIndex(rowIndex);
            }
        }
        // Text that sorts past the last entry clears the selection; otherwise the found row is
        // scrolled into view even when it was not selected.
        if (rowIndex < 0) {
            lookupTable.getSelectionModel().clearSelection();
        } else {
            Rectangle rect = lookupTable.getCellRect(rowIndex, 0, true);
            lookupTable.scrollRectToVisible(rect);
        }
    }

    /**
     * @see za.co.galdafen.ui.AbstractLookup#getSelectedObjectKey()
     */
    public Object getSelectedObjectKey() {
        if (lookupTable.getSelectedRow() < 0) {
            return null;
        }
        return tableModel.getKey(lookupTable.getSelectedRow());
    }

    /**
     * Selects and scrolls to the row with the given key.
     */
    public void selectItem(Object pItemKey) {
        ProcListTableModel service = (ProcListTableModel) tableModel;
        // indexOfKey casts the key to String and returns -1 when it is not found.
        int row = service.indexOfKey(pItemKey);
        lookupTable.getSelectionModel().setAnchorSelectionIndex(row);
        lookupTable.getSelectionModel().setLeadSelectionIndex(row);
        Rectangle rect = lookupTable.getCellRect(row, lookupColumn, true);
        lookupTable.scrollRectToVisible(rect);
    }
}
