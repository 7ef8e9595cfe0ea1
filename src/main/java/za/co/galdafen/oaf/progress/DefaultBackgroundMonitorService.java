/*
 * Tracks running background work as Task objects that listeners can watch, wrapping plain futures,
 * SwingWorkers and BackgroundTasks in adapters that share one task list. Each monitor call wraps
 * its input, adds the task (which notifies listeners of the addition) and then hands a watcher to
 * a cached thread pool. That watcher waits for the work to end, reports cancellation, interruption
 * or failure as a warning message, and removes the task, which in turn notifies listeners of the
 * removal. The task list and the listener list are synchronized lists shared between the calling
 * threads and the pool threads.
 */
package za.co.galdafen.oaf.progress;

import com.jgoodies.validation.Severity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.BackgroundTask;
import za.co.galdafen.utils.event.ProgressEvent;
import za.co.galdafen.utils.event.ProgressListener;

public class DefaultBackgroundMonitorService implements BackgroundMonitorService {

    /**
     * Blocks a pool thread on the future until it ends, so each monitored future holds one pool
     * thread for its whole lifetime.
     */
    private final class FutureMonitor implements Runnable {

        private final Task<Future<?>> task;
        private final Future<?> future;

        private FutureMonitor(Task<Future<?>> task, Future<?> future) {
            this.task = task;
            this.future = future;
        }

        public void run() {
            // Whether the future finishes normally or with one of the caught failures, the task is
            // removed afterwards; only an execution failure passes its exception on to the
            // listeners.
            try {
                future.get();
            } catch (CancellationException e) {
                fireTaskMessage(task, Severity.WARNING, String.format("The background task '%s' was cancelled", task.getText()), null);
            } catch (InterruptedException e) {
                fireTaskMessage(task, Severity.WARNING, String.format("The background task '%s was interrupted", task.getText()), null);
            } catch (ExecutionException e) {
                fireTaskMessage(task, Severity.WARNING, String.format("The background task '%s encountered an unexpected error", task.getText()), e);
            }
            removeTask(task);
        }

    }

    /**
     * Adapts a BackgroundTask by relaying its progress events through this task's own progress
     * listeners.
     */
    protected static class BackgroundTaskBackedTask extends AbstractTask<BackgroundTask> {

        private boolean completed = false;

        public BackgroundTaskBackedTask(final BackgroundTask realTask) {
            super(realTask);
            realTask.addProgressListener(new ProgressListener() {
                public void progressUpdated(ProgressEvent event) {
                    fireProgressUpdated(event.getProgressText(), event.getProgress());
                }
                public void progressCompleted(ProgressEvent event) {
                    fireProgressCompleted(event.getProgressText());
                    // Set only by the completion event, so isRunning stays true until the wrapped
                    // task reports that it has finished.
                    completed = true;
                }
            });
        }

        public String getText() {
            return realTask.getDescription();
        }

        public boolean isRunning() {
            return !completed;
        }
        
        public boolean isIndeterminate() {
            return realTask.isIndeterminate();
        }

        public void cancel() {
            realTask.interupt();
        }

    }

    /**
     * Turns SwingWorker property changes into progress events: the bound "progress" property
     * becomes a numeric update with no text, and "progressText" becomes a text update with no
     * number.
     */
    protected static class SwingWorkerTask extends AbstractTask<Future<?>> {

        private String description;

        SwingWorkerTask(final String description, SwingWorker<?,?> realTask) {
            super(realTask);
            this.description = description;
            realTask.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("progress".equals(evt.getPropertyName())) {
                        fireProgressUpdated(null, ((Number)evt.getNewValue()).doubleValue());
                        // The first progress value that arrives switches the task out of
                        // indeterminate mode.
                        if (evt.getNewValue() != null) {
                            setIndeterminate(false);
                        }
                    } else if ("progressText".equals(evt.getPropertyName())) {
                        fireProgressUpdated((String)evt.getNewValue(), null);
                    }
                }
            });
        }

        public String getText() {
            return description;
        }

        public boolean isRunning() {
            return !realTask.isCancelled() && !realTask.isDone();
        }

        public void cancel() {
            realTask.cancel(true);
        }

    }

    protected static class FutureBackedTask extends AbstractTask<Future<?>> {

        private String description;
        /**
         * Holds the same future passed to the superclass, typed as a Future so the state checks
         * and cancel can reach it.
         */
        private Future<?> realTask;

        public FutureBackedTask(String description, Future<?> future) {
            super(future);
            this.description = description;
            this.realTask = future;
        }

        public String getText() {
            return description;
        }

        public boolean isRunning() {
            return !realTask.isCancelled() && !realTask.isDone();
        }

        public void cancel() {
            realTask.cancel(true);
        }

    }

    /**
     * A cached pool starts threads as needed, so each blocking FutureMonitor gets a thread instead
     * of waiting in a queue behind the others.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private List<Listener> listenerList = Collections.synchronizedList(new ArrayList<Listener>());
    private List<Task<?>> tasks = Collections.synchronizedList(new ArrayList<Task<?>>());

    /**
     * The task leaves the list at once, while the listener notification is handed to
     * Application.safeInvokeLater, so a listener may find the task already missing from getTasks.
     */
    public void removeTask(final Task<?> task) {
        tasks.remove(task);
        Application.safeInvokeLater(new Runnable() {
            public void run() {
                fireTaskRemoved(task);
            }
        });
    }

    public Task<Future<?>> monitor(String description, Future<?> future) {
        // A SwingWorker future gets its own SwingWorkerTask here instead of the
        // FutureBackedTask below.
        if (future instanceof SwingWorker) {
            return monitor(description, (SwingWorker<?, ?>) future);
        }
        FutureBackedTask task = new FutureBackedTask(description, future);
        addTask(task);
        executorService.execute(new FutureMonitor(task, future));
        return task;
    }

    public Task<Future<?>> monitor(String description, SwingWorker<?,?> worker) {
        SwingWorkerTask task = new SwingWorkerTask(description, worker);
        addTask(task);
        executorService.execute(new FutureMonitor(task, worker));
        return task;
    }

    /**
     * Mirrors removeTask: the list is updated first and the added notification follows through
     * Application.safeInvokeLater.
     */
    protected void addTask(final Task<?> task) {
        tasks.add(task);
        Application.safeInvokeLater(new Runnable() {
            public void run() {
                fireTaskAdded(task);
            }
        });
    }

    /**
     * No FutureMonitor is used here; the pool thread only registers a listener, and the task is
     * removed when the BackgroundTask reports completion.
     */
    public void monitor(final BackgroundTask worker) {
        final BackgroundTaskBackedTask task = new BackgroundTaskBackedTask(worker);
        addTask(task);
        executorService.execute(new Runnable() {
            public void run() {
                worker.addProgressListener(new ProgressListener() {
                    public void progressUpdated(ProgressEvent event) {
                    }
                    public void progressCompleted(ProgressEvent event) {
                        removeTask(task);
                    }
                });
            };
        });
    }

    /**
     * Returns a copy, so callers can iterate without locking the synchronized list while other
     * threads add or remove tasks.
     */
    public List<Task<?>> getTasks() {
        return new ArrayList<Task<?>>(tasks);
    }

    public void addMonitorListener(Listener listener) {
        listenerList.add(listener);
    }

    public void removeMonitorListener(Listener listener) {
        listenerList.remove(listener);
    }

    protected final void fireTaskMessage(final Task<?> task, final Severity severity, final String message, final Throwable e) {
    	// Each fire method iterates over an array snapshot, so a listener can add or remove
    	// listeners during dispatch; listeners are called from the most recently registered to the
    	// first.
    	Listener[] listeners = listenerList.toArray(new Listener[listenerList.size()]);
        for (int i = listeners.length - 1; i >= 0; --i) {
        	final Listener l = listeners[i];
            l.taskMessage(task, severity, message, e);
        }
    }

    protected final void fireTaskAdded(final Task<?> task) {
    	Listener[] listeners = listenerList.toArray(new Listener[listenerList.size()]);
        for (int i = listeners.length - 1; i >= 0; --i) {
        	final Listener l = listeners[i];
            l.taskAdded(task);
        }
    }

    protected final void fireTaskRemoved(final Task<?> task) {
    	Listener[] listeners = listenerList.toArray(new Listener[listenerList.size()]);
        for (int i = listeners.length - 1; i >= 0; --i) {
        	final Listener l = listeners[i];
            l.taskRemoved(task);
        }
    }

	public int getTaskCount() {
		return tasks.size();
	}
}
