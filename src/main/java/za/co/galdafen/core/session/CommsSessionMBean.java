/*
 * Management view of a comms session: start and stop, the DataCenter host and ports, loading and
 * saving the config, the config path, and request counters. CommsSession implements every member.
 */
package za.co.galdafen.core.session;

import java.io.IOException;

import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Settings;

@Copyright("2007 Example Vendor")
public interface CommsSessionMBean {

  void startup() throws CommsException;

  void shutdown();

  String getDatacenterHost();

  void setDatacenterHost( String datacenterHost );

  int getDatacenterPort();

  void setDatacenterPort( int datacenterPort );

  int getMonitorPort();

  void setMonitorPort( int monitorPort );

  Settings loadSettings() throws IOException;

  void saveSettings() throws IOException;

  void setConfigPath(String configPath);

  String getConfigPath();

  int getTotalRequests();

  int getTotalRequestsSucceeded();

  /**
   * Total requests minus those that completed their response chain.
   */
  int getTotalRequestsFailed();

}
