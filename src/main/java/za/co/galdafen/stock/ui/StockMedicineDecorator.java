package za.co.galdafen.stock.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.UIManager;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.ui.MedicineDecorator;
import za.co.galdafen.dispensing.ui.ScriptingTable;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.stock.StockUtils;

/**
 * Decorator class which can be used to highlight medicines on the scripting
 * table that are in stock
 */
public class StockMedicineDecorator implements MedicineDecorator {

	private Medicine[] meds;
	private String name = "";

	/**
	 * @param table
	 * @param col
	 * @return the highLighters
	 */
	@Override
	public Highlighter[] getHighLighters(final JTable table, final int col) {

		Highlighter[] highLighters = new Highlighter[3];

		HighlightPredicate highlightOutOfStockPredicate = new HighlightPredicate() {

			@Override
			public boolean isHighlighted(Component comp, ComponentAdapter adapter) {

				// get the medicine in the current row and column
				Medicine med = (Medicine) table.getModel().getValueAt(
						table.getRowSorter().convertRowIndexToModel(adapter.row),
						col);

				if (med != null) {

					// get the total stock found for this medicine
					double totalStock = StockUtils.getStockCountForMedicine(med);

					// Stock below 0.001 counts as none, which absorbs rounding error left in
					// fractional totals.
					if (totalStock < 0.001) {
						return true;
					}
				}

				return false;
			}

		};
		Color highlightColor = Color.RED.darker();

		// Out of stock is drawn as white text on dark red, the same whether or not the row is
		// selected.
		highLighters[0] = new ColorHighlighter(highlightOutOfStockPredicate, Color.WHITE, highlightColor, highlightColor, Color.WHITE);

		HighlightPredicate medInStockpredicate = new HighlightPredicate() {

			@Override
			public boolean isHighlighted(Component comp, ComponentAdapter adapter) {

				// get the medicine in the current row and column
				Medicine med = (Medicine) table.getModel().getValueAt(
						table.getRowSorter().convertRowIndexToModel(adapter.row),
						col);

				if (med != null) {

					// Any stock item record for the code gives bold text, even when the count is
					// zero.
					StockItem item = StockItem.getStockItem(med.getCode());

					if (item != null) {
						return true;
					}
				}

				return false;
			}

		};
		FontHighlighter fontHighlighter = new FontHighlighter(medInStockpredicate, UIManager.getFont("Table.font").deriveFont(Font.BOLD));
		highLighters[1] = fontHighlighter;

		HighlightPredicate medOutOfStockpredicate = new HighlightPredicate() {

			@Override
			public boolean isHighlighted(Component comp, ComponentAdapter adapter) {

				// get the medicine in the current row and column
				Medicine med = (Medicine) table.getModel().getValueAt(
						table.getRowSorter().convertRowIndexToModel(adapter.row),
						col);

				// no medicine counts as no stock item
				StockItem item = med == null ? null : StockItem.getStockItem(med.getCode());

				// Medicines with no stock item record, and empty cells, are greyed out.
				return item == null;
			}

		};
		ColorHighlighter deleteHighlighter = new ColorHighlighter(medOutOfStockpredicate, Color.WHITE, MesGraphicsUtils.makeTranslucent(Color.gray.darker(), 205), Color.WHITE.darker(), MesGraphicsUtils.makeTranslucent(Color.gray.darker(), 205));
		highLighters[2] = deleteHighlighter;

		return highLighters;

	}

	/**
	 * @param table
	 * @param column
	 * @return the highLighters
	 */
	@Override
	public Highlighter[] getHighLighters(ScriptingTable table, int column) {

		return null;

	}
}
