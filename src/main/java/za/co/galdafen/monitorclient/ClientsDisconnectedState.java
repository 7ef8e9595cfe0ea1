/*
 * State for when the DataCenter reports its clients disconnected. Both availability flags are
 * true, so actions keyed to either flag stay enabled, and getStatusIcon supplies an icon for it.
 */
package za.co.galdafen.monitorclient;

import java.net.URL;

import javax.swing.ImageIcon;

import za.co.galdafen.utils.Copyright;

/**
 * DataCenter State when all Clients have been disconnected.
 * 
 */
@Copyright("2006 Acme Health Co.")
public class ClientsDisconnectedState implements DataCenterMonitorState {
    // The Internal State
    private ImageIcon icon;
    private String statusDescript = "Clients are disconnected.";
    private int statusid = STATUS_CLIENTS_DISCONNECTED;
    
    // The Interface Methods
    public ImageIcon getStatusIcon(int size) {
        // Loaded on the first call and reused afterwards; size 16, for example, selects
        // icons/disconnect16.png relative to this class's package.
        if(icon == null) {
            URL resource = getClass().getResource(String.format("icons/disconnect%d.png", size));
            icon = new ImageIcon(resource);
        }

        return icon;
    }

    public String getStatusDescription() {
        return statusDescript;
    }

    public int getStatus() {
        return statusid;
    }

    public boolean isDatabaseAvailable() {
        return true;
    }

    public boolean isDatabaseCenterAvailable() {
        return true;
    }
}
