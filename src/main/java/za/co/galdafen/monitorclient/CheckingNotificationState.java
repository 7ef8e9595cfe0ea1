/*
 * State for the checking-notifications status, returning STATUS_CHECKING_NOTIFICATIONS with a null
 * description; both availability flags are false, so every action keyed to either flag is disabled
 * while it is current.
 */
package za.co.galdafen.monitorclient;

import za.co.galdafen.utils.Copyright;

/**
 * DataCenter State when the DataCenter is checking for notifications.
 * 
 */
@Copyright("2006 Acme Health Co.")
public class CheckingNotificationState implements DataCenterMonitorState {
    // internal state
    private String statusDescript = null;
    private int statusid = STATUS_CHECKING_NOTIFICATIONS;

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
        return false;
    }
}
