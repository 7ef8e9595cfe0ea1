/*
 * Show Client Connections action that sends command byte 8 through its monitor, enabled only while
 * the current state's isDatabaseCenterAvailable flag is true.
 */
package za.co.galdafen.monitorclient;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import za.co.galdafen.utils.Copyright;

/**
 * List the Connections to the DataCenter
 * 
 */
@Copyright("2006 Acme Health Co.")
public class ListConnectionsAction extends DataCenterMonitorAction {
    protected ListConnectionsAction(DataCenterMonitor monitor, String group) {
        super(monitor, group);
        
        putValue(NAME, "Show Client Connections");
        putValue(MNEMONIC_KEY, KeyEvent.VK_S);
    }

    public void actionPerformed(ActionEvent e) {
        // writeSocket drops the byte when no socket is open and reports write failures to the
        // user.
        monitor.writeSocket(8);
    }

    protected void monitorStateChanged(
            DataCenterMonitorState oldState, DataCenterMonitorState newState)
    {
        setEnabled((newState != null) && newState.isDatabaseCenterAvailable());
    }
}
