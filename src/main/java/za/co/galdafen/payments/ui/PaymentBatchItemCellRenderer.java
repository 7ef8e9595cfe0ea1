/*
 * Renders a payment batch item cell by its column index: column 0 with a dd/MM/yy date renderer,
 * columns 3 to 9 with a decimal renderer, and any other column with a plain default renderer. All
 * three renderers are created once and shared by every cell.
 */
package za.co.galdafen.payments.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;

final class PaymentBatchItemCellRenderer implements TableCellRenderer {

    private DateCellRenderer dateRenderer;
    private DecimalCellRenderer decimalRenderer;
    private DefaultTableCellRenderer defaultRenderer;

    static final int COLUMN_DATE = 0;

    static final int COLUMN_DESCRIPTION = 1;
    static final int COLUMN_PATIENT = 2;
    static final int COLUMN_CHARGED = 3;
    /**
     * Columns 3 to 9 are numbered in sequence from COLUMN_CHARGED, so inserting a column here
     * shifts every later index.
     */
    static final int COLUMN_OUTSTANDING = COLUMN_CHARGED + 1;
    static final int COLUMN_AMOUNT = COLUMN_OUTSTANDING + 1;
    static final int COLUMN_WRITE_OFF = COLUMN_AMOUNT + 1;
    static final int COLUMN_MED_AID = COLUMN_WRITE_OFF + 1;
    static final int COLUMN_PATIENT_DUE = COLUMN_MED_AID + 1;
    static final int COLUMN_BALANCE = COLUMN_PATIENT_DUE + 1;

    public PaymentBatchItemCellRenderer() {
        dateRenderer = new DateCellRenderer("dd/MM/yy");
        decimalRenderer = new DecimalCellRenderer();
        defaultRenderer = new DefaultTableCellRenderer();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        TableCellRenderer renderer = null;
        // The switch uses the column index exactly as the table passes it to the renderer.
        switch (column) {
        case COLUMN_DATE:
            renderer = dateRenderer;
            break;
        case COLUMN_CHARGED:
        case COLUMN_OUTSTANDING:
        case COLUMN_AMOUNT:
        case COLUMN_WRITE_OFF:
        case COLUMN_MED_AID:
        case COLUMN_PATIENT_DUE:
        case COLUMN_BALANCE:
            renderer = decimalRenderer;
            break;
        default:
            renderer = defaultRenderer;
            break;
        }
        return renderer.getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
    }

}
