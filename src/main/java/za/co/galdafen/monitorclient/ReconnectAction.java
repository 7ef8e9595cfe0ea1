/*
 * Allow Clients to Connect action: it sends command byte 4 through the monitor and is enabled only
 * while the current state's isDatabaseAvailable flag is true; the monitor places it in the CONNECT
 * group.
 */
package za.co.galdafen.monitorclient;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import za.co.galdafen.utils.Copyright;

/**
 * Reconnect the Clients Connections
 * 
 */
@Copyright("2006 Acme Health Co.")
public class ReconnectAction extends DataCenterMonitorAction {
    protected ReconnectAction(DataCenterMonitor monitor, String group) {
        super(monitor, group);
        // Null when the icon file is missing, leaving the action without an icon.
        putValue(SMALL_ICON, getIcon("icons/network-idle.png"));
        putValue(NAME, "Allow Clients to Connect");
        putValue(MNEMONIC_KEY, KeyEvent.VK_C);
    }

    public void actionPerformed(ActionEvent e) {
        monitor.writeSocket(4);
    }

    protected void monitorStateChanged(
            DataCenterMonitorState oldState, DataCenterMonitorState newState)
    {
        setEnabled((newState != null) && newState.isDatabaseAvailable());
    }
}
