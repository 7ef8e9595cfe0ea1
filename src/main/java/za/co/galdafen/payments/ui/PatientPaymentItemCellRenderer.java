/*
 * Renders cells of the patient payment item table by handing each one to one of three renderer
 * instances chosen by model column: a dd/MM/yy date renderer for column 0, a decimal renderer for
 * columns 5 to 11, and the Swing default for every other column. The same three instances serve
 * every cell.
 */
package za.co.galdafen.payments.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;

/*
 * This class is in charge of formatting table entries.
 * It also contains an optimisation that reuses the same
 * cell renderers for all cells.
 */
final class  PatientPaymentItemCellRenderer implements TableCellRenderer {

    private DateCellRenderer dateRenderer = new DateCellRenderer("dd/MM/yy");
    private DecimalCellRenderer decimalRenderer = new DecimalCellRenderer();
    private DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                
        TableCellRenderer r = null;
        // The view index is converted to the model index so the choice follows the data column
        // even after the user reorders columns; e.g. model column 0 dragged to view position 3
        // still renders as a date. The model index is also what gets passed on to the chosen
        // renderer.
        column = table.convertColumnIndexToModel(column);
        switch (column) {
            case 0: // date
                r = dateRenderer;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: // R numbers
                r = decimalRenderer;
                break;
            default:
                r = defaultRenderer;
                break;
        }

        return r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    }
}
