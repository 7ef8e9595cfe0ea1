package za.co.galdafen.dispensing.ui;

import javax.swing.table.AbstractTableModel;

/**
 * Base of the medicine lookup tables: a table model whose rows are scripting view models, so the
 * scripting highlighters can read the row behind each view row.
 */
public abstract class AbstractMedicineLookupTableModel<T extends ScriptingViewModel> extends AbstractTableModel
		implements ScriptingTableModel<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes a model row index. The scripting predicates convert view rows before calling it.
	 */
	public abstract T getEntryAt(int row);
}
