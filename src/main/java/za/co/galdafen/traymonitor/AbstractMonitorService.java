package za.co.galdafen.traymonitor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A service the tray monitor hosts: it is started and stopped by the host, offers menu actions,
 * and reports its status code and messages to the host's listeners as the property changes
 * "status" and "message".
 */
public abstract class AbstractMonitorService {

    public static final String PROPERTY_STATUS = "status";
    public static final String PROPERTY_MESSAGE = "message";

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * 0 until the first setStatus call.
     */
    private int status;

    public abstract void start();

    public abstract void stop();

    public abstract MonitorAction[] getActions();

    public int getStatus() {
        return status;
    }

    protected void setStatus(int status) {
        int oldStatus = this.status;
        this.status = status;
        // PropertyChangeSupport fires nothing when old and new are equal, so repeating a status
        // notifies no one.
        changeSupport.firePropertyChange(PROPERTY_STATUS, oldStatus, status);
    }

    protected void fireMessageLogged(Message message) {
        // A null old value makes every message fire, even the same one twice. Listeners run on the
        // calling thread.
        changeSupport.firePropertyChange(PROPERTY_MESSAGE, null, message);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }
}
