/*
 * Action that asks the DataCenter to check for new notifications by sending command byte 7,
 * enabled only while the current state's isDatabaseAvailable flag is true; the monitor places it
 * in the LIST group.
 */
package za.co.galdafen.monitorclient;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import za.co.galdafen.utils.Copyright;

/**
 * Ask the DataCenter to check for new Notifications
 * 
 */
@Copyright("2006 Acme Health Co.")
public class GetNotificationsAction extends DataCenterMonitorAction {
    protected GetNotificationsAction(DataCenterMonitor monitor, String group) {
        super(monitor, group);
        
        putValue(NAME, "Check for new Notifications");
        putValue(MNEMONIC_KEY, KeyEvent.VK_N);
        putValue(SMALL_ICON, getIcon("icons/internet-mail.png"));
    }

    public void actionPerformed(ActionEvent e) {
        // Not sent when the monitor has no open socket.
        monitor.writeSocket(7);
    }

    protected void monitorStateChanged(
            DataCenterMonitorState oldState, DataCenterMonitorState newState)
    {
        setEnabled((newState != null) && newState.isDatabaseAvailable());
    }
}
