/*
 * Menu action "Restart DataCenter" (mnemonic R); firing it passes code 0 to the monitor's
 * writeSocket.
 */
package za.co.galdafen.monitorclient;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import za.co.galdafen.utils.Copyright;

@Copyright("2006 Example Health Software")
public class RestartAction extends DataCenterMonitorAction {

	protected RestartAction(DataCenterMonitor monitor, String name) {
		super(monitor, name);
		putValue(NAME, "Restart DataCenter");
		putValue(MNEMONIC_KEY, KeyEvent.VK_R);
	}

	public void actionPerformed(ActionEvent e) {
		monitor.writeSocket(0);
	}

	@Override
	protected void monitorStateChanged(DataCenterMonitorState oldState,
			DataCenterMonitorState newState) {
		// A null state, or any state whose database is unavailable, disables the action.
		setEnabled(newState != null && newState.isDatabaseAvailable());
	}
}
