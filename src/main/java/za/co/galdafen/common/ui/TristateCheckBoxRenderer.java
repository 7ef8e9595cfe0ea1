package za.co.galdafen.common.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import za.co.galdafen.oaf.components.TristateCheckBox;

/**
 * One shared instance paints every cell, so each call sets the state afresh, leaving no state
 * behind from the previous cell.
 */
public class TristateCheckBoxRenderer extends TristateCheckBox implements TableCellRenderer {
    //Table renderer for TristateCheckBox

    /**
     * Constructs a default TristateCheckBoxRenderer.
     */

    public TristateCheckBoxRenderer() {
         super();
    }


    /**
     * Returns a component used to paint a renderer.
     *
     * @param table the JTable that is asking the renderer to draw
     * @param value the value of the cell to be rendered. it is up to the specific renderer to interpret and draw the value.
     * @param isSelected true if cell is selected
     * @param hasFocus true if cell has focus
     * @param row the row of the cell to render
     * @param column the column of the cell to render
     *
     * @return the component used for drawing the cell
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int column) {

        TristateCheckBox renderer = this;
                
        // Reads the cell value passed in by the table, which already follows sorting and column
        // order. A non-null value that is not a State paints as not selected. isSelected and
        // hasFocus are ignored.
        if (value != null) {
           if (value.equals(State.SELECTED)) {
               renderer.setState(TristateCheckBox.State.SELECTED);
           }
           if (value.equals(State.PARTIALY_SELECTED)) {
               renderer.setState(TristateCheckBox.State.PARTIALY_SELECTED);
           }
           if (value.equals(State.NOT_SELECTED)) {
               renderer.setState(TristateCheckBox.State.NOT_SELECTED);            
           }
           if (!(value instanceof TristateCheckBox.State)) {
               renderer.setState(TristateCheckBox.State.NOT_SELECTED);
           }
        } else renderer.setState(TristateCheckBox.State.NOT_SELECTED);

               return renderer;
    }
}
