/*
 * Colours the cells of one model column and leaves every other column as it is. The predicate
 * passed in decides which of that column's cells get the colours.
 */
package za.co.galdafen.oaf.components.table.highlighters;

import java.awt.Color;
import java.awt.Component;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

public class NegativeAmountHighlighter extends ColorHighlighter {
    private int column;
    private static final Color RED = new Color(150, 16, 0);

    public NegativeAmountHighlighter(HighlightPredicate predicate, int column) {
        // A null background keeps the cell's own background. Unselected cells get dark red text,
        // and selected cells get a red background with white text.
        super(predicate, null, RED, RED, Color.WHITE);
        this.column = column;
    }
    
    @Override
    protected Component doHighlight(Component component, ComponentAdapter adapter) {
        // The view column is mapped to its model index, so the check still holds after the user
        // moves columns.
        if(adapter.viewToModel(adapter.column) == column) return super.doHighlight(component, adapter);
        else return component;
    }

}
