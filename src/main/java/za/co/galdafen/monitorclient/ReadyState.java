package za.co.galdafen.monitorclient;

import java.net.URL;

import javax.swing.ImageIcon;

import za.co.galdafen.utils.Copyright;

/**
 * DataCenter State when the DataCenter is ready to accept client connections
 * and perform updates to the database. 
 * 
 */
@Copyright("2006 Acme Health Co.")
public class ReadyState implements DataCenterMonitorState {
    // internal state
    private ImageIcon icon;
    private String statusDescript = "DataCenter Running";
    /**
     * 255 is the running command and status id. The service maps it to status 99.
     */
    private int statusid = STATUS_READY;

    // Interface Methods
    public ImageIcon getStatusIcon(int size) {
        // The first size requested is cached. Later sizes return the same icon.
        if(icon == null) {
            URL resource = getClass().getResource(String.format("icons/running%d.png", size));
            // A missing resource gives a null URL, which the ImageIcon(URL) constructor will not
            // accept.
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
