/*
 * A popup lookup attached to a text editor that lists medicine names from
 * MedicineNameLookupTableModel and narrows them as the user types. The attach methods size the
 * popup from the editor when no width is given and create a FilteredLookupController on a fixed
 * list. find passes the typed text to the model as a filter and selects the first remaining row.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.Dimension;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.JTextComponent;

import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.FilteredLookupController;

public class MedicineNameLookup extends AbstractLookup {

    public static final MedicineNameLookup attachMedicineNameLookup(JTextComponent editor) {
        return attachMedicineNameLookup(editor, 0, 0, 0, 0);
    }

    public static final MedicineNameLookup attachMedicineNameLookup(JTextComponent editor,
                                                                    int xOffset, int yOffset, int width, int height) {
        MedicineNameLookup lookup = getLookup(editor, width, height);
        FilteredLookupController controller = new FilteredLookupController(editor, lookup, xOffset, yOffset);
        controller.setFixedList(true);
        return lookup;
    }

    private static final MedicineNameLookup getLookup(JTextComponent editor, int width, int height) {
        // A width of 0 is replaced by the editor's preferred width; the height is used as given.
        Dimension dim = new Dimension(width == 0 ? editor.getPreferredSize().width : width, height);
        return new MedicineNameLookup(dim);
    }

    public MedicineNameLookup(Dimension dim) {
        super(dim);
        setTableModel(new MedicineNameLookupTableModel());
        DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
        // The renderer's starting background and foreground are stored as client properties under
        // the rendererColorMemory keys.
        defaultRenderer.putClientProperty("rendererColorMemory.background", defaultRenderer.getBackground());
        defaultRenderer.putClientProperty("rendererColorMemory.foreground", defaultRenderer.getForeground());
        lookupTable.setDefaultRenderer(String.class, defaultRenderer);
    }

    @Override
    public String getSelectedText() {
        // View column 0 is read directly, without converting a model index as MedicineLookup does.
        if (lookupTable.getSelectedRow() < 0)
            return "";
        else
            return lookupTable.getValueAt(lookupTable.getSelectedRow(), 0).toString();
    }

    @Override
    public void find(String text) {
        ((MedicineNameLookupTableModel) tableModel).setFilter(text);
        // After filtering, the first row and column are selected. When no rows remain, the
        // selection is left as it was.
        if (tableModel.getRowCount() > 0) {
            lookupTable.getSelectionModel().setSelectionInterval(0,0);
            lookupTable.getColumnModel().getSelectionModel().setSelectionInterval(0,0);
        }
    }

    @Override
    public Object getSelectedObjectKey() {
        if (lookupTable.getSelectedRow() < 0)
            return "";
        return tableModel.getKey(lookupTable.getSelectedRow());
    }

    public String getSelectedMedicineName() {
        // With nothing selected, -1 is passed to the model.
        return ((MedicineNameLookupTableModel) tableModel).getMedicineName(lookupTable.getSelectedRow());
    }

    private String getSelectedManufacturer() {
        return ((MedicineNameLookupTableModel) tableModel).getManufacturer(lookupTable.getSelectedRow());
    }

    private String getMedicineName(int row) {
        return  ((MedicineNameLookupTableModel) tableModel).getMedicineName(row);
    }

    private String getManufacturer(int row) {
        return  ((MedicineNameLookupTableModel) tableModel).getManufacturer(row);
    }
}
