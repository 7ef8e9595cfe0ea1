package za.co.galdafen.oaf;

import java.net.URL;
import java.util.List;

/**
 * This interface defines a resource library contract
 */
public interface ResourceLibrary {
	/**
	 * Provides the underlying resources for this library
	 * @return the resource list
	 */
	public List<URL> getResources() throws Exception;
	/**
	 * Provides the names of the resources underlying this library.
	 * It is recommended that the the actual name of the file be used.<br>
	 * E.g. <code>ImageIcon res/images/shortcuts/billing_24.png</code> once loaded can be found under <code>billing_24.png</code>
	 * @return the resource list
	 */
	public List<String> getResourceNames() throws Exception;
    /**
     * Provides the url associated with a resource in this library<br>
     * @return a URL resource or <code>null</code> if the resource is not found
     */
    public URL getResourceUrl(String name);
}
