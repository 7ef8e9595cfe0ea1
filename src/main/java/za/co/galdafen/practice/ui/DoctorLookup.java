/*
 * Attaches a popup list of the practice's doctors to a text component. attachDoctorLookup sizes
 * the popup, wraps it in a LookupController with a fixed list, and returns the lookup. Selection
 * queries such as name, key, doctor and find all go through DoctorLookupTableModel, using the
 * table's selected row directly as the model index.
 */
package za.co.galdafen.practice.ui;

import java.awt.Dimension;

import javax.swing.text.JTextComponent;

import za.co.galdafen.practice.Doctor;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.LookupController;

public class DoctorLookup extends AbstractLookup {


    public static final DoctorLookup attachDoctorLookup(JTextComponent textComponent) {
        return attachDoctorLookup(textComponent, 0, 0, 0, 0);
    }

    /**
     * The four widths are split between two parts: widths 0 and 1 go to LookupController, while
     * widths 2 and 3 become the popup's preferred width and height. The short overload passes all
     * zeros.
     */
    public static final DoctorLookup attachDoctorLookup(JTextComponent textComponent, int columnWidth0, int columnWidth1, int columnWidth2, int columnWidth3) {
        final DoctorLookup lookup = getDoctorLookup(textComponent, columnWidth2, columnWidth3);
        final LookupController lookupDlg = new LookupController(textComponent, lookup, columnWidth0, columnWidth1);
        lookupDlg.setFixedList(true);
        return lookup;
    }

    private static final DoctorLookup getDoctorLookup(JTextComponent textComponent, int columnWidth1, int columnWidth2) {
        // A zero width falls back to the text component's width. For example, widths 0 and 150 on
        // a 200-pixel-wide field give a popup size of 200 x 150.
        final Dimension preferredSize = new Dimension(columnWidth1 == 0 ? textComponent.getPreferredSize().width : columnWidth1, columnWidth2);
        return new DoctorLookup(preferredSize);
    }


    public DoctorLookup(Dimension preferredSize) {
        super(preferredSize, true, true);
        setTableModel(new DoctorLookupTableModel());
    }

    public String getSelectedText() {
        if (lookupTable.getSelectedRow() < 0) {
            return null;
        }
        // Returns the name column. The model index 0 is converted to its view position, in case
        // columns have been reordered.
        return lookupTable.getValueAt(lookupTable.getSelectedRow(), lookupTable.convertColumnIndexToView(0)).toString();
    }

    public Object getSelectedObjectKey() {
        if (lookupTable.getSelectedRow() < 0) {
            // Returns "" when nothing is selected, whereas the model's getKey returns null for a
            // negative row.
            return "";
        }
        return tableModel.getKey(lookupTable.getSelectedRow());
    }

    public void find(String code) {
        // Selects the row that model.find chooses by name, which may be the nearest row rather
        // than an exact match; it is -1 when the name sorts after every doctor.
        selectRow(((DoctorLookupTableModel) tableModel).find(code));
    }

    public void setColumnWidth(int column, int width) {
        lookupTable.getColumnModel().getColumn(column).setPreferredWidth(width);
    }

    public Doctor getDoctor(int selectedRow) {
        return ((DoctorLookupTableModel) tableModel).getDoctor(selectedRow);
    }

    public void setSelectedDoctor(Doctor selectedDoctor) {
        selectRow(((DoctorLookupTableModel) tableModel).getIndexOf(selectedDoctor));
    }

}
