/*
 * Keeps a registry that maps entity names to navigation servlets: registerServlet fills it,
 * unregisterServlet removes entries and getServlet looks them up. Every access holds the map's own
 * lock, so registration and lookup can come from different threads.
 */
package za.co.galdafen.oaf.navserver.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

import za.co.galdafen.oaf.navserver.NavigationService;
import za.co.galdafen.oaf.navserver.NavigationServlet;
import za.co.galdafen.utils.Copyright;

@Copyright( value = "2007 Medical EDI Services" )
public class NavigationServerImpl implements NavigationService {

    /**
     * Keyed by entity name. Registering a name that is already present replaces its servlet, and
     * looking up an unknown name returns null.
     */
    private Map<String, NavigationServlet> servlets;

    public NavigationServerImpl( BundleContext context ) {
        // The capacity of 50 only presizes the hash table. The map grows past it as more servlets
        // are registered.
        servlets = Collections.synchronizedMap( new HashMap<String, NavigationServlet>( 50 ) );

    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.oaf.navserver.NavigationService#registerServlet(java .lang.String,
     * za.co.galdafen.oaf.navserver.NavigationServlet)
     */
    public void registerServlet( String entityName, NavigationServlet servlet ) {
        synchronized( servlets ) {
            servlets.put( entityName, servlet );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.oaf.navserver.NavigationService#unregisterServlet (java.lang.String)
     */
    public void unregisterServlet( String entityName ) {
        synchronized( servlets ) {
            servlets.remove( entityName );
        }
    }

    public NavigationServlet getServlet( String entityName ) {
        synchronized( servlets ) {
            return servlets.get( entityName );
        }
    }
}
