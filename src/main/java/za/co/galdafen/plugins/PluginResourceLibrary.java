package za.co.galdafen.plugins;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.ResourceLibrary;

/**
 * A ResourceLibrary implementation that gets resources from plugins.
 */
public class PluginResourceLibrary implements ResourceLibrary
{
    private static final Logger LOG = Logger.getLogger(PluginResourceLibrary.class.getName());
    
    private Object source;
    private String filter;
    private boolean relative;
    
    /**
     * Creates a new instance of the PluginResourceLibrary class.
     * 
     * @param source The source object to get the resources for.
     * @param filter A regular expression to use to retrieve resources to get.
     * @param relative True, if the package of source should be added to 
     * the regular expression.
     */
    public PluginResourceLibrary(Object source, String filter, boolean relative)
    {
        this.source = source;
        this.filter = filter;
        this.relative = relative;
    }
    
    /**
     * Gets a list of resources from plugins.
     * 
     * @return A list of available resource url's from plugins.
     * 
     * @throws Exception If unable to get a list of resources.
     */    
    public List<URL> getResources() throws Exception
    {
       // The container is looked up on every call, so a PluginHelper registered later is still
       // picked up.
       IObjectContainer manager = Application.getInstance().getManager(IObjectContainer.class);
       
       // A missing container or helper gives an empty list after a warning rather than an
       // exception.
       if(manager == null) 
       {
            LOG.warning("Cannot load resources, no ObjectContainer found.");
       
           return new ArrayList<URL>();
       }
       
       PluginHelper helper = manager.resolve(PluginHelper.class);
       
       if(helper == null) 
       {
            LOG.warning("Cannot load resources, no PluginHelper found.");
       
           return new ArrayList<URL>();
       }
       
       return helper.getResourceUrls(source, filter, relative);        
    }
    
    @Override
    public List<String> getResourceNames() throws Exception
    {
       IObjectContainer manager = Application.getInstance().getManager(IObjectContainer.class);
       
       if(manager == null) 
       {
            LOG.warning("Cannot load resources, no ObjectContainer found.");
       
           return new ArrayList<String>();
       }
       
       PluginHelper helper = manager.resolve(PluginHelper.class);
       
       if(helper == null) 
       {
            LOG.warning("Cannot load resources, no PluginHelper found.");
       
           return new ArrayList<String>();
       }	   
	   	
	   List<String> names = helper.getResourceNames(source, filter, relative);
	   if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resource Names = " + names);
	   
       return names;        
    }
    
    @Override
    public URL getResourceUrl(String resourceName)
    {
        // Looks the resource up relative to the source object's class, not through the plugin jar
        // scan.
        return Application.getInstance().getResourceUrl(source.getClass(), resourceName);
    }
}
