/*
 * Table cell editor that shows a background task in one shared BackgroundTaskMonitor panel,
 * rebinding that panel to each edited cell's task and reporting the bound task back as the edited
 * value.
 */
package za.co.galdafen.ui.concurrency;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.oaf.progress.BackgroundMonitorService;

@SuppressWarnings("serial")
public final class BackgroundTaskCellEditor extends AbstractCellEditor implements TableCellEditor {
    private BackgroundTaskMonitor editor = new BackgroundTaskMonitor();

    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // The cell value must be a Task or null, otherwise the cast throws ClassCastException.
        editor.setTask((BackgroundMonitorService.Task<?>) value);
        return editor;
    }

    public Object getCellEditorValue() {
        return editor.getTask();
    }
}
