package za.co.pelvito.test;

import java.util.Properties;

import za.co.pelvito.IConfig;
import za.co.pelvito.IReactor;
import za.co.pelvito.Reactor;
import za.co.pelvito.base.CompoundBase;
import za.co.pelvito.base.legacy.LegacyBase;
import za.co.pelvito.base.peer.PeerBase;
import za.co.pelvito.cache.Synchroniser;
import za.co.pelvito.meta.MetaBase;
import za.co.pelvito.net.INet;
import za.co.pelvito.net.Net;
import za.co.pelvito.util.Config;
import za.co.pelvito.util.PropertiesConfig;

/**
 * Base class for testing reactor functionality.
 *
 */

public abstract class AbstractTest {

	/**
	 * Assigned by setUp; subclasses and tearDown use it, so setUp must run first or tearDown fails
	 * with a NullPointerException.
	 */
	protected IReactor reactor;
	
	/**
	 * Builds the reactor with its peer and legacy bases, registers their contexts and starts it.
	 * 
	 * @throws Exception
	 */
	public void setUp() throws Exception {
		INet inet = new Net();

		IConfig config = createConfig("galdafen");
		MetaBase imeta = new MetaBase(config);
		CompoundBase base = new CompoundBase();
		
		// One CompoundBase instance is shared by the reactor and every context registered below,
		// so bases added later are still seen through the reactor.
		reactor = new Reactor(config, imeta, base);
		
		reactor.setINet(inet);
		
		// Context for volatile nodes created during testing
		inet.registerContext("/volatile", reactor, base, new Object());

		// Tracks the most recently created peer base; the legacy base below is built on whichever
		// one this holds last.
		PeerBase originator = null;

		{
			config = createConfig("galdafen");
			PeerBase galdafen = originator = new PeerBase(config, imeta);
			
			base.addBase(galdafen);
			inet.registerContext("/galdafen", reactor, base, galdafen);
		}

		{
			// This config is always replaced inside the loop, so it only matters if the loop runs
			// zero times.
			config = createConfig("0" + 0);
			// With the bound of 1 this creates exactly one clinic, "/00", and it becomes the
			// originator for the legacy base.
			for (int i = 0; i < 1; i ++) {
				config = createConfig("0" + i);
				PeerBase clinic = originator = new PeerBase(config, imeta);
				
				base.addBase(clinic);
				inet.registerContext("/0" + i, reactor, base, clinic);
			}
		}

		{
			// Legacy base on top of the last registered peer base
			config = createConfig("00");
			LegacyBase level = new LegacyBase(config, imeta, originator);
			
			base.addBase(level);
			inet.registerContext("/L00", reactor, base, level);			
		}

		// Runs before startup so subclasses can load metadata and find bases while the reactor is
		// still stopped.
		initialize(reactor);
		
		reactor.startup();

		// Uses the config of the legacy base, the last one assigned above.
		Synchroniser.Configure(config, reactor);
	}

	private IConfig createConfig(String name) {
		Properties properties = new Properties();
		// Reference
		properties.put("context", "calma");
		properties.put("za.co.pelvito.cacheListen", false);
		// Base
		properties.put("za.co.pelvito.base.sql.SQLBase.user", "sa");
		properties.put("za.co.pelvito.base.sql.SQLBase.password", "<db-password>");
		// Each base name picks its own local PostgreSQL database, for example "00" gives
		// ".../5432/00".
		properties.put("za.co.pelvito.base.sql.SQLBase.jdbcURL", "jdbc:postgresql://127.0.0.1:5432/" + name);
		// Metabase
		properties.put("za.co.pelvito.meta.codeBase", getBaseUrl());
		properties.put("za.co.pelvito.meta.path", "GaldaFenTarget/http/xml/classes.xml");
		
		// System properties come first, so they can presumably override these test defaults from
		// the command line.
		return new Config(new PropertiesConfig(System.getProperties()), new PropertiesConfig(properties));
	}

	/**
	 * Code base URL of the metadata; can be overridden by a subclass.
	 * 
	 * @return
	 */
	protected String getBaseUrl() {
		return "file:///reactorware/dev.galdafen/head";
	}
	
	/**
	 * Initialize a test after configuration.
	 * 
	 * @throws Exception
	 */
	protected abstract void initialize(IReactor reactor) throws Exception;

	public void tearDown() throws Exception {
		reactor.shutdown();
	}

}
