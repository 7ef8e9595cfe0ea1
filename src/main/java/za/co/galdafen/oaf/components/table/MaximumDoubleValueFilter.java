/*
 * Accepts a table row only when the number in one column lies within an inclusive minimum and
 * maximum. The constructors chain down to the three-argument form, and any bound left out defaults
 * to the widest double range. RowFilter calls include once per row.
 */
package za.co.galdafen.oaf.components.table;

import javax.swing.RowFilter;

public class MaximumDoubleValueFilter extends RowFilter<Object, Object> {

    private int column;
    /**
     * Double.MAX_VALUE and -Double.MAX_VALUE act as "no bound", so the shorter constructors keep
     * that end of the range open.
     */
    protected double max = Double.MAX_VALUE;
    protected double min = -Double.MAX_VALUE;

    public MaximumDoubleValueFilter() {
        this(0);
    }

    public MaximumDoubleValueFilter(int column) {
        this(Double.MAX_VALUE, column);
    }

    public MaximumDoubleValueFilter(double max, int column) {
        this(-Double.MAX_VALUE, max, column);
    }

    public MaximumDoubleValueFilter(double min, double max, int column) {
        this.column = column;
        this.max = max;
        this.min = min;
    }

    public boolean include(Entry<? extends Object, ? extends Object> entry) {
        // A max of Double.MAX_VALUE with a min of -Double.MAX_VALUE turns the filter off
        // completely.
        if (max == Double.MAX_VALUE && min == -Double.MAX_VALUE) {
            return true;
        }
        Object value = entry.getValue(column);
        // Both bounds are inclusive, and a null cell is always excluded. For example, with min 0
        // and max 10, a value of 10.0 passes, 10.5 fails and null fails. The cell value must be a
        // Number.
        return (value == null ? false : ((Number)value).doubleValue() <= max && ((Number)value).doubleValue() >= min);
    }

}
