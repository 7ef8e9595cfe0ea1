/*
 * Table model contract that returns the typed scripting entry at a row.
 */
package za.co.galdafen.dispensing.ui;

public interface ScriptingTableModel<T extends ScriptingViewModel>
{
	T getEntryAt(int row);
}
