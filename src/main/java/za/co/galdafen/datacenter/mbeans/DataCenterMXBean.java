package za.co.galdafen.datacenter.mbeans;

import java.io.IOException;

import za.co.galdafen.utils.Copyright;

/**
 * Defines an JMX (Java Management Interface) interface for the data centre.
 * It allows an external application to access information about the data
 * centre.
 * 
 */
@Copyright("2007 Example Health Systems")
public interface DataCenterMXBean {

    /**
     * Get the Current Data Centre Status.
     * 
     * @return the current datacenter status as defined in
     * {@link za_co_galdafen_mcr_DataCenter status}
     */
    public int getStatus();

    /**
     * Save the current system settings.
     */
    public void saveConfiguration() throws IOException;

    /**
     * Get the current status description.
     * 
     * @return the description of the current status.
     */
    public String getStatusDescription();

    /**
     * Get the list of databases currently configured for this Data Center due
     * to practices being hosted on this Data Center
     * 
     * @return Data Centre Description
     */
    public String[][] getDatabaseList() throws IOException;
}
