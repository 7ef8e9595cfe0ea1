/*
 * Read-only table model of a bill's items: the consultation item first, then procedures, then
 * materials. Its six columns are the service date, the description with quantity, and four amounts
 * per item. The row list is copied from the bill once, in the constructor.
 */
package za.co.galdafen.patient.ui;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.utils.logging.LogUtils;

final class BillSummaryTableModel extends AbstractTableModel {
    private Bill bill;

    private List<BillItem> entries;

    public BillSummaryTableModel(Bill bill) {
        this.bill = bill;
        /*
         * Build a list of all bill entries
         */
        entries = new Vector<BillItem>();
        // addAll copies the elements, so items added to the bill's lists later do not appear.
        entries.add(bill.getConsultationItem());
        entries.addAll(bill.getProcedureItemList());
        entries.addAll(bill.getMaterialItemList());
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return 6;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        return entries.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col) {
        BillItem entry = entries.get(row);
        try {
            switch (col) {
            case 0:
                // Every row shows the same date, taken from the bill rather than the item.
                return bill.getDateOfService();
            case 1:
                // For example, "Gauze x 3".
                return entry.getDescription() + " x "
                + entry.getQuantity();
            case 2:
                return new Double(entry.getPrice());
            case 3:
                return new Double(entry.getWriteOff());
            case 4:
                return new Double(entry.getMedicalAidContribution());
            case 5:
                return new Double(entry.getPatientDue());
            }
        } catch (Exception exc) {
            // Any failure reading an item is logged, and the cell is left empty by returning null.
            LogUtils.logException(exc);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    public Class<?> getColumnClass(int columnIndex) {
        // These classes match the types returned by getValueAt, so the table can choose date and
        // number renderers.
        switch (columnIndex) {
        case 0:
            return Date.class;
        case 1:
            return String.class;
        case 2:
        case 3:
        case 4:
        case 5:
            return Double.class;
        }

        // Columns outside 0–5 fall back to the inherited default.
        return super.getColumnClass(columnIndex);
    }

}
