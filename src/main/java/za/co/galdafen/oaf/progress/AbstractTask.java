/*
 * Supplies the progress state and listener handling shared by background task wrappers, each of
 * which holds the object that does the real work. Subclasses report through fireProgressUpdated
 * and fireProgressCompleted, which update the stored progress and text and then notify
 * ProgressListener objects. Changes to progress, text and indeterminate are also published as bean
 * property changes under the names declared on Task. getText, isRunning and cancel are left to
 * subclasses.
 */
package za.co.galdafen.oaf.progress;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.event.EventListenerList;

import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.event.ProgressEvent;
import za.co.galdafen.utils.event.ProgressListener;

abstract class AbstractTask<T> implements BackgroundMonitorService.Task<T> {

    protected final EventListenerList listenerList = new EventListenerList();
    protected final T realTask;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport( this );
    /**
     * Null until an update supplies a value. It uses the 0 to 100 scale and is set to 100 on
     * completion.
     */
    private Double progress = null;
    private String progressText = null;
    /**
     * Starts true and becomes false only when a subclass calls setIndeterminate(false).
     */
    private boolean indeterminate = true;

    public AbstractTask( T task ) {
        super();
        this.realTask = task;
    }

    /**
     * Fire the progress updated event.
     * 
     * @param text
     * @param progress
     */
    protected final void fireProgressUpdated( String text, Double progress ) {
        Double old = this.progress;
        // The stored progress is replaced even by null, but a property change fires only for a
        // non-null value that differs from the old one. For example, 40 followed by 40 fires once,
        // and 40 followed by null fires nothing and leaves the progress null.
        this.progress = progress;
        if( progress != null && Utils.equals( old, progress ) == false )
            changeSupport.firePropertyChange( PROPERTYNAME_PROGRESS, old, progress );
        String oldText = this.progressText;
        // A null text keeps the previous text, so a caller can update only the number.
        if( text != null )
            this.progressText = text;
        if( text != null && Utils.equals( oldText, text ) == false )
            changeSupport.firePropertyChange( PROPERTYNAME_PROGRESS_TEXT, oldText, text );
        Object[] listeners = listenerList.getListeners( ProgressListener.class );
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ProgressEvent evt = null;
        // The event is created only if at least one listener exists, and all listeners share it.
        // It carries the raw arguments, so its text may be null even though the stored text was
        // kept.
        for( int i = listeners.length - 1; i >= 0; i-- ) {
            if( evt == null )
                evt = new ProgressEvent( this, progress, text );
            ( (ProgressListener) listeners[i] ).progressUpdated( evt );
        }
    }

    /**
     * Fire the progress completed event.
     * 
     * @param text
     *            the message
     */
    protected final void fireProgressCompleted( String text ) {
        // completed means the progress is at 100
        this.progress = 100d;
        // Unlike fireProgressUpdated, no property change fires here, and a null text does
        // overwrite the stored text.
        this.progressText = text;
        Object[] listeners = listenerList.getListeners( ProgressListener.class );
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ProgressEvent evt = null;
        for( int i = listeners.length - 1; i >= 0; i-- ) {
            if( evt == null )
                evt = new ProgressEvent( this, 100d, text );
            ( (ProgressListener) listeners[i] ).progressCompleted( evt );
        }
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.oaf.progress.BackgroundMonitorService.Task#addProgressListener(za.co.galdafen.utils.event.ProgressListener)
     */
    public void addProgressListener( ProgressListener listener ) {
        // EventListenerList keeps duplicates, so adding the same listener twice delivers each
        // event to it twice.
        listenerList.add( ProgressListener.class, listener );
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.oaf.progress.BackgroundMonitorService.Task#removeProgressListener(za.co.galdafen.utils.event.ProgressListener)
     */
    public void removeProgressListener( ProgressListener listener ) {
        listenerList.remove( ProgressListener.class, listener );
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.oaf.progress.BackgroundMonitorService.Task#getRealTask()
     */
    public T getRealTask() {
        return realTask;
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.oaf.progress.BackgroundMonitorService.Task#isIndeterminate()
     */
    public boolean isIndeterminate() {
        return this.indeterminate;
    }

    /**
     * @param indeterminate
     */
    protected final void setIndeterminate( boolean indeterminate ) {
        boolean old = this.indeterminate;
        // Firing only on a real change keeps property listeners from seeing updates that change
        // nothing.
        if( old != indeterminate ) {
            this.indeterminate = indeterminate;
            changeSupport.firePropertyChange( PROPERTYNAME_INDETERMINATE, old, indeterminate );
        }
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.oaf.progress.BackgroundMonitorService.Task#getProgress()
     */
    public Double getProgress() {
        return progress;
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.oaf.progress.BackgroundMonitorService.Task#getProgressText()
     */
    public String getProgressText() {
        return progressText;

    }

    /* (non-Javadoc)
     * @see za.co.galdafen.oaf.progress.BackgroundMonitorService.Task#addPropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public void addPropertyChangeListener( PropertyChangeListener listener ) {
        changeSupport.addPropertyChangeListener( listener );
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.oaf.progress.BackgroundMonitorService.Task#removePropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public void removePropertyChangeListener( PropertyChangeListener listener ) {
        changeSupport.removePropertyChangeListener( listener );
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.oaf.progress.BackgroundMonitorService.Task#addPropertyChangeListener(java.lang.String,
     * java.beans.PropertyChangeListener)
     */
    public void addPropertyChangeListener( String propertyName, PropertyChangeListener listener ) {
        changeSupport.addPropertyChangeListener( propertyName, listener );
    }

    /* (non-Javadoc)
     * @see za.co.galdafen.oaf.progress.BackgroundMonitorService.Task#removePropertyChangeListener(java.lang.String,
     * java.beans.PropertyChangeListener)
     */
    public void removePropertyChangeListener( String propertyName,
                                              PropertyChangeListener listener ) {
        changeSupport.removePropertyChangeListener( propertyName, listener );
    }
}
