/*
 * Decides highlighting for one model column. A cell there is highlighted when its Double value is
 * below -0.001, so tiny residues near zero are not flagged.
 */
package za.co.galdafen.oaf.components.table.highlighters;

import java.awt.Component;

import javax.swing.JTable;

import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

public class NegativeAmountPredicate implements HighlightPredicate {
    private JTable table;
    private int column;
    
    public NegativeAmountPredicate(JTable table, int column) {
        this.table = table;
        this.column = column;
    }
    
    public boolean isHighlighted(Component component, ComponentAdapter adapter) {
        int col = adapter.viewToModel(adapter.column);
        
        if(col == column) {
            // The view row is converted through the table's sorter before the lookup. The cast
            // expects Double, so -0.0005 gives false and -0.01 gives true.
            Double value = (Double)adapter.getValueAt(table.convertRowIndexToModel(adapter.row), col);
            return (value != null && value < -0.001);
        }
        else return false;
    }


}
