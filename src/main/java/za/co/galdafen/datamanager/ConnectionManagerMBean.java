/*
 * Management interface that exposes the connection manager's start and shutdown controls, its
 * connection settings and its pool counts, so JMX can read and trigger them.
 */
package za.co.galdafen.datamanager;

import za.co.galdafen.utils.Copyright;

@Copyright ("2007 Example Health Software")
public interface ConnectionManagerMBean
{
    public boolean start();

    public void shutdown();

    public String getDatabaseURL();

    public String getUserName();

    public int getMinimumIdleConnections();

    public int getMaximumIdleConnections();

    public int getActiveConnectionCount();

    public int getIdleConnectionCount();
}
