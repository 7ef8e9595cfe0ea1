/*
 * Contract every DataCenter state meets; actions read its two availability flags to enable
 * themselves, and its constants come from DataCenterConstants.
 */
package za.co.galdafen.monitorclient;

import za.co.galdafen.datacenter.client.DataCenterConstants;
import za.co.galdafen.utils.Copyright;

@Copyright("2006 Acme Health Co.")
public interface DataCenterMonitorState extends DataCenterConstants {
    
    public int getStatus();
    
    public String getStatusDescription();
    
    public boolean isDatabaseAvailable();

    public boolean isDatabaseCenterAvailable();
}
