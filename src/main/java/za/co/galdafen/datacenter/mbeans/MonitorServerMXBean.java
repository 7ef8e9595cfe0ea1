package za.co.galdafen.datacenter.mbeans;

import java.io.IOException;

import javax.management.openmbean.TabularData;

import za.co.galdafen.utils.Copyright;

/**
 * Defines an JMX (Java Management Interface) interface for the monitor server.
 * It allows an external application to access information about the server.
 * 
 */
@Copyright("2007 Example Health Systems")
public interface MonitorServerMXBean {

    /**
     * Get the number of Worker Threads that have been created to service
     * client connections.
     * 
     * @return the number of worker threads created.
     * @see {@link MonitorServer#getWorkerCount()}.
     */
    public int getWorkerCount();

    /**
     * Get the current state of the ability to accept new client connections.
     * 
     * @return the current connection status.
     */
    public boolean isClientConnectionsAllowed();

    /**
     * Set whether Clients are able to connect to this server.
     * 
     * @param clientsAllowed whether to allow new clients to connect.
     */
    public void setClientConnectionsAllowed(boolean clientsAllowed);

    /**
     * Disconnect all currently connected clients.
     * 
     * @param sendWarning whether to notify the client of an impending
     * disconnection.
     * @see {@link MonitorServer#disconnectClients(boolean)}
     */
    public void disconnectClients(boolean sendWarning);

    /**
     * Disconnect all currently connected clients and then reconnect them.
     * 
     * @see {@link MonitorServer#disconnectClients(boolean)}
     */
    public void reconnectClients() throws IOException;

    /**
     * Notify the Data Centre's status.
     */
    public void notifyStatus();

    /**
     * Notify an informational message to the monitor server's monitor client.
     * 
     * @param infoMessage the message to display.
     */
    public void notifyInfo(String infoMessage);

    /**
     * Notify an error to the monitor server's monitor client.
     * 
     * @param errorMessage the message to display.
     */
    public void notifyError(String errorMessage);

    /**
     * Notify a warning message to the monitor server's monitor client.
     * 
     * @param warningMessage the message to display.
     */
    public void notifyWarning(String warningMessage);

    /**
     * Gets the port on which the monitor server is listening.
     * 
     * @return the current monitor server port.
     * @see {@link MonitorServer#getMonitorPort()}.
     */
    public int getMonitorPort();

    /**
     * Set the port on which the monitor server will listen. Changing this
     * port will not affect clients that are already connected, only new
     * connections will be made on this port.
     * 
     * @param monitorPort the port on which the monitor server will listen.
     * @see {@link MonitorServer#setMonitorPort(int)}.
     */
    public void setMonitorPort(int monitorPort);

    /**
     * Get a table of the clients that are currently connected. This only applies to
     * direct clients, not to web clients and other components that are not connected
     * directly to the Mediator.
     * 
     * @return a {@link TabularData} representation of the table.
     */
    public TabularData getConnectedClients() throws Exception;
}
