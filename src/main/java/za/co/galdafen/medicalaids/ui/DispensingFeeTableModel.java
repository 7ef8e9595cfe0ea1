/*
 * Feeds a read-only table with the dispensing fee bands of one dispensing rule, taking either the
 * ethical or the consumable list as fixed at construction. setDispensingRule swaps in the list,
 * sorts it and fires a data change. getValueAt then shows the start price, end price and cap with
 * VAT added, while the fixed fee and mark-up are shown as stored.
 */
package za.co.galdafen.medicalaids.ui;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.dispensing.DispensingFee;
import za.co.galdafen.dispensing.DispensingRule;
import za.co.galdafen.utils.Utils;

public final class DispensingFeeTableModel extends AbstractTableModel {

    /**
     * Set once in the constructor; picks which of the rule's two fee lists setDispensingRule
     * shows.
     */
    private boolean isEthical;

    public DispensingFeeTableModel(boolean ethical) {
        isEthical = ethical;
    }

    private final static String[] columnNames = {
        "Start Schedule", "End Schedule", "Start Price", "End Price", "Fixed Fee", "Mark Up %", "Cap", "Calc"
    };
    private List<DispensingFee> fees;

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return (fees == null ? 0 : fees.size());
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    public Object getValueAt(int row, int col) {
        if (fees != null) {
            DispensingFee fee = fees.get(row);

            switch (col) {
                case 0:
                    return fee.getStartSchedule();
                case 1:
                    return fee.getEndSchedule();
                case 2:
                    return getVatAmount(fee.getStartPrice());
                case 3:
                    return getVatAmount(fee.getEndPrice());
                case 4:
                    return fee.getFixedFee();
                case 5:
                    return fee.getMarkup();
                case 6:
                    return getVatAmount(fee.getCap());
                case 7:
                    return fee.getCalcType();
            }
        }
        // Also reached when no rule is set or the column is outside 0 to 7.
        return null;
    }

    final double getVatAmount(double val) {
        // Values at or above 99999.99 are shown as exactly 99999.99 with no VAT, e.g. 150000
        // becomes 99999.99, while anything lower goes through Utils.addVAT.
        return (val >= 99999.99 ? 99999.99 : Utils.addVAT(val));
    }

    @Override
    public Class<?> getColumnClass(int col) {
        switch (col) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return Double.class;
            case 7:
                return Character.class;
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    public void setDispensingRule(DispensingRule rule) {
        if (rule == null) {
            // A null rule, or a rule that returns no list, empties the table.
            fees = null;
        } else {
            fees = (isEthical ? rule.getEthicalDispensingFees() : rule.getConsumableDispensingFees());
        }
        if (fees != null) {
            // Sorts the rule's list itself, by start schedule and then by start price for bands
            // with the same schedule.
            Collections.sort(fees, new Comparator<DispensingFee>() {

                public int compare(DispensingFee o1, DispensingFee o2) {
                    int result = Double.compare(o1.getStartSchedule(), o2.getStartSchedule());
                    if (result == 0) {
                        result = Double.compare(o1.getStartPrice(), o2.getStartPrice());
                    }
                    return result;
                }
            });
        }
        fireTableDataChanged();
    }
}
