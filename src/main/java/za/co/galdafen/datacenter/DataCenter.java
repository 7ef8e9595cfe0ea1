package za.co.galdafen.datacenter;

import za.co.galdafen.datacenter.mbeans.DataCenterMXBean;
import za.co.galdafen.utils.Settings;
import za.co.pelvito.ipc.IMessage;

/**
 * The DataCenter service: its settings, status and the events it passes on to the monitor and
 * proxy components. Extends the JMX view, since the implementation registers itself as an MBean.
 */
public interface DataCenter extends DataCenterMXBean {

    /**
     * Settings loaded from datacenter.cfg.
     */
    Settings getSettings();

    /**
     * Asks for a temporary status; only honoured while ready with no other request pending.
     */
    void requestStatusChange(int status);

    /**
     * Restores the status held before requestStatusChange, if the requested one is still current.
     */
    void revertStatusChange();

    /**
     * message is the error text passed on to the monitor and proxy components.
     */
    void notifyError(String message);

    /**
     * message is the warning text, passed on in the same way as notifyError.
     */
    void notifyWarning(String message);

    void fireNewNotifications();

    /**
     * eventName names the update and message is its payload.
     */
    void fireDataUpdate(String eventName, IMessage message);

    /**
     * Stops the DataCenter component.
     */
    void shutdown() throws Exception;
}
