package za.co.galdafen.plugins;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java.plugin.Plugin;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

import za.co.galdafen.ioc.Inject;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * A class that can be used to handle plugins and extenstion points.
 */
public class PluginHelper 
{
    static final Logger LOG = Logger.getLogger(PluginHelper.class.getName());
    
    /**
     * URL encoding of a whitespace character. 
     */
    private static final CharSequence HTML_SPACE_ENCODING = "%20";
    
    /**
     * A reference to the plugin manager.
     */
    private PluginManager pluginManager;
    
    /**
     * Creates a new instance of the PluginHelper class.
     * 
     * @param pluginManager The plugin manager to use.
     */
    @Inject
    public PluginHelper(@Inject(isRequired = true) PluginManager pluginManager)
    {
        this.pluginManager = pluginManager;
    }
    
    /**
     * Gets connected extensions for the extension point with the specified id.
     * 
     * @param extensionPointId The extension point id.
     * 
     * @return A collection containing connected extensions.
     */
    public Collection<Extension> getConnectedExtensions(String extensionPointId)
    {
        return getConnectedExtensions("za.co.galdafen.plugin.core", extensionPointId);
    }
    
    /**
     * Gets connected extensions for the specified plugin and extension point id.
     * 
     * @param pluginId The plugin id.
     * @param extensionPointId The extension point id.
     * 
     * @return A collection containing connected extensions.
     */
    public Collection<Extension> getConnectedExtensions(String pluginId, String extensionPointId)
    {
        ExtensionPoint extensionPoint = pluginManager.getRegistry().getExtensionPoint(pluginId, extensionPointId);
                
        return extensionPoint == null ? new ArrayList<Extension>() : extensionPoint.getConnectedExtensions();
    }
    
    /**
     * Gets available extensions for the extension point with the specified id.
     * 
     * @param extensionPointId The extension point id.
     * 
     * @return A collection containing available extensions.
     */
    public Collection<Extension> getAvailableExtensions(String extensionPointId)
    {
        return getAvailableExtensions("za.co.galdafen.plugin.core", extensionPointId);
    }
    
    /**
     * Gets available extensions for the specified plugin and extension point id.
     * 
     * @param pluginId The plugin id.
     * @param extensionPointId The extension point id.
     * 
     * @return A collection containing available extensions.
     */
    public Collection<Extension> getAvailableExtensions(String pluginId, String extensionPointId)
    {
        ExtensionPoint extensionPoint = pluginManager.getRegistry().getExtensionPoint(pluginId, extensionPointId);
                
        return extensionPoint == null ? new ArrayList<Extension>() : extensionPoint.getAvailableExtensions();
    }
    
    /**
     * Gets the class specified by the parameter.
     * 
     * @param extension The extension to get the class from.
     * @param name The name of the parameter to get the class from.
     * 
     * @return The class specified by the parameter.
     * 
     * @throws ClassNotFoundException If the specified class does not exist.
     */
    public <T> Class<T> getClassParameter(Extension extension, String name) throws ClassNotFoundException
    {
        Extension.Parameter parameter = extension.getParameter(name);
                
        Class clazz = null;
                
        if(parameter != null)
        {
            clazz = pluginManager.getPluginClassLoader(extension.getDeclaringPluginDescriptor()).loadClass(parameter.valueAsString());
        }
        
        return clazz;
    }
    
    /**
     * Gets the value for the specified string parameter.
     * 
     * @param extension The extension to get the string parameter from.
     * @param name The name of the parameter to get.
     * 
     * @return The value for the parameter.
     * 
     * @throws Exception If unable to get the parameter.
     */
    public String getStringParameter(Extension extension, String name) throws Exception
    {
        return getParameter(extension, name, new Callback<String>() { public String call(Extension.Parameter parameter) throws ClassNotFoundException { return parameter.valueAsString(); } });
    }
    
    /**
     * Gets the value for the specified boolean parameter.
     * 
     * @param extension The extension to get the boolean parameter from.
     * @param name The name of the parameter to get.
     * 
     * @return The value for the parameter.
     * 
     * @throws Exception If unable to get the parameter.
     */
    public Boolean getBooleanParameter(Extension extension, String name) throws Exception
    {
        return getParameter(extension, name, new Callback<Boolean>() { public Boolean call(Extension.Parameter parameter) { return parameter.valueAsBoolean(); } });
    }
    
    /**
     * Gets the value for the specified parameter.
     * 
     * @param extension The extension to get the parameter from.
     * @param name The name of the parameter to get.
     * 
     * @return The value for the parameter.
     * 
     * @throws Exception If unable to get the parameter.
     */
    private <T> T getParameter(Extension extension, String name, Callback<T> callback) throws Exception
    {
        Extension.Parameter parameter = extension.getParameter(name);
        
        T value = null;
                
        if(parameter != null)
        {
            value = callback.call(parameter);
        }
        
        return value;
    }
    
    /**
     * Gets the instance specified by the parameter.
     * 
     * @param extension The extension to get the instance from.
     * @param name The name of the parameter to get the instance from.
     * 
     * @return An instance of the specified class parameter.
     * 
     * @throws ClassNotFoundException If the specified class does not exist.
     */
    public <T> T getInstanceParameter(Extension extension, String name) throws Exception
    {
        Class classParameter = getClassParameter(extension, name);
                
        return classParameter == null ? null : (T)classParameter.newInstance();
    }
    
    public List<URL> getResourceUrls(Object source, String filter, boolean relative) throws Exception
    {
        List<URL> urls = new ArrayList<URL>();
	Plugin plugin = pluginManager.getPluginFor(source);
             
        if(plugin == null) throw new IllegalArgumentException("Cannot find Plugin for object " + source);
            
        PluginDescriptor descriptor = plugin.getDescriptor();
                
        // The descriptor location is expected to be a "jar:...!/" URL, so the parent keeps the
        // "jar:" scheme and ends with "!"; the prefix and trailing character are stripped on that
        // assumption.
        String parentPath =  new File(descriptor.getLocation().toString()).getParent();
		 
	// Assumes parentPath starts with "jar:" and ends with "!"; a shorter or differently shaped
	// path gives the wrong text or throws StringIndexOutOfBoundsException.
	String plugPath = parentPath.substring(4, parentPath.length() - 1); // --substring-- e.g. substring("jar:file:/some_url!/") => "file:/some_url"
	
	// Matches "file:" followed by a single back slash and a non-slash character, which is how a
	// UNC share looks once File has normalised the path.
	Pattern ptn = Pattern.compile("(file:)(\\\\[^\\\\].*)"); // Network path regular expression pattern.
        Matcher mtchr = ptn.matcher(plugPath);

	if(mtchr.matches()) 
	plugPath = (mtchr.group(1) + "\\\\" + mtchr.group(2)).replace("\\", "/"); // Network path: replace back slashes with forward slashes.
		
        if (LOG.isLoggable(Level.FINEST)) LOG.finest(String.format("Plugin path = %s, Parent path = %s", parentPath, plugPath));
        
        // Going through a URI decodes escapes such as "%20", so the File below names the actual
        // jar on disk.
        URI fileUri = new URL(plugPath).toURI();
        JarFile jarFile = new JarFile(new File(fileUri));
        Enumeration<JarEntry> e = jarFile.entries();

        // The package of the source object decides which entries count as relative; a class in the
        // default package has a null package and fails here.
        String pkgName = source.getClass().getPackage().getName();
        String pkgPath = pkgName.replaceAll("\\.", "/");
        // Entry names come out without a leading slash, so with relative false the prefix is
        // empty and the filter applies to the whole entry name; with relative true the pattern is
        // "pkg/path/" + filter.
        String entryPrefix = relative ? pkgPath + "/" : "";
        
        while (e.hasMoreElements())
        {
            JarEntry entry = e.nextElement();

	    // The filter is a regular expression that must match the whole remaining entry name, not
	    // just a part of it.
	    if(entry.getName().matches(entryPrefix + filter))
	    {
		try
		{
		    // Built from the "jar:...!" parent, so each URL points inside the jar, e.g.
		    // "jar:file:/x.jar!/a/b.png".
		    urls.add(new URL(parentPath + "/" + entry.getName()));
		} 
		catch (MalformedURLException ex)
		{   
		    // A single bad entry is logged and skipped, and the rest are still collected.
		    LogUtils.logThrowable(Level.WARNING, ex);
		}
	    }
	}
        
        // The jar is closed only on the normal path; an exception thrown while scanning leaves it
        // open.
        jarFile.close();
              
        return urls;
    }
	
	/**
	 * Does the same scan as getResourceUrls, but returns entry names with a leading "/" instead of
	 * URLs.
	 */
	public List<String> getResourceNames(Object source, String filter, boolean relative) throws Exception 
	{
		List<String> names = new ArrayList<String>();
		Plugin plugin = pluginManager.getPluginFor(source);
		if (plugin == null) throw new IllegalArgumentException("Cannot find Plugin for object " + source);
		PluginDescriptor descriptor = plugin.getDescriptor();
		String path = new File(descriptor.getLocation().toString()).getParent();
		
		// Same "jar:...!" shape assumption as in getResourceUrls.
		String plugPath = path.substring(4, path.length() - 1); // Substring => e.g.: substring("jar:file:/some_url!/") => "file:/some_url"
		 
		Pattern ptn = Pattern.compile("(file:)(\\\\[^\\\\].*)"); //  Network path regular expression pattern.
        Matcher mtchr = ptn.matcher(plugPath);

		// Here the path goes to File directly, so a network path is kept as a back-slash UNC path,
		// e.g. "\\server\dir\a.jar".
		if(mtchr.matches()) plugPath = "\\" + mtchr.group(2); // Network path: drop the "file:" prefix and prepend a back slash.
				
		if(LOG.isLoggable(Level.FINEST)) 
			LOG.finest(String.format("Plugin path = %s, Parent path = %s", path, plugPath));
		
		// Replace HTML whitespace encoding with actual raw text/space.
		if(ValidationUtils.isNotBlank(plugPath)) plugPath = plugPath.replace(HTML_SPACE_ENCODING, " ");
		
		// The path is not URI-decoded here, so only the "%20" replacement above undoes escaping;
		// any other escape stays literal.
		JarFile jarFile = new JarFile(new File(plugPath));
		Enumeration<JarEntry> e = jarFile.entries();
		
		String pkgName = source.getClass().getPackage().getName();
		String pkgPath = pkgName.replaceAll("\\.", "/");
		String entryPrefix = relative ? pkgPath + "/" : "";
	
		if (LOG.isLoggable(Level.FINEST)) 
			LOG.finest("Package Path = " + pkgPath);
		
		while (e.hasMoreElements()) 
		{
			JarEntry entry = e.nextElement();
			// The regular expression is matched against the whole entry name, which has no leading
			// slash.
			if(entry.getName().matches(entryPrefix + filter))
				names.add("/" + entry.getName());
		}
		jarFile.close();
		return names;
	}
	
	/**  
	 * Implemented this interface to assist with the generic
	 * level casting required for the <code>getParameter</code>
	 * method.
	 */
	private interface Callback<T>
	{	
		/**
		 * The method to implement.
		 * 
		 * @param parameter The parameter where possible casting takes place.
		 * 
		 * @return The resulting cast value form the parameter.
		 * 
		 * @throws Exception If there was a problem in doing the cast/parameter retrieval.
		 */
		T call(Extension.Parameter parameter) throws Exception;
	}
}
