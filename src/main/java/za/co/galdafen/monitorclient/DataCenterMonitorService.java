/*
 * Adapts DataCenterMonitor to the tray framework's AbstractMonitorService. The constructor builds
 * the monitor and caches its actions; start maps each monitor state event to a tray status number
 * and then starts the monitor, and stop shuts it down. Messages and exceptions from the monitor
 * come back through showMessage and showException and are published as Message events with
 * fireMessageLogged.
 */
package za.co.galdafen.monitorclient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import za.co.galdafen.traymonitor.AbstractMonitorService;
import za.co.galdafen.traymonitor.Message;
import za.co.galdafen.traymonitor.MonitorAction;
import za.co.galdafen.utils.Copyright;

@Copyright("2008 Acme Health Co. All rights reserved")
public class DataCenterMonitorService extends AbstractMonitorService {
    private DataCenterMonitor monitor;
    private MonitorAction[] monitorActions;

    // =========================================================================
    public DataCenterMonitorService() {
        monitor = new DataCenterMonitor(this);
        // Cached so getActions returns the same instances that are registered as listeners on the
        // monitor.
        monitorActions = monitor.getActions();
    }

    // =========================================================================
    public void start() {
        // Status 0 is also the fallback for unmapped states, so the tray holds that value until
        // the first event.
        setStatus(0);

        // listen for our datacenter updating
        monitor.addPropertyChangeListener(DataCenterMonitor.PROPERTY_STATE,
            new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
    
                    DataCenterMonitorState state = (DataCenterMonitorState) evt.getNewValue();
                    // For example, an event whose new state has status 246 sets tray status 21; a
                    // status not listed here sets 0.
                    switch(state.getStatus()) {
                        case 240: // starting
                            setStatus(11);
                            break;

                        case 241: // stopping
                            setStatus(5);
                            break;

                        case 254: // stopped
                            setStatus(10);
                            break;

                        case 243: // clients disconnected
                            setStatus(22);
                            break;

                        case 246: // busy
                            setStatus(21);
                            break;

                        case 244: // updating
                            setStatus(20);
                            break;

                        case 245: // checking notifications
                            setStatus(23);
                            break;

                        case 255: // running
                            setStatus(99);
                            break;

                        default:
                            setStatus(0);
                            break;
                    }
                }
            }
        );

        // start the monitor
        monitor.startup();
    }
    
    // =========================================================================
    public void stop() {
        monitor.shutdown();
    }

    // =========================================================================
    public void showMessage(String message, String details, Message.Severity severity) {
        Message msg = new Message(message, severity, details);
        fireMessageLogged(msg); 
    }

    // =========================================================================
    public void showException(String message, Exception ex) {
        // Exceptions log with ERROR severity and no details text.
        Message msg = new Message(message, Message.Severity.ERROR, null, ex);
        fireMessageLogged(msg); 
    }

    // =========================================================================
    public MonitorAction[] getActions() {
        return monitorActions;
    }
}
