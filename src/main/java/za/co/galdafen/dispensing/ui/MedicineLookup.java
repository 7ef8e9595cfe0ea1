/*
 * A popup lookup attached to a text editor that lists the variants of one medicine name in a table
 * backed by MedicineLookupTableModel. The static attach methods size the popup, create the lookup
 * as acute or chronic, and give it a Controller that opens the popup just below the editor when
 * the editor gains focus. The chronic attach methods also mark the controller's list as fixed. The
 * remaining methods delegate to the table model: setMedicineName reloads the rows, find selects by
 * variant, setMedicine selects by code, and setBill changes exclusion and pricing.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.Lookup;
import za.co.galdafen.ui.LookupController;

/**
 * MedicineLookup class used to encapsulate Medicine searching.
 */

public final class MedicineLookup extends AbstractLookup {
    /**
     * These values are passed to the table model, which compares them against its own TYPE_ACUTE
     * and TYPE_CHRONIC, also 0 and 1.
     */
    private final static int TYPE_ACUTE = 0;
    private final static int TYPE_CHRONIC = 1;


    /**
     * inline class MedicineLookup Controller
     */
    private final static class Controller extends LookupController {

        public Controller(JTextComponent editor, Lookup lookup, int x, int y) {
            super(editor, lookup, x, y);
        }

        /**
         * The offsets x and y are in editor coordinates, so the popup's anchor is shifted down by
         * the editor's height and converted to screen coordinates. An empty editor with a row
         * selected is first filled with that row's variant.
         */
        public void focusGained(FocusEvent event) {
            Point point = new Point(x, y + editor.getSize().height);
            SwingUtilities.convertPointToScreen(point, editor);

            if (editor.getText().length() == 0 && lookup.getSelectedIndex() >= 0) {
                editor.setText(lookup.getSelectedText());
            }

            showPopup(point);
        }

    }

    public final static MedicineLookup attachAcuteMedicineLookup(JTextComponent editor) {
        return attachAcuteMedicineLookup(editor, 0, 0, 0, 0);
    }

    /**
     * Offsets and size are passed through as given; a width of 0 is replaced by the editor's
     * preferred width in getLookup.
     */
    public final static MedicineLookup attachAcuteMedicineLookup(JTextComponent editor,
                                                                 int xOffset, int yOffset, int width, int height) {
        MedicineLookup lookup = getLookup(TYPE_ACUTE, editor, width, height);
        lookup.controller = new Controller(editor, lookup, xOffset, yOffset);
        return lookup;
    }

    public final static MedicineLookup attachChronicMedicineLookup(JTextComponent editor) {
        return attachChronicMedicineLookup(editor, 0, 0, 0, 0);
    }

    /**
     * Same as the acute variant, except that the controller's list is set as fixed.
     */
    public final static MedicineLookup attachChronicMedicineLookup(JTextComponent editor,
                                                                   int xOffset, int yOffset, int width, int height) {
        MedicineLookup lookup = getLookup(TYPE_CHRONIC, editor, width, height);
        lookup.controller = new Controller(editor, lookup, xOffset, yOffset);
        lookup.controller.setFixedList(true);
        return lookup;
    }

    public final static MedicineLookup attachChronicMedicineLookup(JTextComponent editor,
                                                                   int xOffset, int yOffset, int width, int height, boolean isFixed) {
        MedicineLookup lookup = getLookup(TYPE_CHRONIC, editor, width, height);
        lookup.controller = new Controller(editor, lookup, xOffset, yOffset);
        lookup.controller.setFixedList(true);
        return lookup;
    }


    private final static MedicineLookup getLookup(int type, JTextComponent editor, int width, int height) {
        // Only the width gets a default. For example, width 0 on an editor 200 pixels wide with
        // height 150 gives a 200×150 popup. A height of 0 is passed on unchanged.
        Dimension dim = new Dimension(width == 0 ? editor.getPreferredSize().width : width, height);
        return new MedicineLookup(dim, type);
    }

    /**
     * Each highlighter the decorator returns for this table is added.
     */
    public void addDecorator(MedicineDecorator medicineDecorator) {
        Highlighter[] array = medicineDecorator.getHighLighters(lookupTable, 6);
        for (Highlighter highlighter : array) {
            lookupTable.addHighlighter(highlighter);
        }
    }

    /**
     * The highlighters are requested again, so removal only works if the decorator returns the
     * same instances it returned to addDecorator.
     */
    public void removeDecorator(MedicineDecorator medicineDecorator) {
        Highlighter[] array = medicineDecorator.getHighLighters(lookupTable, 6);
        for (Highlighter highlighter : array) {
            lookupTable.removeHighlighter(highlighter);
        }
    }

    private MedicineLookupTableModel model;

    private MedicineLookup(Dimension dim, int listType) {
        super(dim, true, true);

        // The model starts with no bill, so prices and exclusion come from the private option
        // until setBill is called.
        model = new MedicineLookupTableModel(null, listType);
        setTableModel(model);
        setTableStructure();

        lookupTable.getSelectionModel().setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        // Applies to columns whose class is Double, which are Pack Price and On Hand. A null value
        // or Double.MAX_VALUE is shown as blank, and any other value gets the decimal formatting.
        lookupTable.setDefaultRenderer(Double.class, new DecimalCellRenderer() {
            protected void setValue(Object value) {
                if (value == null || ((Double) value).doubleValue() == Double.MAX_VALUE) {
                    setText("");
                } else
                    super.setValue(value);
            }
        });

    }

    @Override
    public String getSelectedText() {
        // A stale selection beyond the current row count returns the empty string, not an
        // exception.
        int row = lookupTable.getSelectedRow();
        if (row < 0 || row >= lookupTable.getRowCount())
            return "";

        // Model column 0 is the variant; converting it to a view index keeps this correct even if
        // the user reorders columns.
        int column = lookupTable.convertColumnIndexToView(0);
        Object text = lookupTable.getValueAt(row, column);
        return text == null ? "" : text.toString();
    }

    @Override
    public void find(String text) {
        int index = -1;

        // For null or empty text, selectRow receives -1. Otherwise it receives the model's
        // binary-search position for the typed variant.
        if (text != null && text.length() != 0)
            index = ((MedicineLookupTableModel) tableModel).find(text);

        selectRow(index);
    }

    @Override
    public Object getSelectedObjectKey() {
        // With no selection this returns the empty string, not null; otherwise it returns the
        // medicine code the model uses as key.
        if (lookupTable.getSelectedRow() < 0)
            return "";
        return tableModel.getKey(lookupTable.getSelectedRow());
    }

    public Medicine getSelectedMedicine() {
        // With no selection the row is -1, for which the model returns null.
        return ((MedicineLookupTableModel) tableModel).getMedicine(lookupTable.getSelectedRow());
    }

    public String getMedicineName() {
        return ((MedicineLookupTableModel) tableModel).getMedicineName();
    }

    public void setMedicineName(String name) {
        String medicineName = ((MedicineLookupTableModel) tableModel).getMedicineName();

        // The selection anchor and lead are reset before any reload, so indices from the previous
        // list are not carried into the new one.
        lookupTable.getSelectionModel().setAnchorSelectionIndex(-1);
        lookupTable.getSelectionModel().setLeadSelectionIndex(-1);

        // The model is told only when the name changes, and on every null name. The model applies
        // its own equality check as well.
        if (name == null || !name.equals(medicineName)) {
            ((MedicineLookupTableModel) tableModel).setMedicineName(name);
            tableModel.fireTableDataChanged();
        }
    }

    public void setBill(Bill bill) {
        ((MedicineLookupTableModel) tableModel).setBill(bill);
    }

    public boolean isMedicineExcluded() {
        return ((MedicineLookupTableModel) tableModel).isMedicineExcluded();
    }

    public void setMedicine(Medicine m) {
        // The model matches by code and returns the last matching row; no match, or a null
        // medicine, clears the selection.
        int index = m == null ? -1 : ((MedicineLookupTableModel) tableModel).find(m);
        if (index < 0)
            lookupTable.clearSelection();
        else
            lookupTable.getSelectionModel().setSelectionInterval(index, index);
    }

    /**
     * Columns 0 to 3 get minimum widths. Column 4 (the exclusion flag) is capped at 25 pixels and
     * centred. Column 5 exists only for stock-control users, so it is not configured here.
     */
    private void setTableStructure() {
        TableColumnModel columnModel = lookupTable.getColumnModel();

        columnModel.getColumn(0).setPreferredWidth(130);
        columnModel.getColumn(0).setMinWidth(130);

        columnModel.getColumn(1).setPreferredWidth(40);
        columnModel.getColumn(1).setMinWidth(40);

        columnModel.getColumn(2).setPreferredWidth(55);
        columnModel.getColumn(2).setMinWidth(55);

        columnModel.getColumn(3).setPreferredWidth(55);
        columnModel.getColumn(3).setMinWidth(55);

        columnModel.getColumn(4).setPreferredWidth(25);
        columnModel.getColumn(4).setMaxWidth(25);

        DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer();
        cellRenderer.setHorizontalAlignment(JLabel.CENTER);
        columnModel.getColumn(4).setCellRenderer(cellRenderer);
    }

}
