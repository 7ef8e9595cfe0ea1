package za.co.galdafen.ui;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.common.ui.MaskedTextField;

public class MonthYearCellEditor extends AbstractCellEditor implements TableCellEditor {

    /**
     * Mask of two digits, a slash and four digits (MM/yyyy).
     */
    private MaskedTextField editor = new MaskedTextField( "##/####" ) {
        protected boolean processKeyBinding(KeyStroke stroke,
                KeyEvent event, int condition, boolean pressed) {
            boolean result = super.processKeyBinding(stroke, event, condition, pressed);
            // Report the return key as not consumed
            if( stroke.getKeyCode() == KeyEvent.VK_ENTER )
                result = false;
            return result;
        }
    };
    
    public MonthYearCellEditor() {
        // Zero is passed directly as the focus-lost behaviour value.
        editor.setFocusLostBehavior( 0 );
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // The single field is reused for every cell, so each call overwrites the previous value.
        editor.setValue(value);
        return editor;
    }

    public Object getCellEditorValue() {
        try {
            editor.commitEdit();
        } catch( ParseException e ) {
            // Text does not match the mask; keep the last valid value
        }
        return editor.getValue();
    }

}
