/*
 * Starts and stops the bundle's services with the OSGi framework. On start the authentication
 * manager is started, the shared CommsSession instance is exposed over JMX, and the preferences
 * system root is fetched so that preferences are initialised. On stop the authentication manager
 * is stopped and the JMX registrations are undone. The fields set while starting the management
 * agent are what stopping reads to decide which names to unregister and whether to release the
 * MBean server.
 */
package za.co.galdafen.core;

import java.util.ArrayList;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import za.co.galdafen.core.preferences.PreferencesService;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.security.AuthenticationManager;
import za.co.galdafen.utils.Copyright;

/**
 * The activator class controls the plug-in life cycle
 */
@Copyright("2007 Example Software")
public class Activator implements BundleActivator {
    
    private MBeanServer mbeanServer;
    private ObjectName notificationRegistryObjectName;
    private ObjectName commsSessionObjectName;
    private boolean deregisterMBeanServer;
    
	public void start(BundleContext context) throws Exception {
        AuthenticationManager.getInstance().start(context);
        startManagementAgent();
        // Initialise Preferences
        PreferencesService.getInstance().getSystemRoot();
    }

    private void startManagementAgent() throws JMException {
        mbeanServer = null;
        // findMBeanServer(null) lists every server the factory holds. Exactly one is reused; zero
        // or several lead to a new server that this class creates and marks for release at stop.
        ArrayList<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
        if(servers.size() == 1) {
            mbeanServer = servers.get(0);
        } else {
            deregisterMBeanServer = true;
            mbeanServer = MBeanServerFactory.createMBeanServer();
        }
        
        notificationRegistryObjectName = new ObjectName("za.co.galdafen.core:name=Notification Registry");
        commsSessionObjectName = new ObjectName("za.co.galdafen.core:name=Comms Session");
        
        // The same CommsSession object is registered under both names, so both names refer to one
        // MBean instance.
        mbeanServer.registerMBean(CommsSession.getInstance(), notificationRegistryObjectName);
        mbeanServer.registerMBean(CommsSession.getInstance(), commsSessionObjectName);
    }

	public void stop(BundleContext context) throws Exception {
        AuthenticationManager.getInstance().stop(context);
        stopManagementAgent();
    }

    private void stopManagementAgent() throws JMException {
        // If start never reached the agent, there is nothing to undo.
        if(mbeanServer != null) {
            if(notificationRegistryObjectName != null) {
                if(mbeanServer.isRegistered(notificationRegistryObjectName)) {
                    mbeanServer.unregisterMBean(notificationRegistryObjectName);
                    // A name is cleared only after it has been unregistered, so a repeated stop
                    // skips it.
                    notificationRegistryObjectName = null;
                }
            }
            if(commsSessionObjectName != null) {
                if(mbeanServer.isRegistered(commsSessionObjectName)) {
                    mbeanServer.unregisterMBean(commsSessionObjectName);
                    commsSessionObjectName = null;
                }
            }
            
            // Only a server created here is released; a server found at start is left as it was.
            if(deregisterMBeanServer) {
                MBeanServerFactory.releaseMBeanServer(mbeanServer);
            }
        }
    }
}
