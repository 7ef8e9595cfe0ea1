/*
 * Singleton that reads, once, the extensions connected to the core plugin's "module" extension
 * point and maps each extension ID to a display name. getInstance is synchronized, so only one
 * instance is built and initialized. A failure while loading is logged rather than thrown, which
 * leaves the map with whatever entries were already added. The lookups below all read that map.
 */
package za.co.galdafen.ui;

import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Logger;

import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.oaf.ModuleManager;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Singleton implementation of the ModuleManager interface.
 */
public class ModuleManagerImpl implements ModuleManager {

	private static final Logger logger = 
		Logger.getLogger( ModuleManagerImpl.class.getName() );

	public static final String	MODULE_ACCOUNT		= "module.account";
	public static final String	MODULE_BILLING		= "module.billing";
	public static final String	MODULE_DISPENSING 	= "module.dispensing";
	public static final String	MODULE_PATIENT		= "module.patient";
	public static final String	MODULE_PAYMENTS		= "module.payments";
	
	private static ModuleManagerImpl instance;
	
	public static synchronized ModuleManager getInstance() {
		if( instance == null ) {
			instance = new ModuleManagerImpl();
			instance.initialize();
		}
		return instance;
	}

	/**
	 * Loads the connected module extensions, mapping each ID to its name.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void initialize() {
		
		logger.info( "Initializing ModuleManager" );
		
		try {
			ExtensionPoint modInstExtPoint = 
				GaldaFen.getInstance().getPluginManager().
					getRegistry().getExtensionPoint( 
							"za.co.galdafen.plugin.core", "module" );
			
			for( Extension modExt : (Collection<Extension>) (Collection) modInstExtPoint.getConnectedExtensions() ) {
				Extension.Parameter nameParm = modExt.getParameter( "name" );
				// The "name" parameter is optional, and the ID doubles as the name when it is
				// absent.
				this.modules.put( modExt.getId(), 
						nameParm == null ? modExt.getId() : nameParm.valueAsString() );
			}
			
		}
		catch( Exception e ) {
			LogUtils.logException(e);
		}
		
	}
	
	/**
	 * Created by the constructor, before getInstance calls initialize, even though it is declared
	 * after that method.
	 */
	protected HashMap<String, String> modules = new HashMap<String, String>();

	@Override public String[] getModules() {
		// Order follows HashMap iteration, not sorting. While the map is unchanged, index i here
		// matches index i of getModuleNames.
		String[] ids = new String[ this.modules.size() ];
		return this.modules.keySet().toArray( ids );
	}

	public String[] getModuleNames() {
		String[] names = new String[ this.modules.size() ];
		return this.modules.values().toArray( names );
	}
	
	@Override public String getModuleName(String id) {
		return this.modules.get( id );
	}
	
	public boolean isModule(String id) {
		return this.modules.containsKey( id );
	}

}
