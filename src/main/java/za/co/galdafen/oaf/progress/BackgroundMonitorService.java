package za.co.galdafen.oaf.progress;

import com.jgoodies.validation.Severity;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

import za.co.galdafen.oaf.BackgroundTask;
import za.co.galdafen.utils.event.ProgressListener;

/**
 * A progress monitor for background tasks.
 */
public interface BackgroundMonitorService {

    /**
     * Progress values run from 0 to 100; the property name constants are the keys passed to
     * property change listeners.
     */
    interface Task<T> {

        public static final String PROPERTYNAME_INDETERMINATE = "indeterminate";
        public static final String PROPERTYNAME_PROGRESS_TEXT = "progressText";
        public static final String PROPERTYNAME_PROGRESS = "progress";

        /**
         * The text describing this task
         * 
         * @return the text describing this task
         */
        String getText();

        /**
         * Is the task running
         * 
         * @return if the task is running
         */
        boolean isRunning();

        /**
         * The real task that is being run
         * 
         * @return the real task
         */
        T getRealTask();

        /**
         * The progress for this task 0...100
         * 
         * @return the progress
         */
        Double getProgress();

        /**
         * Add a progress listener, progress is reported on a scale from {@code 0} to {@code 100}
         * 
         * @param listener
         */
        public void addProgressListener( ProgressListener listener );

        /**
         * Remove a progress listener
         * 
         * @param listener
         */
        public void removeProgressListener( ProgressListener listener );

        /**
         * The last non-null message reported by the task, or null if none has been reported.
         */
        public String getProgressText();

        /**
         * Cancel this task if it is running
         */
        public void cancel();

        /**
         * True while no measured progress is available, so callers should not read getProgress as
         * a fraction.
         */
        boolean isIndeterminate();

        /**
         * Remove a property change listener
         * 
         * @param string
         *            the property name
         * @param listener
         */
        public void removePropertyChangeListener( String string, PropertyChangeListener listener );

        /**
         * Add a property change listener
         * 
         * @param string
         *            the property name
         * @param listener
         */
        public void addPropertyChangeListener( String string, PropertyChangeListener listener );

        /**
         * Remove a property change listener
         * 
         * @param listener
         */
        public void removePropertyChangeListener( PropertyChangeListener listener );

        /**
         * Add a property change listener
         * 
         * @param listener
         */
        public void addPropertyChangeListener( PropertyChangeListener listener );

    }

    /**
     * Monitor background task. This is based on a {@link SwingWorker}
     * 
     * @param text
     *            the text describing this task. This may be shown to the user.
     * @param swingWorker
     *            the swing worker to monitor, that is actually executing the task.
     * @returns object describing the task added
     */
    Task<Future<?>> monitor( String text, SwingWorker<?, ?> swingWorker );

    /**
     * Monitor background task
     * 
     * @param text
     *            the text describing this task. This may be shown to the user.
     * @param task
     *            the task to monitor.
     * @returns object describing the task added
     */
    Task<Future<?>> monitor( String text, Future<?> task );

    /**
     * Monitor a task on an independent thread
     * 
     * @param task
     *            the task to monitor and run
     * @deprecated
     */
    @Deprecated
    void monitor( BackgroundTask task );

    /**
     * The tasks currently being monitored.
     */
    List<Task<?>> getTasks();

    void addMonitorListener( Listener listener );

    void removeMonitorListener( Listener listener );

    interface Listener {

        /**
         * Called when a task starts being monitored.
         */
        void taskAdded( Task<?> item );

        /**
         * Called when a task stops being monitored.
         */
        void taskRemoved( Task<?> item );

        /**
         * Report a message from a task
         * 
         * @param item
         *            the task that reported the message
         * @param severity
         *            the message severity
         * @param message
         *            the message text
         */
        void taskMessage( Task<?> item, Severity severity, String message, Throwable cause );
    }

    /**
     * The number of tasks currently being monitored.
     */
    int getTaskCount();
}
