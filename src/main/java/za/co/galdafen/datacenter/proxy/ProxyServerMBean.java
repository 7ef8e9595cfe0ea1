/*
 * Following the JMX standard MBean naming, declares what a management client can call on the
 * proxy: controlling its listener, watching its thread pool and seeing which hosts it talks to.
 */
package za.co.galdafen.datacenter.proxy;

import java.io.IOException;

import za.co.galdafen.utils.Copyright;

@Copyright("2007 - 2010 Acme Health Systems")
public interface ProxyServerMBean {
	
	public boolean isListening();
	
	public void setListenerPort(int listenerPort);
	
	public int getListenerPort();
	
	public int getThreadPoolSize();
	
	public int getLargestPoolSize();
	
	public int getActiveThreadCount();
	
	public int getThreadPoolCoreSize();
	
	public int getThreadPoolMaxSize();
	
	/**
	 * Declared to throw IOException, so callers must handle a failure to start listening.
	 */
	public void startListening() throws IOException;
	
	public void stopListening();
	
	public String getLastConnectedHost();
	
	public long getTaskCount();
	
	public String getRemoteServerHost();
	
	public int getRemoteServerPort();
}
