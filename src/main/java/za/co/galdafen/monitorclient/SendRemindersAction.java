/*
 * Action "Send Unsent Reminders" (mnemonic N, mail icon); firing it passes code 12 to the
 * monitor's writeSocket.
 */
package za.co.galdafen.monitorclient;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import za.co.galdafen.utils.Copyright;

@Copyright("2006 Example Health Software")
public class SendRemindersAction extends DataCenterMonitorAction {
	protected SendRemindersAction(DataCenterMonitor monitor, String name) {
		super(monitor, name);
		putValue(NAME, "Send Unsent Reminders");
		putValue(MNEMONIC_KEY, KeyEvent.VK_N);

		// getIcon is inherited; the result is stored under SMALL_ICON, which Swing shows on menus
		// and buttons.
		Object icon = getIcon("icons/mail-forward.png");
		this.putValue(SMALL_ICON, icon);
	}

	public void actionPerformed(ActionEvent e) {
		monitor.writeSocket(12);
	}

	@Override
	protected void monitorStateChanged(DataCenterMonitorState oldState,
			DataCenterMonitorState newState) {
		// Disabled on a null state or when the database is unavailable.
		setEnabled(newState != null && newState.isDatabaseAvailable());
	}
}
