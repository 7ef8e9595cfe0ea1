/*
 * Plain informational notification whose parameter bytes hold the message text. Acting on it opens
 * a modal dialog only when there is text, and it may always be deleted.
 */
package za.co.galdafen.notifications;

import za.co.galdafen.ui.GaldaFen;

public class InfoNotification extends Notification{

	@Override
	public boolean action() {
		// Returns true even when there is nothing to show.
		if (parms != null && parms.length>0){
			InfoNotificationDialog dlg = new InfoNotificationDialog(this, GaldaFen.getMainFrame());
			dlg.setVisible(true);
		}
		
		return true;
	}

	@Override
	public boolean canDelete() {
		return true;
	}

	@Override
	protected void setParms(byte[] parms) {
		this.parms = parms;
	}

	
}
