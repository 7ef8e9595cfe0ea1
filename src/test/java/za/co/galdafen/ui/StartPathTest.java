package za.co.galdafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;

import org.java.plugin.registry.Extension;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.ioc.ObjectContainer;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.Utils;
import za.co.pelvito.ISession;
import za.co.pelvito.Reactor;
import za.co.pelvito.base.CompoundBase;
import za.co.pelvito.meta.MetaBase;
import za.co.pelvito.util.MapConfig;

/**
 * The client's start after the DataCenter has named the practice database: log on (User.logon with
 * the MD5 digest LogonDialog sends), the practice read from the encrypted Practice1.cfg that
 * setup/client.sh writes, and the main menu built with the core plug-in's menu items loaded by
 * GaldaFen.loadPlugins from the application folder. The practice database test_logon is made here
 * from the practice schema files; the application folder is a temporary copy of what setup/client.sh lays out.
 */
public class StartPathTest {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432";
	private static final String DB = "test_logon";

	@BeforeClass
	public static void prepare() throws Exception {
		// Only the database's creation is needed here, so the connection is closed at once.
		MoneyTestDatabase.connect(DB, true).close();

		// The application folder as setup/client.sh lays it out: Practice1.cfg encrypted by Settings
		// from setup/client/Practice1.properties, and the plug-in folders with the core plug-in.
		File home = Files.createTempDirectory("startpath").toFile();
		Properties practice = new Properties();
		try (Reader r = new FileReader("setup/client/Practice1.properties")) {
			practice.load(r);
		}
		Settings settings = new Settings(new File(home, "Practice1.cfg").getPath(), true);
		for (String key : practice.stringPropertyNames()) {
			settings.putString(key, practice.getProperty(key));
		}
		settings.save("Practice Settings");
		File core = new File(home, "plugins/shared/za.co.galdafen.plugin.core");
		// Both folders must be created; && skips the second once the first fails, and the
		// assertion fails either way.
		assertTrue(core.mkdirs() && new File(home, "plugins/galdafen").mkdirs());
		Files.copy(new File("setup/client/plugins/shared/za.co.galdafen.plugin.core/plugin.xml").toPath(),
				new File(core, "plugin.xml").toPath());
		// The application folder and user.home both point at the temporary copy, which holds
		// Practice1.cfg and the plug-in folders.
		System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, home.getPath());
		System.setProperty("user.home", home.getPath());

		// GaldaFen.logon: the cache on the practice database the DataCenter named
		CacheManager.shutdown();
		Parameters.putString("Cache.LocalServerAlias", SERVER);
		CacheManager.setServerNumber(DB);
		CacheManager.startup();
	}

	@AfterClass
	public static void shutdown() throws Exception {
		CacheManager.shutdown();
	}

	private static boolean logon(String user, String password) throws Exception {
		// MD5 digest of the password's bytes, the form User.logon compares.
		byte[] hash = Encryptor.hashBytes(Utils.toByteArray(password.toCharArray()), "MD5");
		return User.logon(CacheManager.getConnection(), user, hash);
	}

	@Test
	public void seededAdministratorLogsOnToItsPractice() throws Exception {
		// The instance is cleared so that logon itself must set practice 1.
		Practice.setInstance(null);
		assertTrue(logon("ADMIN", "admin"));
		assertTrue(User.getCurrentUser().isAdministrator());
		assertEquals(1, Practice.getInstance().getId());
	}

	/** A wrong password, a name in another case than stored, and the support name without its code. */
	@Test
	public void logonIsRefusedWithoutTheRightNameAndPassword() throws Exception {
		assertFalse(logon("ADMIN", "wrong"));
		assertFalse(logon("admin", "admin"));
		assertFalse(logon("DEVELOPER", "admin"));
	}

	@Test
	public void practiceIsReadFromItsEncryptedSettingsFile() throws Exception {
		// Cleared so that getPractice reads the settings file rather than returning an instance
		// set earlier.
		Practice.setInstance(null);
		Practice practice = Practice.getPractice(1);
		assertNotNull("Practice1.cfg was not read", practice);
		assertEquals("Practice 1", practice.getName());
		assertEquals("0000001", practice.getNumber());
		assertEquals(Practice.TYPE_GP, practice.getType().getTypeCode());
		assertTrue(practice.isActive());
	}

	@Test
	public void mainMenuHasItsActionsAndThePluginItems() throws Exception {
		assertTrue(logon("ADMIN", "admin"));
		GaldaFen app = GaldaFen.getInstance();
		// A test run earlier may already have loaded the plug-ins. loadPlugins is private and is
		// reached by reflection only when no plug-in manager exists.
		if (app.getPluginManager() == null) {
			Method load = GaldaFen.class.getDeclaredMethod("loadPlugins", IObjectContainer.class);
			load.setAccessible(true);
			load.invoke(app, new ObjectContainer());
		}
		List<String> declared = new ArrayList<String>();
		for (Extension e : app.getPluginManager().getRegistry()
				.getExtensionPoint("za.co.galdafen.plugin.core", "mainMenuItem").getConnectedExtensions()) {
			declared.add(e.getParameter("class").valueAsString());
		}
		assertTrue(declared.contains(AboutAction.class.getName()));

		List<String> shown = new ArrayList<String>();
		for (ActionGroup group : new MainMenuStep().getActionGroups()) {
			for (Action action : group.getActions()) {
				shown.add(action.getClass().getName());
			}
		}
		// The shown list is the failure message, so a missing plug-in item can be seen.
		assertTrue(shown.toString(), shown.containsAll(declared));
		assertTrue(shown.contains("za.co.galdafen.billing.ui.BillPatientAction"));
		assertTrue(shown.contains("za.co.galdafen.patient.ui.RegisterPatientAction"));
		// administrators get Reports
		assertTrue(shown.contains(MainMenuStep.class.getName() + "$ReportsAction"));
	}

	/**
	 * The Reactor metadata setup/client.sh lays out, read as GaldaFen.startReactor reads it, declares
	 * the classes the client's Reactor sessions ask for (AccountRepository at logon, PatientRemover
	 * and Patient.getReactorReferrence).
	 */
	@Test
	public void reactorMetadataDeclaresTheClassesTheSessionsAskFor() throws Exception {
		Hashtable<Object, Object> table = new Hashtable<Object, Object>();
		table.put("za.co.pelvito.meta.codeBase", new File("setup/client").getAbsoluteFile().toURI() + "http");
		table.put("za.co.pelvito.meta.path", "xml/classes.xml");
		ISession session = new Reactor(new MapConfig(table), new MetaBase(new MapConfig(table)), new CompoundBase())
				.session();
		assertNotNull(session.face(Practice.META_PRACTICE));
		assertNotNull(session.face(Patient.META_PATIENT));
	}
}
