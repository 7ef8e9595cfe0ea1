/*
 * Close Client action that sends command byte 9 to the DataCenter through its monitor, enabled
 * only while the current state's isDatabaseCenterAvailable flag is true.
 */
package za.co.galdafen.monitorclient;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import za.co.galdafen.utils.Copyright;

/**
 * Close Client Connection
 * 
 * Close the connection to the DataCenter.
 * 
 */
@Copyright("2006 Acme Health Co.")
public class CloseConnectionAction extends DataCenterMonitorAction {
    protected CloseConnectionAction(DataCenterMonitor monitor, String group) {
        super(monitor, group);
        
        putValue(NAME, "Close Client");
        putValue(MNEMONIC_KEY, KeyEvent.VK_D);
    }

    public void actionPerformed(ActionEvent e) {
        // Dropped without notice when the monitor has no open socket.
        monitor.writeSocket(9);
    }

    protected void monitorStateChanged(
            DataCenterMonitorState oldState, DataCenterMonitorState newState)
    {
        setEnabled((newState != null) && newState.isDatabaseCenterAvailable());
    }
}
