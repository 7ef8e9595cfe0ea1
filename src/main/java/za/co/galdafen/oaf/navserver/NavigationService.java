package za.co.galdafen.oaf.navserver;

import za.co.galdafen.utils.Copyright;

/**
 * Registry of named navigation servlets; names are the lookup keys.
 */
@Copyright("2007 Example Vendor")
public interface NavigationService {
  /**
   * Register a servlet retrievable by name to perform the indicated action
   * in an application
   */
  void registerServlet( String name, NavigationServlet servlet );

  /**
   * Remove a previously registered servlet 
   */
  void unregisterServlet( String name );
  
  /**
   * Retrieve a registered servlet by name
   */
  NavigationServlet getServlet( String name );
  
}
