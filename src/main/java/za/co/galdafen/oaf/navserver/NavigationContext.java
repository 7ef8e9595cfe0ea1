package za.co.galdafen.oaf.navserver;

import java.net.URL;

import za.co.galdafen.utils.Copyright;

/**
 * A NavigationContext is a read-only view on an underlying container
 * or storage system.
 * I.e. For a NavigationContext there is no concept of creating or
 * overwriting resources within the NavigationContext. Also it is
 * not possible to delete, move or in any other way change the
 * underlying structure.
 * A NavigationContext is always bound to a file system prefix and
 * provides read-only access to the resources inside the file system
 * prefix.
 *
 */
@Copyright("2008 Example Vendor. All rights reserved")
public interface NavigationContext {
	/**
	 * Retrieve a Resource from the underlying storage system.
	 * all paths must be absolute and start with a '/' character
	 */
	URL getResource(String path);
}
