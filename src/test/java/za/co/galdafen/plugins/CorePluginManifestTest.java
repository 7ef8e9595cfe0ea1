package za.co.galdafen.plugins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

import org.java.plugin.ObjectFactory;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.standard.StandardPluginLocation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.patient.ui.PatientUIShortcut;
import za.co.galdafen.practice.ui.PracticeOptionsEditor;
import za.co.galdafen.ui.navigation.NavigationServlet;

/**
 * The core plug-in that setup/client.sh puts in the application folder: it is published the way
 * GaldaFen.loadPlugins publishes it, and every class it registers is loaded the way the program
 * loads it (PluginHelper, the plug-in's class loader). A registration whose class is missing or is
 * not of its extension point's type fails here instead of at the client's start.
 */
public class CorePluginManifestTest {

	/**
	 * This is both the plug-in id and its folder name under plugins/shared.
	 */
	private static final String CORE = "za.co.galdafen.plugin.core";

	private static PluginManager manager;

	private static PluginHelper helper;

	@BeforeClass
	public static void publish() throws Exception {
		// The path is relative to the working folder, so these tests must run from the project
		// root.
		File folder = new File("setup/client/plugins/shared/" + CORE);
		assertTrue("missing " + folder.getAbsolutePath(), folder.isDirectory());
		manager = ObjectFactory.newInstance().createManager();
		// Only published here; activation is checked on its own in
		// corePluginActivatesWithoutAProductLicence.
		manager.publishPlugins(new PluginManager.PluginLocation[] { StandardPluginLocation.create(folder) });
		helper = new PluginHelper(manager);
	}

	@AfterClass
	public static void shutdown() {
		// manager stays null when publish fails before creating it.
		if (manager != null) {
			manager.shutdown();
		}
	}

	/** The licence check is skipped only for a plug-in naming no product; the name then comes from the caption. */
	@Test
	public void corePluginActivatesWithoutAProductLicence() throws Exception {
		PluginDescriptor descriptor = manager.getRegistry().getPluginDescriptor(CORE);
		assertNull(descriptor.getAttribute("productid"));
		assertNotNull(descriptor.getDocumentation().getCaption());
		manager.activatePlugin(CORE);
		assertTrue(manager.isPluginActivated(descriptor));
	}

	@Test
	public void registeredTypesLoadAndImplementTheirService() throws Exception {
		Collection<Extension> extensions = helper.getConnectedExtensions("registeredType");
		assertFalse(extensions.isEmpty());
		for (Extension extension : extensions) {
			Class<?> service = helper.getClassParameter(extension, "class");
			Class<?> implementation = helper.getClassParameter(extension, "implementation-class");
			// Without an implementation-class, only the service class is loaded.
			if (implementation != null) {
				assertTrue(extension.getId() + ": " + implementation.getName() + " is not a " + service.getName(),
						service.isAssignableFrom(implementation));
			}
		}
	}

	@Test
	public void classesOfTheOtherPointsLoadAsTheirPointsType() throws Exception {
		// A LinkedHashMap keeps the points in this order, so they are checked and reported as
		// listed.
		Map<String, Class<?>> types = new LinkedHashMap<String, Class<?>>();
		types.put("actions", Action.class);
		types.put("mainMenuItem", Action.class);
		types.put("placeAction", Action.class);
		types.put("navigationServlet", NavigationServlet.class);
		types.put("practiceOptionEditor", PracticeOptionsEditor.class);
		types.put("patientShortcut", PatientUIShortcut.class);
		List<String> checked = new ArrayList<String>();
		for (Map.Entry<String, Class<?>> point : types.entrySet()) {
			for (Extension extension : helper.getConnectedExtensions(point.getKey())) {
				Class<?> type = helper.getClassParameter(extension, "class");
				assertTrue(extension.getId() + ": " + type.getName() + " is not a " + point.getValue().getName(),
						point.getValue().isAssignableFrom(type));
				checked.add(extension.getId());
			}
		}
		// The points may all be empty and still pass the loop; requiring "about" shows extensions
		// were actually found.
		assertTrue(checked.contains("about"));
		// PatientUIShortcuts are built through this constructor (ChoosePatientStep)
		for (Extension extension : helper.getConnectedExtensions("patientShortcut")) {
			// getConstructor throws NoSuchMethodException when that constructor is missing, which
			// fails the test.
			helper.getClassParameter(extension, "class").getConstructor(za.co.galdafen.oaf.UIStep.class,
					za.co.galdafen.patient.Patient.class);
		}
	}

	/** Every extension point the client asks the registry for must be declared, or the registry throws. */
	@Test
	public void declaresThePointsTheStartReads() {
		for (String point : new String[] { "registeredType", "actions", "mainMenuItem", "placeAction", "navigationAction",
				"advertLink", "infocontent", "statusBarComponent", "navigationServlet", "alertType", "module",
				"contentHandler", "practiceOptionEditor", "variableProvider", "service", "serviceProvider" }) {
			// The point name is the message, so a failure names the undeclared point.
			assertNotNull(point, manager.getRegistry().getExtensionPoint(CORE, point));
		}
	}
}
