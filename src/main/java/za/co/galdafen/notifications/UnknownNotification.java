package za.co.galdafen.notifications;

import za.co.galdafen.ui.GaldaFen;

/**
 * Stands in for a stored notification whose class is not available here (for instance one that a
 * plug-in which is not installed handles). Its parms and class name are kept, so rewriting it
 * changes nothing; acting on it only tells the user it cannot be handled.
 */
public class UnknownNotification extends Notification {

	@Override
	public boolean action() {
		GaldaFen.showWarning("<html>This notification (<b>" + getDescription()
		    + "</b>) cannot be handled here.<br>The module it belongs to (" + getNotificationClassName()
		    + ") is not installed.</html>");
		// Returns false, since nothing was done beyond showing the warning.
		return false;
	}

	@Override
	public boolean canDelete() {
		return true;
	}

	@Override
	protected void setParms(byte[] parms) {
		// The bytes are kept without being decoded, because the class that understands them is not
		// available.
		this.parms = parms;
	}
}
