/*
 * Adds constants to the management interface: settings keys for the remote server and its port,
 * and two default ports, both 55055.
 */
package za.co.galdafen.datacenter.proxy;

public interface ProxyServer extends ProxyServerMBean {

	public static final int DEFAULT_PROXY_PORT = 55055;

	public static final String COMMS_PROXY_REMOTEPORT = "comms.proxy.remoteport";
	public static final String COMMS_PROXY_REMOTESERVER = "comms.proxy.remoteserver";
	
	public static final int DEFAULT_REMOTE_PORT = 55055;
	
}
