/*
 * Disconnect Clients action: it sends command byte 3 through the monitor and is enabled only while
 * the current state's isDatabaseCenterAvailable flag is true.
 */
package za.co.galdafen.monitorclient;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import za.co.galdafen.utils.Copyright;

/**
 * Disconnect the Clients Connections
 * 
 */
@Copyright("2006 Acme Health Co.")
public class DisconnectAction extends DataCenterMonitorAction {

    protected DisconnectAction(DataCenterMonitor monitor, String group) {
        super(monitor, group);
        
        putValue(NAME, "Disconnect Clients");
        putValue(MNEMONIC_KEY, KeyEvent.VK_D);
        // getIcon returns null if this file is missing, so the action then shows no icon.
        putValue(SMALL_ICON, getIcon("icons/network-offline.png"));
    }

    public void actionPerformed(ActionEvent e) {
        monitor.writeSocket(3);
    }

    protected void monitorStateChanged(
            DataCenterMonitorState oldState, DataCenterMonitorState newState)
    {
        setEnabled((newState != null) && newState.isDatabaseCenterAvailable());
    }
}
