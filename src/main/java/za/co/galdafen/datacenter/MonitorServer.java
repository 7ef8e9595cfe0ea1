package za.co.galdafen.datacenter;

import za.co.galdafen.datacenter.mbeans.MonitorServerMXBean;

/**
 * The monitor socket server, as seen by the MonitorCommand services it runs.
 */
public interface MonitorServer extends MonitorServerMXBean {

    /**
     * @return the bound DataCenter, or null while none is bound.
     */
    DataCenter getDataCenter();
}
