/*
 * Lookup popup that lists practices by name and id. It is attached to a text field through a
 * LookupController set to a fixed list. Selection, key lookup and search are all handed to
 * PracticeLookupTableModel, which keeps the practices sorted by name.
 */
package za.co.galdafen.practice.ui;

import java.awt.Dimension;

import javax.swing.text.JTextComponent;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.LookupController;

public class PracticeLookup extends AbstractLookup {
    public static final void attachPracticeLookup(final JTextComponent selectorField) {
        // Zero offsets and zero width and height: the width falls back to the field's preferred
        // width, and a height of 0 is passed on unchanged.
        attachPracticeLookup(selectorField, 0, 0, 0, 0);
    }

    public static final PracticeLookup attachPracticeLookup(final JTextComponent selectorField,
        int horizontalOffset, int verticalOffset, int width, int height) {
        PracticeLookup patientLookup = getPracticeLookup(selectorField, width, height);
        LookupController lookupController = new LookupController(selectorField, patientLookup, horizontalOffset, verticalOffset);
        lookupController.setFixedList(true);
        return patientLookup;
    }

    private static final PracticeLookup getPracticeLookup(final JTextComponent selectorField, int width, int height) {
        // A width of 0 means the field's preferred width is used. A field 180 pixels wide with
        // height 200 gives a 180x200 lookup.
        Dimension size = new Dimension((width == 0 ? selectorField.getPreferredSize().width : width), height);
        return new PracticeLookup(size);
    }

    public PracticeLookup(Dimension size) {
        super(size, true, true);
        setTableModel(new PracticeLookupTableModel());

    }

    @Override
    public String getSelectedText() {
        // With no selected row this returns null, while getSelectedObjectKey returns an empty
        // string in the same case.
        if (lookupTable.getSelectedRow() < 0) {
            return null;
        }
        // Column 0 of the model holds the practice name.
        return lookupTable.getValueAt(lookupTable.getSelectedRow(), 0).toString();
    }

    @Override
    public Object getSelectedObjectKey() {
        if (lookupTable.getSelectedRow() < 0) {
            return "";
        }
        return tableModel.getKey(lookupTable.getSelectedRow());
    }

    @Override
    public void find(String text) {
        // The model's search index is applied to anchor and lead only, which moves the lead row
        // without changing the selection. An index of -1 means no name sorts at or after the text.
        int index = ((PracticeLookupTableModel)tableModel).find(text);
        lookupTable.getSelectionModel().setAnchorSelectionIndex(index);
        lookupTable.getSelectionModel().setLeadSelectionIndex(index);
    }

    public void setColumnWidth(int colIndex, int width) {
        lookupTable.getColumnModel().getColumn(colIndex).setPreferredWidth(width);
    }

    public Practice getPractice(int row) {
        // Returns the Practice at that row of the model's name-sorted array.
        return ((PracticeLookupTableModel)tableModel).getPractice(row);
    }

}
