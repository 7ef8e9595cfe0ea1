/*
 * Bundle activator that connects the application framework to OSGi. start stores the bundle
 * context in a static field and opens trackers for the preferences and package admin services. It
 * then registers a URL stream handler and the navigation server, and fills that server with
 * servlets contributed through the extension registry. stop undoes the same steps, unregistering
 * each contributed servlet alias before the navigation service itself. The static accessors read
 * the state that start sets and stop clears, so outside that window they return null or cannot
 * reach a tracker.
 */
package za.co.galdafen.oaf;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.util.tracker.ServiceTracker;

import za.co.galdafen.core.preferences.Preferences;
import za.co.galdafen.core.preferences.PreferencesService;
import za.co.galdafen.oaf.navserver.NavigationService;
import za.co.galdafen.oaf.navserver.NavigationServlet;
import za.co.galdafen.oaf.navserver.impl.NavigationServerImpl;
import za.co.galdafen.security.User;
import za.co.galdafen.session.ClientSession;

public class OfficeApplicationFramework extends Plugin {
    /**
     * Shared with the static accessors; null until start runs and again after stop.
     */
    private static BundleContext context = null;
    private static ServiceTracker preferencesTracker = null;
    private static ServiceTracker packageAdminTracker = null;
    private ServiceRegistration streamHandlerService = null;
    private ServiceRegistration navigationService = null;
    /**
     * Holds the aliases registered during start, so stop can unregister exactly the same servlets.
     */
    private Vector<String> servlets = new Vector<String>();
    private NavigationServerImpl navigationServerImpl;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        
        OfficeApplicationFramework.context = context;
        // Both trackers are opened here and closed in stop; getService returns null while no
        // matching service is registered.
        preferencesTracker = new ServiceTracker(context, PreferencesService.class.getName(), null);
        preferencesTracker.open();
        packageAdminTracker = new ServiceTracker(context, PackageAdmin.class.getName(), null);
        packageAdminTracker.open();
        
        //register the custom protocol handler
        Hashtable hashtable = new Hashtable();
        // The OSGi URL handler service reads this property to learn which URL scheme the handler
        // serves, here "galdafen:".
        hashtable.put("url.handler.protocol", new String[]{"galdafen"});
        // The registration is kept so stop can withdraw the handler, after which the scheme no
        // longer resolves through this bundle.
        this.streamHandlerService = context.registerService(URLStreamHandlerService.class.getName(), new za.co.galdafen.oaf.protocols.URLStreamHandlerService(context), hashtable);
        
        // One server instance is both the registered service and the target of every servlet
        // registration below, so contributed servlets are reachable through the service.
        navigationServerImpl = new NavigationServerImpl(context);

        //register the navigationServer service
        navigationService = context.registerService(NavigationService.class.getName(), navigationServerImpl, null);

        // load the navigation servlets
        IExtensionPoint ep = RegistryFactory.getRegistry().getExtensionPoint("za.co.galdafen.oaf.navigationServlets");
        // When the registry has no such extension point, the server simply has no servlets and
        // start still completes.
        if (ep != null) {
        	IExtension[] extensions = ep.getExtensions();
        	int extensionLength = extensions.length;
        	for (int i=0; i<extensionLength; i++) {
        		IConfigurationElement elements[] = extensions[i].getConfigurationElements();
        		//iterate through the servlet nodes
                for(IConfigurationElement element : elements)
                {
                	// Only elements named servlet are used; any other element in a contribution is
                	// ignored.
                	if(element.getName().equals("servlet"))
                	{
	                	// Instantiates the class named in the class attribute; the cast below
	                	// requires it to implement NavigationServlet, otherwise the
	                	// ClassCastException propagates out of start.
	                	Object servletObject = element.createExecutableExtension("class");
	                	if(servletObject != null)
	                	{
	                		NavigationServlet servlet = (NavigationServlet) servletObject;
	                		String alias =  element.getAttribute("alias");
	                		navigationServerImpl.registerServlet(alias,servlet);
	                		// The alias is recorded only after registration succeeds, which keeps
	                		// this list matched to what stop removes.
	                		servlets.add(alias);
	                	}
                	}
                }
        	}
        }
    }
    
    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared first, so getContext already reports null during the rest of shutdown.
        OfficeApplicationFramework.context = null;
        if (preferencesTracker != null) {
            preferencesTracker.close();
            preferencesTracker = null;
        }
        if (packageAdminTracker != null) {
            packageAdminTracker.close();
            packageAdminTracker = null;
        }
        if(streamHandlerService != null) {
            streamHandlerService.unregister();
            streamHandlerService = null; 
        }
        // Servlets are unregistered only when the service registration exists, and always before
        // the service is withdrawn.
        if(navigationService != null) {
            for(String alias : servlets)
            {
                navigationServerImpl.unregisterServlet(alias);
            }
            navigationService.unregister();
            navigationService = null;
            navigationServerImpl = null;
        }
        super.stop(context);
    }
    public static BundleContext getContext() {
        return context;
    }
    
    static PreferencesService getOSGIPreferencesService() {
        return (PreferencesService)preferencesTracker.getService();
    }
    /**
     * Uses the singleton rather than the tracked OSGi service, so the preference getters below do
     * not depend on the tracker being open.
     */
    static PreferencesService getPreferencesService() {
        return PreferencesService.getInstance();
    }
    /**
     * Example: with no client session, or a session whose user name is null, the system user's
     * name selects the preferences root.
     */
    public static Preferences getUserPreferences() {
        String user = null;
        ClientSession cs = Application.getInstance().getClientSession();
        if(cs != null) {
            user = cs.getUserName();
        }
        if(user == null) {
            user = User.getSystemUser().getName();
        }
        return getPreferencesService().getUserRoot(user);
    }
    static Preferences getSystemPreferences() {
        return getPreferencesService().getSystemRoot();
    }
    
    public static PackageAdmin getPackageAdmin() {
        // Null before start or after stop; with an open tracker the result is still null when no
        // PackageAdmin is registered.
        if(packageAdminTracker == null) {
            return null;
        }
        else {
            return (PackageAdmin)packageAdminTracker.getService();
        }
    }
}
