/*
 * Bundle activator that ties the connection manager's lifecycle to OSGi settings services. A
 * ServiceTracker restarts the singleton with each Settings service whose context property is
 * config, and shuts it down when such a service leaves. After the first successful start the
 * manager is published as an OSGi service, and bundle start also registers it as a JMX MBean. stop
 * undoes all of this: it shuts the manager down, unregisters the service, closes the tracker and
 * removes the MBean.
 */
package za.co.galdafen.datamanager;

import java.util.ArrayList;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Settings;

@Copyright("2006 - 2012 Example Health Software")
public class DataManager implements BundleActivator
{
    private MBeanServer mbeanServer;
    private ObjectName connectionManagerObjectName;
    private ServiceRegistration cmgrRef;
    private ServiceTracker settingsServiceTracker;
    
    public void start(final BundleContext context) throws Exception
    {
        settingsServiceTracker = new ServiceTracker(context, Settings.class.getName(), null)
        {
            @Override
            public Object addingService(ServiceReference reference)
            {
                Settings settings = (Settings) super.addingService(reference);

                // Only settings published with context config drive the manager; the shutdown
                // comes first because start returns early while the manager is running, so new
                // settings would otherwise be ignored.
                if ("config".equals(reference.getProperty("context")))
                {
                    ConnectionManager.getInstance().shutdown();
                    
                    if (ConnectionManager.getInstance().start(settings))
                    {
                        // Registered only once; later restarts keep that registration because the
                        // singleton object never changes.
                        if (cmgrRef == null)
                        {
                            cmgrRef = context.registerService(ConnectionManager.class.getName(), ConnectionManager.getInstance(), null);
                        }
                    }
                }
                
                // Returning the settings, including non-config ones, keeps them tracked, so
                // removedService is called for them later.
                return settings;
            }
            
            @Override
            public void removedService(ServiceReference reference, Object service)
            {
                if ("config".equals(reference.getProperty("context")))
                {
                    // The OSGi service registration is kept, so consumers can still obtain the
                    // manager while it is stopped.
                    ConnectionManager.getInstance().shutdown();
                }
                super.removedService(reference, service); 
            }
        };

        settingsServiceTracker.open();
        
        startManagementAgent();
    }

    public void stop(BundleContext context) throws Exception
    {
        ConnectionManager.getInstance().shutdown();
        if (cmgrRef != null)
        {
            cmgrRef.unregister();
        }
        // Closing the tracker calls removedService for each tracked service, so a config settings
        // service triggers another shutdown here.
        settingsServiceTracker.close();
        stopManagementAgent();
    }
    
    private void startManagementAgent() throws JMException
    {
        mbeanServer = null;
        ArrayList mbeanServers = MBeanServerFactory.findMBeanServer(null);
        
        // Reuse the only existing MBean server, otherwise create a new one
        if (mbeanServers.size() == 1)
            mbeanServer = (MBeanServer) mbeanServers.get(0);
        else
        {
            // Reached when there is no MBean server or there are several; in both cases a new
            // server is created rather than choosing one.
            mbeanServer = MBeanServerFactory.createMBeanServer();
        }
        
        connectionManagerObjectName = new ObjectName("za.co.galdafen.datamanager:name=Connection Manager");
        // Registering the same ObjectName twice on one server fails, so this must not run again
        // without stopManagementAgent in between.
        mbeanServer.registerMBean(ConnectionManager.getInstance(), connectionManagerObjectName);
    }
    
    private void stopManagementAgent() throws InstanceNotFoundException, MBeanRegistrationException
    {
        // Both checks skip unregistering when startManagementAgent never got as far as registering
        // the MBean.
        if (mbeanServer != null)
        {
            if (connectionManagerObjectName != null)
                mbeanServer.unregisterMBean(connectionManagerObjectName);
        }
    }
}
