/*
 * Base class for index rebuild jobs. Subclasses supply a description and an execute method that
 * runs against a caller's Statement, and they report progress through fireProgressUpdated. That
 * method notifies every ProgressListener registered with addProgressListener. getExtraInformation
 * defaults to an empty string.
 */
package za.co.galdafen.core.search;

import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.event.EventListenerList;

import za.co.galdafen.utils.event.ProgressEvent;
import za.co.galdafen.utils.event.ProgressListener;

public abstract class IndexBuilder {

    protected EventListenerList listenerList = new EventListenerList();

    protected IndexBuilder() {
    }

    public abstract String getDescription();

    public String getExtraInformation() {
        return "";
    }

    public abstract void execute(Statement stmt, boolean remote) throws SQLException;

    public void addProgressListener(ProgressListener listener) {
        listenerList.add(ProgressListener.class, listener);
    }

    public void removeProgressListener(ProgressListener listener) {
        listenerList.remove(ProgressListener.class, listener);
    }

    protected void fireProgressUpdated(Double value, String message) {
        Object[] listeners = listenerList.getListenerList();
        ProgressEvent e = null;
        // The listener list stores (class, listener) pairs, so it is walked in steps of two from
        // the end, and the last-added listener is notified first. One event is built lazily and
        // shared by all listeners.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (e == null) {
                e = new ProgressEvent(this, value, message);
            }
            if (listeners[i] == ProgressListener.class) {
                ((ProgressListener) listeners[i + 1]).progressUpdated(e);
            }
        }
    }
}
