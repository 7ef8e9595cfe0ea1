/*
 * Operations a comms server exposes: its name, start and stop, settings file and default port.
 */
package za.co.galdafen.comms.server;

import za.co.galdafen.utils.Copyright;

@Copyright("2007 Example Vendor")
public interface CommsServerMBean {
	public String getName();
	public void startup();
	public void shutdown();
	public String getSettingsFileName();
	public int getDefaultPort();
	
}
