/*
 * Applying-updates state: reports STATUS_APPLYING_UPDATES with a fixed description, database
 * unavailable but database center available, plus a status icon loaded on first use.
 */
package za.co.galdafen.monitorclient;

import java.net.URL;

import javax.swing.ImageIcon;

import za.co.galdafen.utils.Copyright;

@Copyright("2006 Example Health Software")
public class UpdatingState implements DataCenterMonitorState {

	private ImageIcon updatingIcon;
	private String statusDescript = "The Local Database Server is applying updates";
	private int statusid = STATUS_APPLYING_UPDATES;
	
	public UpdatingState() {
	}

	public ImageIcon getStatusIcon(int size) {
		// The icon is loaded once and cached, so the size given on the first call fixes the icon
		// returned for every later size.
		if (updatingIcon == null) {
			Class<? extends UpdatingState> c = getClass();
			URL url = c.getResource(String.format("icons/updating%d.png",
					size));
			updatingIcon = new ImageIcon(url);
		}
		return updatingIcon;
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

	public boolean isDatabaseCenterAvailable() {
		return true;
	}
}
