/*
 * Action "Shutdown DataCenter" (mnemonic S, stop icon); firing it passes code 1 to the monitor's
 * writeSocket.
 */
package za.co.galdafen.monitorclient;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import za.co.galdafen.utils.Copyright;

@Copyright("2006 Example Health Software")
public class ShutdownAction	extends DataCenterMonitorAction
{
	protected ShutdownAction(DataCenterMonitor monitor, String name) {
		super(monitor, name);
		putValue(NAME, "Shutdown DataCenter");
		putValue(MNEMONIC_KEY, KeyEvent.VK_S);
		
		Object icon = getIcon("icons/media-playback-stop.png");
		this.putValue(SMALL_ICON, icon);
	}

	public void actionPerformed(ActionEvent e) {
		monitor.writeSocket(1);
	}

	@Override
	protected void monitorStateChanged(DataCenterMonitorState oldState,
			DataCenterMonitorState newState) {
		// Same rule as the restart action: enabled only for a non-null state whose database is
		// available, so it greys out under StoppedState and UpdatingState.
		setEnabled(newState != null && newState.isDatabaseAvailable());
	}
}
