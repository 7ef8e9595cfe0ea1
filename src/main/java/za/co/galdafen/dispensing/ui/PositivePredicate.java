/*
 * Highlights a cell only in the chosen column, and only when it holds a number above 0.001.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.Component;

import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

public final class PositivePredicate implements HighlightPredicate {
    
    private final int	COLUMN;

    public PositivePredicate(int column) {
        this.COLUMN = column;
    }

    @Override
    public boolean isHighlighted(Component renderer,
            ComponentAdapter adapter) {

        if (adapter.column == this.COLUMN) {
            Object value = adapter.getValue();
            // The margin leaves values like 0.0005 unhighlighted, mirroring NegativePredicate's
            // threshold below zero.
            return value instanceof Number && ((Number) value).doubleValue() > 0.001;
        }
        return false;
    }
}
