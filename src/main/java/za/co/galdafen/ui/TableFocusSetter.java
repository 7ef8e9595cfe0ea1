package za.co.galdafen.ui;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Sets the cell focus at the specified row and column.
 */
public final class TableFocusSetter implements Runnable {

	/**
	 * Sets the focus in the table at the specified row and column. The method
	 * itself requests the method be run later in the event dispatch thread.
	 * 
	 * @param table
	 *            The component to update.
	 * @param row
	 *            The row to focus on.
	 * @param col
	 *            The column to focus on.
	 */
	public static void setTableFocus(JTable table, int row, int col) {
		// Deferred so the focus change comes after the events now being handled, which could
		// otherwise take focus away again.
		EventQueue.invokeLater(new TableFocusSetter(table, row, col));
	}

	/** The JTable of interest */
	protected JTable table;

	private int row;

	private int col;

	/**
	 * Creates a runnable that selects the specified cell of the table, puts it
	 * into edit mode and focuses its editor.
	 */
	public TableFocusSetter(JTable table, int row, int col) {
		this.row = row;
		this.table = table;
		this.col = col;
	}

	public void run() {
		// Row and column are both selected so that exactly the target cell is marked.
		table.getSelectionModel().setSelectionInterval(row, row);
		table.getColumnModel().getSelectionModel().setSelectionInterval(col, col);
		table.requestFocus();
		table.editCellAt(row, col);
		TableCellEditor tce = table.getCellEditor();
		if (tce != null) {
			// The editor component is fetched again so focus lands inside the editor, not just on
			// the table.
			Component c = tce.getTableCellEditorComponent(table, tce.getCellEditorValue(), true, row, col);
			if (c != null && c.isFocusable())
				c.requestFocus();
		}
	}
}
