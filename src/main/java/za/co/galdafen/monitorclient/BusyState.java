/*
 * State for the busy status: it returns STATUS_BUSY and a fixed description, and reports both
 * availability flags false, so every action keyed to either flag disables itself.
 */
package za.co.galdafen.monitorclient;

import za.co.galdafen.utils.Copyright;

/**
 * DataCenter state for when the DataCenter is busy.
 * 
 */
@Copyright("2006 Acme Health Co.")
class BusyState implements DataCenterMonitorState {
    // Internal State
    private String statusDescript = "The DataCenter is Busy.";
    private int statusid = STATUS_BUSY;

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
