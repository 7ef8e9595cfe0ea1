/*
 * Supplies default answers for a background task: it is not indeterminate, runs at normal thread
 * priority, cannot be interrupted, and its interrupt does nothing. Progress listeners are kept in
 * a Swing EventListenerList. Subclasses call fireProgressUpdated as work advances, which tells
 * each registered listener in turn. Subclasses set the protected failed flag, and failed() returns
 * it.
 */
package za.co.galdafen.oaf;

import javax.swing.event.EventListenerList;

import za.co.galdafen.utils.event.ProgressEvent;
import za.co.galdafen.utils.event.ProgressListener;

public abstract class AbstractBackgroundTask implements BackgroundTask
{
    /**
     * Holds pairs of a class key and a listener; add, remove and the loop in fireProgressUpdated
     * all use ProgressListener.class as the key.
     */
    protected EventListenerList listenerList = new EventListenerList();
    /**
     * Starts false, and no method here writes it, so it changes only when a subclass sets it.
     */
    protected boolean           failed       = false;

    @Override
    public boolean isIndeterminate()
    {
        return false;
    }

    @Override
    public int getPriority()
    {
        return Thread.NORM_PRIORITY;
    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.BackgroundTask#interupt()
     */
    @Override
    public void interupt()
    {
    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.BackgroundTask#addProgressListener(za.co.galdafen.utils.event.ProgressListener)
     */
    @Override
    public void addProgressListener(ProgressListener l)
    {
        this.listenerList.add(ProgressListener.class, l);
    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.BackgroundTask#removeProgressListener(za.co.galdafen.utils.event.ProgressListener)
     */
    @Override
    public void removeProgressListener(ProgressListener l)
    {
        this.listenerList.remove(ProgressListener.class, l);
    }

    /**
     * event When some sort of progress is made
     * 
     * @param amount
     *            The progress made
     * @param description
     *            Textual description of the current activity
     */
    public void fireProgressUpdated(double amount, String description)
    {
        Object[] listeners = this.listenerList.getListenerList();
        ProgressEvent e = null;

        // The array alternates key and listener, so the walk steps by two from the last pair to
        // the first and the most recently added listener hears first. The event is built lazily
        // and only once, so nothing is allocated when no listener is registered, and every
        // listener gets the same event object.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (e == null)
            {
                e = new ProgressEvent(this, amount, description);
            }

            if (listeners[i] == ProgressListener.class)
            {
                ((ProgressListener) listeners[i + 1]).progressUpdated(e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.BackgroundTask#isInteruptable()
     */
    @Override
    public boolean isInteruptable()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.BackgroundTask#failed()
     */
    @Override
    public boolean failed()
    {
        return failed;
    }
}
