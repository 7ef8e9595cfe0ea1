/*
 * Execute Script action with mnemonic S whose enabled flag follows the current state's
 * isDatabaseAvailable flag.
 */
package za.co.galdafen.monitorclient;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import za.co.galdafen.utils.Copyright;

/**
 * Execute a Script
 * 
 */
@Copyright("2006 Acme Health Co.")
public class ExecuteScriptAction extends DataCenterMonitorAction {
    protected ExecuteScriptAction(DataCenterMonitor monitor, String group) {
        super(monitor, group);
        
        putValue(NAME, "Execute Script");
        putValue(MNEMONIC_KEY, KeyEvent.VK_S);
    }

    public void actionPerformed(ActionEvent e) {
        // does nothing
    }

    protected void monitorStateChanged(
            DataCenterMonitorState oldState, DataCenterMonitorState newState)
    {
        // The null check comes first, so a null new state disables the action instead of throwing.
        setEnabled((newState != null) && newState.isDatabaseAvailable());
    }
}
