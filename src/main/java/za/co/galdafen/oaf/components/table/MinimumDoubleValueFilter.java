/*
 * Accepts a table row only when the number in one column is at least a given minimum. Leaving the
 * minimum at its default turns the filter off.
 */
package za.co.galdafen.oaf.components.table;

import javax.swing.RowFilter;

public final class MinimumDoubleValueFilter extends RowFilter<Object, Object> {

    private int column;
    /**
     * Double.MIN_VALUE, the smallest positive double, is the value meant as "no minimum" in
     * include.
     */
    protected double minimum = Double.MIN_VALUE;

    public MinimumDoubleValueFilter() {
        this(0);
    }

    public MinimumDoubleValueFilter(int column) {
        this(Double.MIN_VALUE, column);
    }

    public MinimumDoubleValueFilter(double minimum, int column) {
        this.column = column;
        this.minimum = minimum;
    }

    @Override
    public boolean include(Entry<? extends Object, ? extends Object> entry) {
        if (minimum == Double.MIN_VALUE) {
            return true;
        }
        Object value = entry.getValue(column);
        // The comparison is inclusive and null is excluded: with minimum 5, a value of 5.0 passes
        // and 4.9 fails. The cell value must be a Number.
        return (value == null ? false : ((Number) value).doubleValue() >= minimum);
    }
}
