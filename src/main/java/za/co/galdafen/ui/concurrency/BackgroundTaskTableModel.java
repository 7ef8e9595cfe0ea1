/*
 * Single-column table model whose rows are the tasks of a BackgroundMonitorService, each cell
 * holding the Task object itself. setMonitorService attaches an anonymous service Listener that
 * appends a row on taskAdded and deletes it on taskRemoved, while a shared Handler on each task
 * turns its progress and property changes into row-update events. Replacing the service replays
 * taskRemoved for the old tasks and taskAdded for the new service's existing ones, so the rows
 * follow whichever service is attached.
 */
package za.co.galdafen.ui.concurrency;

import com.jgoodies.validation.Severity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.oaf.progress.BackgroundMonitorService;
import za.co.galdafen.utils.event.ProgressEvent;
import za.co.galdafen.utils.event.ProgressListener;

@SuppressWarnings("serial")
public class BackgroundTaskTableModel extends AbstractTableModel {
    private BackgroundMonitorService monitorService;

    private final class Handler implements ProgressListener, PropertyChangeListener {

        @Override
        public void progressUpdated(ProgressEvent event) {
            // Rows are looked up with indexOf on each event rather than stored, so the index stays
            // correct after earlier rows are deleted.
            int row = tasks.indexOf(event.getSource());
            fireTableRowsUpdated(row, row);
        }

        public void progressCompleted(ProgressEvent event) {
            int row = tasks.indexOf(event.getSource());
            fireTableRowsUpdated(row, row);
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            int row = tasks.indexOf(event.getSource());
            fireTableRowsUpdated(row, row);
        }

    }

    private List<BackgroundMonitorService.Task<?>> tasks = new ArrayList<BackgroundMonitorService.Task<?>>();

    private BackgroundMonitorService.Listener listener = new BackgroundMonitorService.Listener() {
        // One Handler serves all tasks, so taskRemoved can detach it using the same reference
        // taskAdded registered.
        Handler taskListener = new Handler();

        @Override
        public void taskRemoved(BackgroundMonitorService.Task<?> task) {
            int row = tasks.indexOf(task);
            // Listeners are detached even when the task is not in the list.
            task.removeProgressListener(taskListener);
            task.removePropertyChangeListener(taskListener);
            if (row >= 0) {
                tasks.remove(row);
                fireTableRowsDeleted(row, row);
            }
        }

        public void taskMessage(BackgroundMonitorService.Task<?> task, Severity severity, String text, Throwable ex) {
        }

        @Override
        public void taskAdded(BackgroundMonitorService.Task<?> task) {
            // The size taken before adding is the new task's row: with three rows the task lands
            // at index 3.
            int row = tasks.size();
            tasks.add(task);
            task.addProgressListener(taskListener);
            task.addPropertyChangeListener(taskListener);

            fireTableRowsInserted(row, row);
        }

    };

    public BackgroundTaskTableModel() {
    }

    @SuppressWarnings("unused")
    private BackgroundMonitorService getMonitorService() {
        return monitorService;
    }

    public void setMonitorService(BackgroundMonitorService monitorService) {
        BackgroundMonitorService oldMonitorService = this.monitorService;
        this.monitorService = monitorService;
        if (oldMonitorService != null) {
            oldMonitorService.removeMonitorListener(listener);
            // Iterates a copy, because taskRemoved removes from tasks and would otherwise break
            // the loop with a ConcurrentModificationException.
            for (BackgroundMonitorService.Task<?> task : new ArrayList<BackgroundMonitorService.Task<?>>(tasks)) {
                listener.taskRemoved(task);
            }
        }

        if (monitorService != null) {
            List<BackgroundMonitorService.Task<?>> tasks = monitorService.getTasks();
            monitorService.addMonitorListener(listener);

            for (BackgroundMonitorService.Task<?> task : tasks) {
                listener.taskAdded(task);
            }
        }
    }

    @Override
    public int getRowCount() {
        return tasks.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return tasks.get(rowIndex);
    }

    /**
     * Every cell reports editable, so a JTable will start its cell editor on any row.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }
}
