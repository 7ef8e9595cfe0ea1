/*
 * Base for the monitor's menu actions: the constructor stores a group name under the GROUP key and
 * registers the action with its DataCenterMonitor, so every state change reaches
 * monitorStateChanged, where subclasses set their enabled flag. Subclasses send commands through
 * the shared monitor reference.
 */
package za.co.galdafen.monitorclient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import za.co.galdafen.traymonitor.MonitorAction;
import za.co.galdafen.utils.Copyright;

@Copyright("2006 Acme Health Co.")
abstract class DataCenterMonitorAction extends AbstractAction implements PropertyChangeListener, MonitorAction {
    public static final String GROUP = "GROUP";
    protected DataCenterMonitor monitor;

    // =========================================================================
    protected DataCenterMonitorAction(DataCenterMonitor monitor, String group) {
        this.monitor = monitor;
        putValue(GROUP, group);
        // Until the first state event arrives, the action keeps AbstractAction's default enabled
        // setting.
        monitor.addPropertyChangeListener(this);
    }

    // =========================================================================
    public void propertyChange(PropertyChangeEvent evt) {
        // Registered for all properties, so events are filtered by name before the casts.
        if(evt.getPropertyName().equals(DataCenterMonitor.PROPERTY_STATE)) {
            monitorStateChanged(
                    (DataCenterMonitorState) evt.getOldValue(),
                    (DataCenterMonitorState) evt.getNewValue());
        }
    }

    protected abstract void monitorStateChanged(
            DataCenterMonitorState oldState, DataCenterMonitorState newState);
    
    // =========================================================================
    protected final Icon getIcon(String iconFileName) {
        // Paths resolve against this class's package; a missing file yields null, leaving the
        // action without an icon instead of failing.
        URL imagePath = DataCenterMonitorAction.class.getResource(iconFileName);
        if(imagePath != null) {
            return new ImageIcon(imagePath);
        }

        return null;
    }
    
    // =========================================================================
    /**
     * Returns the group identifer for the action. The group identifier should
     * be whatever the program recognizes as related actions. This allows
     * hosting applications to create groups within interfaces.
     */
    public String getGroupId() {
        return (String) getValue(GROUP);
    }
}
