/*
 * Disconnected state: reports STATUS_STOPPED, a fixed description, and neither database nor
 * database center available, which disables the socket actions and is the status StartupAction
 * needs to enable.
 */
package za.co.galdafen.monitorclient;

import za.co.galdafen.utils.Copyright;

@Copyright("2006 Example Health Software")
public class StoppedState implements DataCenterMonitorState {

	private String statusDescript = "The DataCenter has disconnected.";
	private int statusid = STATUS_STOPPED;

	public StoppedState() {
	}

	public String getStatusDescription() {
		return statusDescript;
	}
	public int getStatus() {
		return statusid;
	}
	public boolean isDatabaseAvailable() {
		return false;
	}

	@Override
	public boolean isDatabaseCenterAvailable() {
		return false;
	}
}
