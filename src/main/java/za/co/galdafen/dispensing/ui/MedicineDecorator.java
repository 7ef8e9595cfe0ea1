/*
 * Supplies the SwingX highlighters for a given row, with one variant for a plain JTable and one
 * for a ScriptingTable.
 */
package za.co.galdafen.dispensing.ui;

import javax.swing.JTable;

import org.jdesktop.swingx.decorator.Highlighter;

public interface MedicineDecorator {
	public Highlighter[] getHighLighters(JTable table, int rowIndex);

	public Highlighter[] getHighLighters(ScriptingTable scriptingTable, int rowIndex);
}
