package za.co.galdafen.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.java.plugin.registry.Documentation;
import org.java.plugin.registry.PluginDescriptor;

/**
 * The environment information
 */
public final class Environment  {
	
	/** the table rows of plugins */
	private ArrayList<String[]> plugins;
	/** the rows of version details */
	private ArrayList<String[]> versions;
	
	/** the environment */
	private final static Environment environment = new Environment();

	/**
	 * Private constructor
	 */
	private Environment() {
		// Do nothing
	}
	
	/**
	 * @return the version info
	 */
	public String[][] getVersionInfo() {
		// Stays null when the preferences cannot be read, so callers must handle a null result.
		String[][] versionDetails = null;
		try {
			// The list is rebuilt on each call because the environment is a shared singleton and
			// rows must not pile up across calls.
			versions = new ArrayList<String[]>(); 
			addVersionDetails();
			// Sized to the row count so toArray fills this array in place instead of allocating a
			// new one.
			versionDetails = new String[versions.size()][2];
			versions.toArray(versionDetails);
		} catch(BackingStoreException backingStoreException) { 
			backingStoreException.printStackTrace();
		}
		return versionDetails;		
	}	
	
	/**
	 * @return the plugin info
	 */
	public String[][] getPluginInfo() {
		String[][] pluginDetails = null;
		// Rebuilt per call for the same reason as versions, so repeated calls never duplicate
		// rows.
		plugins = new ArrayList<String[]>();
		addPluginInfo();
		pluginDetails = new String[plugins.size()][2];
		plugins.toArray(pluginDetails);
		return pluginDetails;
	}

	/**
	 * @return the operating system info
	 */
	public String getOSInfo() {
		// sun.os.patch.level may be absent on some runtimes, in which case the text ends with
		// "null".
		return System.getProperty("os.name") + " Version "	+ System.getProperty("os.version") + "  " + System.getProperty("sun.os.patch.level");
	}
	
	/**
	 * @return the java info
	 */
	public String[] getJavaInfo() {
		String[] text = new String[2];
		text[0] = System.getProperty("java.runtime.name") + " Runtime Version " + System.getProperty("java.runtime.version") + " VM Version " + System.getProperty("java.vm.version");
		text[1] = "Vendor " + System.getProperty("java.vendor");
		return text;
	}	
	
	/**
	 * @return the memory details
	 */
	public String[] getMemory() {
		String[] text = new String[2];
		// Integer division by 1024 gives whole kilobytes, for example 1536000 bytes shows as 1500
		// K.
		text[0] = "Total Memory " + Runtime.getRuntime().totalMemory() / 1024 + " K   Free Memory" + Runtime.getRuntime().freeMemory() / 1024 + " K";
		text[1] = "Processor family " + System.getProperty("os.arch");
		return text;
	}	

	/**
	 * @return the current date (according to this computer's system clock.)
	 */
	public Date getDate() {
		return new Date();
	}

	/**
	 * @return the current time (according to this computer's system clock.)
	 */
	public Date getTime() {
		return new Date();
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------
	// VERSION INFORMATION
	//--------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Retrieves the version details stored against this installation
	 * 
	 * @throws BackingStoreException if the preferences cannot be read
	 */
	private void addVersionDetails() throws BackingStoreException {
		// Walks the system preference tree, where each installed component stores its version.
		Preferences preferences = Preferences.systemRoot();
		String[] children = preferences.childrenNames();
		for (int i = 0; i < children.length; i++) {
			String childName = children[i];
			// Guards against a node being removed between listing and opening it.
			if (preferences.nodeExists(childName)) {
				getChildren(preferences.node(childName), childName);
			}
		}
	}
	
	/**
	 * Retrieves the component version and details
	 * @param preferences the system preferences
	 * @param name the component name
	 */
	private String[] getChildren(Preferences preferences, String name) throws BackingStoreException {		
		String[] children = preferences.childrenNames();
		// Only leaf nodes are reported; a version stored on a node that has children is ignored.
		if (preferences.childrenNames().length == 0) {
			long version = preferences.getLong("version", 0);
				
			String versionName = preferences.get("versionName", null);
			// A leaf with neither a positive build nor a version name is skipped; a missing name
			// prints as "null".
			if (version > 0 || versionName != null) {
				String[] details = new String[2];
				details[0] = name;
				details[1] = " Build: " + version + " Version: " + versionName;
				versions.add(details);			
			}
		}
		
		// Recurses into every child, so a deep tree yields one row per qualifying leaf, named by
		// the leaf alone.
		for (int i = 0; i < children.length; i++) {
			String childName = children[i];
			if (preferences.nodeExists(childName)) {
				getChildren(preferences.node(childName), childName);				
			}
		}
		return children;
	}
	
	/**
	 * Constructs the plugin table
	 */
	@SuppressWarnings("unchecked")
	private void addPluginInfo() {
		// The registry returns a raw collection, hence the double cast to a typed one.
		for (PluginDescriptor pluginDescriptor : (Collection<PluginDescriptor>) (Collection) GaldaFen.getInstance().getPluginManager().getRegistry().getPluginDescriptors()) {
			Documentation documentation = pluginDescriptor.getDocumentation();
			String[] details = new String[2];			
			// Plugins without documentation fall back to their id as the caption.
			details[0] = documentation == null ? pluginDescriptor.getId() : documentation.getCaption();
			details[1] = "Id: " + pluginDescriptor.getId() + " Version: " + pluginDescriptor.getVersion() +  " Vendor: " + pluginDescriptor.getVendor();			
			plugins.add(details);
		}
	}
	
	public static Environment getEnvironment() {
		return environment;
	}
}
