/*
 * Keeps one shared status-bar manager whose components come from plugins connected to the core
 * plugin's "statusBarComponent" extension point, loaded once when the instance is first requested.
 * For each extension, the "class" parameter names a Component class, which is loaded through the
 * declaring plugin's class loader and built with its no-argument constructor. Extensions without
 * that parameter are skipped. A failure for one extension is logged and the rest still load. A
 * failure reaching the registry is also logged, keeping whatever loaded before it. getActions
 * hands out the collected components.
 */
package za.co.galdafen.ui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.oaf.StatusBarManager;
import za.co.galdafen.service.ServiceManagerImpl;
import za.co.galdafen.utils.logging.LogUtils;

public class StatusBarManagerImpl implements StatusBarManager {
    private static final Logger logger = Logger.getLogger(ServiceManagerImpl.class.getName());

    private static StatusBarManagerImpl instance;
    
    /**
     * Synchronized so that concurrent first calls create and load only one instance.
     */
    public synchronized static StatusBarManager getInstance() {
        if (instance == null) {
            instance = new StatusBarManagerImpl();
            instance.loadStatusBarComponents();
        }
        return instance;
    }

    private ArrayList<Component> components = new ArrayList<Component>();

    @SuppressWarnings("unchecked")
	private Collection<Component> loadStatusBarComponents() {
        try {
            // Get status bar components contributed by plugins
        	PluginManager pm = GaldaFen.getInstance().getPluginManager();
            ExtensionPoint ep = pm.getRegistry().getExtensionPoint(
                    "za.co.galdafen.plugin.core", "statusBarComponent");
            for (Extension ex : ep.getConnectedExtensions()) {
                Extension.Parameter p = ex.getParameter("class");
                Component a = null;
                if (p != null) {
                	// This loader resolves the class against the declaring plugin's own classpath
                	// rather than this class's.
                	PluginClassLoader pcl = pm.getPluginClassLoader(ex.getDeclaringPluginDescriptor());
                    try {
                        Component act = (Component) pcl.loadClass(
                                p.valueAsString()).newInstance();
                        if (act != null) {
                        	components.add(act);
                        }
                    } catch (Exception e) {
                    	LogUtils.logException(e);
                    }                        
                }                    
            }
        } 
        catch (Exception ex) {
        	LogUtils.logException(ex);
        }
        return components;
    }
    
	public Component[] getActions() {
        Component[] comps = new Component[components.size()];
        // Copies into a new array, so callers cannot change the shared list.
        return components.toArray(comps);
	}

}
