/*
 * Starts, runs and stops the desktop client through one lazily created application instance.
 * Startup parses command-line switches into a parameter map, makes sure connection parameters
 * exist, logs the user on, starts a reactor with a peer base and a legacy base for each server,
 * loads licensed plugins, registers services in an object container and the root node, and then
 * shows the main frame with a starting step. Order matters: start() must register the object
 * container and the reactor's meta and compound bases before logon() adds server bases and
 * plugins. Shutdown stops services in a fixed order that ends with the comms session and the
 * cache. Monitor commands arriving from the comms session become notification events or reactor
 * messages queued per context, such as "/42" and "/L42".
 */
package za.co.galdafen.ui;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.java.plugin.ObjectFactory;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginAttribute;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;
import org.java.plugin.standard.StandardPluginLocation;
import org.java.plugin.util.ExtendedProperties;
import org.jdesktop.swingx.error.ErrorInfo;
import org.jdesktop.swingx.error.ErrorReporter;

import za.co.galdafen.account.AccountRepository;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.comms.client.ClientCommsSession;
import za.co.galdafen.comms.client.CommsSessionEvent;
import za.co.galdafen.comms.client.custom.CustomMessage;
import za.co.galdafen.comms.client.custom.CustomMessageEvent;
import za.co.galdafen.comms.client.custom.CustomMessageListener;
import za.co.galdafen.comms.client.custom.CustomMessageProcessor;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.core.session.DataCenterQueueService;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.ioc.ObjectContainer;
import za.co.galdafen.ioc.ResolvingObjectFactory;
import za.co.galdafen.ioc.SingletonLifetimePolicy;
import za.co.galdafen.launcher.LauncherService;
import za.co.galdafen.notifications.NotificationController;
import za.co.galdafen.notifications.NotificationEvent;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.ApplicationFrame;
import za.co.galdafen.oaf.DefaultApplicationFrame;
import za.co.galdafen.oaf.EmailErrorReporter;
import za.co.galdafen.oaf.EscapeDialog;
import za.co.galdafen.oaf.ModuleManager;
import za.co.galdafen.oaf.StatusBarManager;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.alerts.AlertManager;
import za.co.galdafen.oaf.info.InfoComponent;
import za.co.galdafen.oaf.progress.BackgroundMonitorService;
import za.co.galdafen.oaf.progress.DefaultBackgroundMonitorService;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.oaf.services.ServiceManager;
import za.co.galdafen.oaf.variables.VariablesManager;
import za.co.galdafen.plugins.PluginHelper;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.practice.ui.RegisterPracticeStep;
import za.co.galdafen.printing.PrintServiceStarter;
import za.co.galdafen.reports.common.ReportRepository;
import za.co.galdafen.service.ServiceManagerImpl;
import za.co.galdafen.services.Scheduler;
import za.co.galdafen.services.TaskService;
import za.co.galdafen.services.impl.TaskServiceImpl;
import za.co.galdafen.tools.logmailer.SendMailDialog;
import za.co.galdafen.ui.launcher.GaldaFenLauncherService;
import za.co.galdafen.ui.navigation.NavigationService;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.StringEncryptor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;
import za.co.galdafen.variables.VariablesManagerImpl;
import za.co.pelvito.IBase;
import za.co.pelvito.IConfig;
import za.co.pelvito.IReactor;
import za.co.pelvito.ISession;
import za.co.pelvito.Meltdown;
import za.co.pelvito.Reactor;
import za.co.pelvito.base.CompoundBase;
import za.co.pelvito.base.legacy.LegacyBase;
import za.co.pelvito.base.peer.PeerBase;
import za.co.pelvito.cache.Synchroniser;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.meta.MetaBase;
import za.co.pelvito.net.INet;
import za.co.pelvito.net.Net;
import za.co.pelvito.postgres.PGMessage;
import za.co.pelvito.util.MapConfig;
import za.co.pelvito.util.PropertiesConfig;

/**
 * The application.
 */
public final class GaldaFen extends Application {

	/**
	 * Default identifier. doStartup and logon compare the current appId against it to decide
	 * whether the report scheduler starts and whether procedures are checked, and startReactor
	 * uses it as the local peer context name and as the reactor's registration name.
	 */
	public final static String APP_ID = "galdafen";

	protected ApplicationFrame createDefaultAppFrame() {
		// Supplies a MainFrame; showMainFrame later casts the application frame to MainFrame.
		return new MainFrame();
	}

	/**
	 * Constructor. Creates the application with its default name.
	 */
	protected GaldaFen() {
		super("GaldaFen CPS");
	}

	/** A logger for this class. */
	public final static Logger logger = Logger.getLogger(GaldaFen.class.getPackage().getName());
	/**
	 * Created lazily by getInstance and not replaced afterwards; launch configures and starts this
	 * same object.
	 */
	private static GaldaFen instance = null;
	/** Handler for error messages sent to the logger. */
	private Handler msgHandler;

	/** Number of milliseconds in one day. */
	public static final long INTERVAL = 1000L * 60L * 60L * 24L;

	/**
	 * Returns the single instance of this application.
	 */
	public static final synchronized GaldaFen getInstance() {
		// Synchronised lazy creation, so concurrent first calls still get one instance; the class
		// is final and its constructor protected, so code outside this package goes through here.
		if (instance == null) {
			instance = new GaldaFen();
		}
		return instance;
	}

	/**
	 * Returns a new logger for the package that contains the given object.
	 * 
	 * @param source
	 *          The source of an event.
	 */
	public static Logger getLogger(Object source) {
		// Each call looks the logger up by package name, so objects of one package share a logger;
		// an object whose class is in za.co.galdafen.ui gets the same logger as the static logger
		// field.
		return Logger.getLogger(source.getClass().getPackage().getName());
	}

	/**
	 * Main entry point.
	 * 
	 * @param args
	 *          Command line parameters.
	 */
	public static void main(final String[] args) {

		// Startup runs on the Swing event thread so dialogs and frames are created there; main
		// itself returns at once.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// False means the application is not running; only when a "-force-exit"
					// argument is present does the process then exit with status 1.
					if (!launch(args)) {
						for (String arg : args) {
							// "-force-exit" has no colon, so processArguments does not store it in
							// the parameter map; it is only checked here.
							if ("-force-exit".equals(arg)) {
								System.exit(1);
							}
						}
					}
				} catch (Exception e) {
					// Exceptions that escape launch's own catch, such as from argument parsing,
					// are shown in the shared exception dialog.
					Application.showException(e);
				}
			}
		});
	}

	/**
	 * Canonical resolution turns, for example, parent "app" and child "../lib" into an absolute
	 * file URI with the dot segments removed; getCanonicalFile may throw IOException.
	 */
	private final static String getURI(String parent, String child) throws IOException {
		return new File(parent, child).getCanonicalFile().toURI().toString();
	}

	private static void processArguments(final String[] args) {

		// Only switches of the form -key:value are kept; "-ignoreplugins:true" gives key
		// "ignoreplugins" and value "true". Because \w excludes the colon, the key ends at the
		// first colon and the value keeps any later colons.
		Pattern p = Pattern.compile("-(\\w+):(.+)");

		for (String arg : args) {
			Logger.getLogger("global").finer(arg);

			Matcher m = p.matcher(arg);

			if (m.matches()) {
				String key = m.group(1);
				String value = m.group(2);

				Logger.getLogger("global").finer(key);
				Logger.getLogger("global").finer(value);

				// A later switch with the same key overwrites an earlier one; values are stored as
				// strings and read back as "url" in doStartup and "ignoreplugins" in logon.
				getInstance().parameters.put(key, value);

				if (logger.isLoggable(Level.FINER)) {
					logger.finer(String.format("arg : key=%s, value=%s", key, value));
				}
			} else {
				// Arguments with no colon or no value, such as "-force-exit", land here and are
				// only logged.
				if (logger.isLoggable(Level.FINER)) {
					logger.finer(String.format("unrecognised command line option : %s", arg));
				}
			}
		}
	}

	private static final Object reactorLock = new Object();

	/**
	 * Preferences for escape key handling (store information about whether the
	 * dialog should cancel or not).
	 */
	public static Preferences prefs = Preferences.userNodeForPackage(EscapeDialog.class);
	/**
	 * Access to settings.
	 */
	private HashMap<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * Identifer of the application presented to the user (for
	 * multiple-personality support).
	 */
	private String appId = APP_ID;
	/**
	 * The first step to activate for the UI. If <code>null</code>, then
	 * {@link #getStartupStep()} will be used to retrieve one.
	 */
	private UIStep startupStep;

	public static boolean launch(final String[] args) {
		// Passes no startup step, so doStartup falls back to getStartupStep.
		return launch(null, args);
	}

	/**
	 * Launches the application.
	 * 
	 * @param args
	 *          Command line arguments
	 * @return If the application launched successfully.
	 */
	public static boolean launch(final UIStep step, String[] args) {
		// Passes no app id, name or login service, so the defaults already on the instance are
		// kept.
		return launch(null, null, step, args, null);
	}

	/**
	 * Launches the application.
	 * 
	 * @param args
	 *          Command line arguments
	 * @return If the application launched successfully.
	 */
	public static boolean launch(String appId, String name, final UIStep task, String[] args, LoginService loginService) {

		// The whole environment is dumped only when FINEST is enabled.
		if (LOG.isLoggable(Level.FINEST))
			LOG.finest(System.getenv().toString());

		// Arguments are parsed into the singleton's parameter map before startup so that doStartup
		// and logon can read them.
		processArguments(args);

		GaldaFen instance = getInstance();

		// Assigned unconditionally, so a null here clears any earlier login service and logon then
		// skips the extra authentication.
		instance.loginService = loginService;

		// Set name and ID of application presented to the user
		if (appId != null) {
			instance.appId = appId;
		}
		if (name != null) {
			// The inherited name keeps the constructor's value when no name is given.
			instance.name = name;
		}

		try {
			// The instance is registered with the base class before startup because code reached
			// from doStartup, such as startReactor, calls Application.getInstance().
			setInstance(instance);

			instance.doStartup(task);
		} catch (Throwable t) {
			// Startup failures are caught, not propagated; the returned flag is set only on
			// doStartup's last step, so any failure before it yields false.
			if (Application.getInstance() != null) {
				showThrowable(instance.appFrame, "Failed to start the application", t);
			}
		}

		return instance.isRunning();
	}

	/**
	 * Starts up the application. Depending on the successful processing of the
	 * startup phases and system environment, this may result in actually
	 * displaying the main application GUI frame on the screen or just let the
	 * application quit.
	 * 
	 * @param step
	 *          The step to activate for the UI.
	 */
	public boolean doStartup(UIStep step) {
		// start() covers Swing setup, parameters, the reactor and logon; if it fails nothing else
		// is attempted.
		if (!start()) {
			return false;
		}

		// With no practice after logon the user must pick one; the chosen practice is installed
		// and the frame opens on the registration step instead of the requested step. Choosing
		// none calls shutdown(), which ends with System.exit.
		if (Practice.getInstance() == null) {
			ChoosePracticeDialog dialog = new ChoosePracticeDialog();
			dialog.setVisible(true);
			if (dialog.getSelectedPractice() == null) {
				//If they don't choose a practice, shutdown the system
				shutdown();
				return false;
			} else {
				Practice.setInstance(dialog.getSelectedPractice());
				showMainFrame(new RegisterPracticeStep(Strings.getString("GaldaFen.RegisterPractice"), null));
			}
		} else {
			// A caller-supplied step wins and is also kept in startupStep, so a later
			// getStartupStep returns it.
			startupStep = (step == null ? getStartupStep() : step);
			showMainFrame(startupStep);
		}
		
		// The report scheduler runs only for the default "galdafen" app id, not for other
		// personalities.
		if(appId.equals(APP_ID)) {
			// Start our client scheduler
			TaskService manager = getManager(TaskService.class);
			// Scheduled reports are checked through the task service that logon registers under
			// TaskService.
			ScheduledReportChecker schedular = new ScheduledReportChecker();
			schedular.setTaskService(manager);
			schedular.start();
		}
		
		// A "-url:..." switch opens that address after startup on its own thread, so the event
		// thread is not held while browsing starts; failures are shown as an exception dialog.
		String url = (String)parameters.get("url");
		
		if (url != null) {
			new Thread(new Runnable() {
				public void run() {
					try {
						browseTo(url);
					} catch (Exception e) {
						showException(e);
					}
				}
			}).start();
		}
		
		// Environment details are published in the root node under "systeminfo".
		getRootNode().put("systeminfo", Environment.getEnvironment());

		// Reached only when every earlier step succeeded; launch returns this flag.
		isRunning = true;
		return true;
	}

	/**
	 * Starts up the application. Depending on the successful processing of the
	 * startup phases and system environment, this may result in actually
	 * displaying the main application GUI frame on the screen or just let the
	 * application quit.
	 * 
	 * @param step
	 *          The step to activate for the UI.
	 */
	protected boolean startup(UIStep step) {
		// Unlike doStartup, no practice is chosen here. A given step is shown only when both a
		// current user and a practice exist; with a null step no frame is shown at all, yet true
		// is returned.
		if (!start()) {
			return false;
		}

		if (step != null) {
			if ((User.getCurrentUser() == null) || (Practice.getInstance() == null)) {
				showError("This User is invalid or is not assigned to a Practice.\n\nPlease check with your Administrator for a valid Logon.");
				return false;
			} else {
				showMainFrame(step);
			}
		}

		return true;
	}

	public void showMainFrame(UIStep step) {
		// The application frame must be a MainFrame, and step must be non-null because activate is
		// called on it. The step is set before the frame becomes visible and is activated only
		// after it is shown.
		MainFrame appFrame = (MainFrame) getApplicationFrame();
		appFrame.setUiStep(step);
		showFrame(appFrame);

		step.activate();
	}

	private void showFrame(GaldaFenFrame appFrame) throws HeadlessException {

		// appFrame is stored first because loadAdvertsSidebarPlugin reaches the frame through
		// getMainFrame, which reads this field.
		this.appFrame = appFrame;

		loadAdvertsSidebarPlugin();

		appFrame.setVisible(true);
	}

	/**
	 * Starts up the application.
	 * 
	 * @return If the application was startup up successfully.
	 */
	private boolean start() {

		// Order matters: Swing is initialised before any dialog, the parameters file exists before
		// updateParameters reads it, and initialize must set started.
		initSwing();

		// Create parameters if the default parameters file does not exist
		if (!Parameters.exists()) {
			// With no parameters file the user fills in the dialog; if the file still does not
			// exist afterwards, startup stops.
			if (!setParameters()) {
				return false;
			}
		}

		updateParameters();

		initialize();

		// started is set by initialize; false ends startup before any handler, container or
		// reactor is created.
		if (!started) {
			return false;
		}

		// Pushing EventProcessor makes it the system event queue, so later AWT events pass through
		// it.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventProcessor());

		// Turns SEVERE records into dialogs: a record with a throwable gets the exception dialog,
		// any other gets an error dialog, and nothing is shown while showingMessage is true. close
		// and flush have nothing to release.
		msgHandler = new Handler() {
			@Override
			public void close() throws SecurityException {
			}

			@Override
			public void flush() {
			}

			@Override
			public void publish(LogRecord record) {
				if (!showingMessage && record.getLevel() == Level.SEVERE) {
					if (record.getThrown() != null) {
						Application.showThrowable(null, record.getMessage(), record.getThrown());
					} else {
						Application.showError(record.getMessage());
					}
				}
			}
		};
		// Attached to the za.co.galdafen logger, so SEVERE records from child loggers such as
		// za.co.galdafen.ui also reach it through parent handlers unless a child turns those off.
		Logger.getLogger("za.co.galdafen").addHandler(msgHandler);

		// The container must exist before startReactor, which fetches it through getManager and
		// registers the reactor, meta base and compound base in it.
		registerManager(IObjectContainer.class, new ObjectContainer());

		try {
			startReactor();

			IObjectContainer iObjectContainer = getManager(IObjectContainer.class);

			// ReportRepository is registered by type with no name, while the background monitor
			// service is registered as an existing instance.
			iObjectContainer.registerType(ReportRepository.class, null);
			iObjectContainer.register(BackgroundMonitorService.class, null, new DefaultBackgroundMonitorService());
		} catch (Exception exception) {
			// Any reactor or container failure is shown and stops startup.
			showException(exception);
			return false;
		}

		// Show logon window
		if ((User.getCurrentUser() == null) && !LogonDialog.logon()) {
			// The logon dialog appears only when no user is logged on yet. Cancelling it logs the
			// fact and ends the process with status 0, so start never returns false for a
			// cancelled logon.
			if (logger.isLoggable(Level.INFO)) {
				logger.info(Strings.getString("LoginCancelled"));
			}

			// Exit immediately
			System.exit(0);
		}

		return true;
	}

	private static void updateParameters() {
		// Force comms settings to use the customised default comms file
		System.setProperty("za.co.galdafen.comms.config.filename", "galdafen.cfg");

		// Missing data-center host and proxy port are copied from the local comms server settings,
		// and existing values are never overwritten; with only Comms.LocalServerPort set to
		// "7000", dataCenter.ProxyPort becomes "7000".
		if (Parameters.getString("dataCenter.Host") == null) {
			Parameters.putString("dataCenter.Host", Parameters.getString("Comms.LocalServerHost"));
		}
		if (Parameters.getInt("dataCenter.ProxyPort") == null) {
			Parameters.putString("dataCenter.ProxyPort", Parameters.getString("Comms.LocalServerPort"));
		}
		// The file is written only when a put changed something; a failed save is logged and
		// startup continues.
		if (Parameters.isDirty()) {
			try {
				Parameters.save();
			} catch (IOException e) {
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * Prefix prepended to a server number to construct the context name for a
	 * legacy base.
	 */
	private static final String LEGACY_PREFIX = "/L";

	/**
	 * Loads plugins for the application.
	 * 
	 * @throws IOException
	 */
	private void loadPlugins(IObjectContainer iObjectContainer) throws IOException {

		if (logger.isLoggable(Level.INFO)) {
			logger.info("Loading Plugins");
		}

		// Plugins come from two folders under the application folder: the shared one first, then
		// the application's own.
		File applicationFolder = Utils.getApplicationFolder();

		File userFolder = Utils.getUserFolder();

		File sharedFolder = new File(applicationFolder, "plugins/shared").getAbsoluteFile();
		File appPluginsFolder = new File(applicationFolder, "plugins/galdafen").getAbsoluteFile();

		// A fresh random runtime folder is used on each run, such as .galdafen/runtime/<uuid>
		// under the user folder, and is handed to the shading path resolver as its shadow folder.
		File runtimeFolder = new File(userFolder, String.format(".galdafen/runtime/%s", Utils.generateUUID()));

		ExtendedProperties props = new ExtendedProperties();
		props.put("org.java.plugin.PathResolver", "org.java.plugin.standard.ShadingPathResolver");
		props.put("org.java.plugin.standard.ShadingPathResolver.shadowFolder", runtimeFolder.getAbsolutePath());
		props.put("org.java.plugin.standard.ShadingPathResolver.unpackMode", "smart");

		// Each missing or uncreatable folder shows an error and calls shutdown(), which ends the
		// process with System.exit(0), so the checks after a failure are not reached.
		if (!sharedFolder.exists()) {
			showError("The GaldaFen shared plugins folder is missing or invalid.\nPlease contact GaldaFen support on 0800 555 0100 for assistance");
			shutdown();
		}

		if (!appPluginsFolder.exists()) {
			showError("The " + getName()
			    + " application plugins folder is missing or invalid.\nPlease contact GaldaFen support on 0800 555 0100 for assistance");
			shutdown();
		}

		if (!runtimeFolder.exists() && !runtimeFolder.mkdirs()) {
			showError("Failed to create the runtime plugin folder (" + runtimeFolder.getAbsolutePath()
			    + ")\nPlease contact GaldaFen support on 0800 555 0100 for assistance");
			shutdown();
		}

		// The plugin manager is built from these properties and registered in the container before
		// any plugin is published.
		pluginManager = ObjectFactory.newInstance(props).createManager();

		iObjectContainer.register(PluginManager.class, null, pluginManager);
		try {
			// Any exception is shown and stops loading, so a failure in the shared folder also
			// skips the application folder.
			loadPluginsFromDir(sharedFolder);
			if (appPluginsFolder.exists()) {
				loadPluginsFromDir(appPluginsFolder);
			}
		} catch (Exception exception) {
			showException(exception);
		} finally {
			// The shutdown hook is registered on every path, including failures; it runs
			// PluginFolderCleaner on the runtime folder when the JVM exits.
			cleanupOnExit(runtimeFolder);
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info("Plugins Loaded");
		}
	}

	private static void cleanupOnExit(File tempFolder) {
		Runtime.getRuntime().addShutdownHook(new Thread(new PluginFolderCleaner(tempFolder)));
	}

	private void loadPluginsFromDir(File dir) throws Exception {
		// One location slot per accepted file; loadPluginsFromLocation fills them in.
		File[] files = getPluginFiles(dir);
		PluginManager.PluginLocation[] locations = new PluginManager.PluginLocation[files.length];
		loadPluginsFromLocation(files, locations);
	}

	private static File[] getPluginFiles(File dir) {
		// Keeps non-hidden directories whose lowercase name does not end in "cvs", plus any entry
		// ending in ".jar": "reports" and "Billing.JAR" are kept, while "CVS" and "notes.txt" are
		// not.
		return dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				String name = file.getName().toLowerCase();
				return (file.isDirectory() && !file.isHidden() && !name.endsWith("cvs")) || name.endsWith(".jar");
			}
		});
	}

	private void loadPluginsFromLocation(File[] files, PluginManager.PluginLocation[] locations) throws Exception {
		// A location is built for every file before the single publishPlugins call.
		for (int i = 0; i < files.length; i++) {
			locations[i] = StandardPluginLocation.create(files[i]);
		}

		pluginManager.publishPlugins(locations);

		// The registry holds every published descriptor, so when the application folder is
		// processed the shared plugins are visited again along with the new ones.
		Iterator<?> it = pluginManager.getRegistry().getPluginDescriptors().iterator();

		ArrayList<String> badPlugins = new ArrayList<String>();

		ArrayList<String> validPlugins = new ArrayList<String>();

		String warningMsg = null;

		try {
			while (it.hasNext()) {
				PluginDescriptor element = (PluginDescriptor) it.next();

				if (logger.isLoggable(Level.INFO)) {
					logger.info("Loading Plugin " + element.getId());
				}

				ValidationResult result = null;

				// A plugin with a "productid" attribute is licence-checked before activation; one
				// without it is activated directly.
				PluginAttribute attr = element.getAttribute("productid");

				// The name shown to the user is the documentation caption when there is one,
				// otherwise the product id.
				String productName = element.getDocumentation() == null ? attr.getValue() : element.getDocumentation()
				    .getCaption();

				if (attr != null) {
					try {
						result = validateLicense(attr.getValue());

						// Warnings still let the plugin load: the message text, with the product
						// id replaced by the bold product name, is kept for one combined notice
						// after the loop.
						if (result != null && result.hasWarnings()) {
							validPlugins.add(result.getMessagesText().replaceAll(attr.getValue(), "<b>" + productName + "</b>"));
						}

						// Errors become a ValidationException so they take the same path as a
						// refusal from the server.
						if (result != null && result.hasErrors()) {
							throw new ValidationException(result.getMessagesText());
						}
					} catch (ValidationException e) {
						// The plugin is marked bad, the user is told it is disabled, and
						// activation is skipped. An IOException from the check is not caught here
						// and ends the loop.
						badPlugins.add(element.getId());

						showWarning(
								null,
								String
								    .format("<html><h4>%s</h4><p>License validation failed for %s (%s).<br>The plugin has been disabled.</p></html>",
								        e.getMessage().replaceAll(attr.getValue(), productName), productName, element.getId()));
						continue;
					}
				}

				// An activation failure marks only this plugin as bad; the other plugins keep
				// loading.
				try {
					pluginManager.activatePlugin(element.getId());
				} catch (PluginLifecycleException e) {
					showException(null, String.format("%s v%s failed to load", productName, element.getVersion().toString()), e,
					    false);

					badPlugins.add(element.getId());
				}

			}
		} finally {
			// Runs even when the loop ends with an exception. Each bad plugin is disabled if it
			// can be found and then unregistered; a failure to disable is only logged, and
			// unregistering still happens.
			for (String pluginId : badPlugins) {
				try {
					PluginManager mgr = pluginManager;
					mgr.disablePlugin(mgr.getPlugin(pluginId).getDescriptor());
				} catch (Exception e) {
					LogUtils.logThrowable(Level.WARNING, e);
				}

				pluginManager.getRegistry().unregister(new String[] { pluginId });
			}
		}

		// All expiry warnings go into one HTML message with one line per plugin, so two expiring
		// plugins give a heading followed by two lines.
		if (validPlugins.size() > 0) {
			warningMsg = "<html><h4>License About to Expire</h4><br>";

			for (String str : validPlugins) {
				warningMsg += str + "<br>";
			}

			warningMsg += "<br></html>";

			showWarning(null, warningMsg);
		}
	}

	private static ValidationResult validateLicense(String productId) throws ValidationException, IOException {

		// The request body is the product id in modified UTF-8 (a two-byte length, then the
		// bytes), sent as a "galdafen.checklicense" custom message.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeUTF(productId);

		final ArrayList<CustomMessageEvent> replies = new ArrayList<CustomMessageEvent>();

		CustomMessage msg = new CustomMessage();
		msg.setRequestType("galdafen.checklicense");
		// Length and data are taken before the streams are closed; closing a byte-array stream
		// discards nothing already written.
		msg.setLen(baos.size());
		msg.setData(baos.toByteArray());

		dos.close();
		baos.close();

		// Each call gets a new processor and listener, and the listener only appends replies to
		// the local list.
		CustomMessageProcessor processor = new CustomMessageProcessor(CommsSession.getInstance());
		processor.addMessageListener(new CustomMessageListener() {
			public void messageUpdated(CustomMessageEvent event) {
				replies.add(event);
			}
		});

		processor.sendMessage(msg);

		ValidationResult result = null;

		// Reads, in order, the replies collected by the time sendMessage returns. Code 11 becomes
		// an IOException, any code other than 1 becomes a ValidationException, and code 1 with
		// sub-code 2 or 3 returns a warning or error result; code 1 with any other sub-code moves
		// on to the next reply. With no such reply the result stays null, which the caller treats
		// as no problem.
		for (CustomMessageEvent event : replies) {
			if (event.getCode() == 11) {
				// Let the caller know
				throw new IOException(event.getMessageText());
			}

			if (event.getCode() != 1) {
				throw new ValidationException(event.getMessageText());
			} else {
				if (event.getSubCode() == 2) {
					result = Utils.stringToValidationResult(event.getMessageText(), Severity.WARNING);
					return result;
				} else if (event.getSubCode() == 3) {
					result = Utils.stringToValidationResult(event.getMessageText(), Severity.ERROR);
					return result;
				}
			}
		}

		return result;
	}

	private static boolean setParameters() {

		new ParametersDialog().setVisible(true);
		// Parameters default file must not longer be missing
		return Parameters.exists();
	}

	public void shutdown() {
		// This form always exits the process once services are stopped.
		shutdown(true);
	}

	/**
	 * Shuts down the application.
	 */
	public void shutdown(final boolean exitAfter) {

		// TODO: trap any exceptions to avoid disrupting the shutdown

		isRunning = false;

		// isRunning is cleared and the visible frame disposed before any service is stopped.
		if ((appFrame != null) && appFrame.isVisible()) {
			appFrame.dispose();
		}

		// The worker cannot be interrupted and stops services in a fixed order: UI step,
		// log-to-dialog handler, launcher, navigation, plugins, scheduler, notifications,
		// printing, task service, reactor, comms session and finally the cache. The first argument
		// of each fireProgressUpdated is the progress value shown.
		new ProgressDialog(null, new ProgressWorker() {

			public String getDescription() {
				return "Shutting Down";
			}

			public boolean isInteruptable() {
				return false;
			}

			@Override
			public void run() {

				if (logger.isLoggable(Level.INFO)) {
					logger.info(Strings.getString("ShuttingDown"));
				}
				// The step is cleared through setUiStep(null) on the main frame; a failure is
				// logged so shutdown continues.
				try {
					// Remove the main step from the frame
					if (getMainFrame() != null)
						setUiStep(null);
				} catch (Exception e1) {
					LogUtils.logThrowable(e1);
				}

				fireProgressUpdated(10, "Shutting down Logging System");
				// The handler is removed early, so SEVERE records logged by the later steps no
				// longer pop up dialogs.
				Logger.getLogger("za.co.galdafen").removeHandler(msgHandler);

				fireProgressUpdated(11, "Shutting down Launcher Service");
				GaldaFenLauncherService launcher = getManager(GaldaFenLauncherService.class);
				if (launcher != null) {
					// Both exceptions and errors from the launcher are logged so the remaining
					// steps still run.
					try {
						launcher.shutdown();
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Failed to stop GaldaFen Launcher service", e);
					} catch (Error e) {
						logger.log(Level.SEVERE, "Failed to stop GaldaFen Launcher service", e);
					}
				}
				fireProgressUpdated(12, "Shutting down Navigation Service");
				NavigationService navigation = getManager(NavigationService.class);
				if (navigation != null) {
					navigation.shutdown();
				}

				fireProgressUpdated(14, "Shutting down Plugins");
				// pluginManager is null when plugins were never loaded, for example with
				// -ignoreplugins:true.
				if (pluginManager != null) {
					try {
						pluginManager.shutdown();
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Failed to stop plugin manager", e);
					}
				}

				fireProgressUpdated(18, "Closing Scheduler");
				Scheduler.getInstance().shutdown();

				fireProgressUpdated(22, "Closing Notification Server");
				NotificationController.getInstance().shutdown();

				fireProgressUpdated(22, "Closing Printer Service");
				PrintServiceStarter.getInstance().shutdown();

				fireProgressUpdated(24, "Shutting down Task Service");
				// The task service is cast to TaskServiceImpl because stop is called on the
				// implementation.
				TaskServiceImpl taskService = (TaskServiceImpl) getManager(TaskService.class);
				if (taskService != null) {
					taskService.stop();
				}

				fireProgressUpdated(25, "Shutting down the reactor");
				// The reactor is stopped before the comms session and the cache are closed.
				GaldaFen.this.shutdownReactor();

				fireProgressUpdated(30, "Disconnecting from DataCenter");

				CommsSession.getInstance().shutdown();

				fireProgressUpdated(35, "Shutting down Databse Connections");
				try {
					// A cache failure is logged, and the worker still reports completion.
					CacheManager.shutdown();

				} catch (CacheException e) {
					logger.log(Level.SEVERE, "Failed to shutdown CacheManager", e);
				}

				fireProgressUpdated(100, "Exiting Application");

			}
		}).doWork();

		// With false the process is left running after the services stop.
		if (exitAfter) {
			System.exit(0);
		}
	}

	public static GaldaFenFrame getMainFrame() {
		// Casts the stored frame; returns null until a frame has been stored.
		return (GaldaFenFrame) getInstance().appFrame;
	}

	public User getUser() {
		return User.getCurrentUser();
	}

	public static void showRuntimeError(Component parent, Error error) {
		// The error is shown first, then the application shuts down and exits, whatever the error
		// was.
		showThrowable(parent, null, error);
		GaldaFen.getInstance().shutdown();

	}

	public static void showRuntimeError(Error error) {
		// Same as above, but the dialog is parented to the main frame.
		showThrowable(GaldaFen.getMainFrame(), null, error);
		GaldaFen.getInstance().shutdown();
	}

	public static Object[][] getStringList(String name) throws CacheException {
		return CacheManager.getCachedData(name, 0);
	}

	/**
	 * Optional extra authentication set by launch; logon consults it only after the local user
	 * logon succeeds.
	 */
	private LoginService loginService;

	boolean logon(String username, byte[] password) {

		// Connect to the database and verify username
		if (logger.isLoggable(Level.INFO)) {
			logger.info(Strings.getString("LogonDialog.ConnectingToLocalCache"));
		}
		try {
			// The local cache database must start before the user can be checked; a missing JDBC
			// driver, an SQL error or any other exception is logged and fails the logon.
			CacheManager.startup();
		} catch (java.lang.ClassNotFoundException xClassNotFound) {
			logger.severe(Strings.getString("LogonDialog.FailedToLoadJdbcDriver"));
			logger.throwing(this.getClass().getName(), "actionPerformed", xClassNotFound);
			return false;
		} catch (SQLException e) {
			logger.severe(Strings.getString("LogonDialog.FailedToConnectToCache"));
			LogUtils.logThrowable(Level.INFO, e);
			return false;
		} catch (Exception e) {
			LogUtils.logException(LOG, e);
			return false;
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info(Strings.getString("LogonDialog.Connected"));
			logger.info(Strings.getString("GaldaFen.VerifyingUserName"));
		}

		// Login to the Practice

		if (!User.logon(username, password)) {
			// A wrong user name or password shows an error; the extra login service is consulted
			// only after this check passes.
			showError((JFrame) null, Strings.getString("GaldaFen.LogonFailed"));
			return false;
		}

		if (loginService != null) {
			if (!loginService.authenticate(username, password)) {
				return false;
			}
		}

		// Start the scheduler
		Scheduler.getInstance().startup();

		//Start the notification controller
		NotificationController.getInstance().startUp();
		
		// Start the print service
		PrintServiceStarter.getInstance().startUp();

		// The practice is stored under "practice" in the root node and read back below to build
		// the account repository.
		getRootNode().put("practice", Practice.getInstance());

		// If the user declines after a time mismatch, the logon ends; by then the scheduler,
		// notifications and printing have already started.
		if (!checkSystemTime()) {
			return false;
		}

		// Check that procedures exist
		if (appId.equals(APP_ID)) {
			// Only the default app id checks that procedures exist for the practice's discipline.
			if (!proceduresExist()) {
				return false;
			}
		}

		try {
			IObjectContainer container = getManager(IObjectContainer.class);
			// The comms session and a cached thread pool are made available through the container.
			container.register(ClientCommsSession.class, null, CommsSession.getInstance());
			container.register(ExecutorService.class, null, Executors.newCachedThreadPool());

			// Adds the peer base and, because peerOnly is false, the legacy base for this server;
			// the two contexts registered there are then stored in the root node, named "/42" and
			// "/L42" for server "42".
			addReactorBase(CacheManager.getServerNumber(), false);

			getRootNode().put("galdafen.reactor.reactorContext",
			    reactor.getINet().getContext("/" + CacheManager.getServerNumber()));

			getRootNode().put("galdafen.reactor.legacyContext",
			    reactor.getINet().getContext(LEGACY_PREFIX + CacheManager.getServerNumber()));

			// Create account repository

			Practice practice = (Practice) getRootNode().get("practice");

			// The repository is built on the legacy context's leaf, cast to LegacyBase; with no
			// practice it is skipped with a warning.
			if (practice != null) {
				AccountRepository accountRepository = new AccountRepository(reactor, (LegacyBase) ((INet.IContext) getRootNode()
				    .get("galdafen.reactor.legacyContext")).leaf(), practice);

				getRootNode().put("galdafen.account.repository", accountRepository);
			} else {
				LOG.warning("No practice found. Account repository not registered.");
			}

			// The dependency check is skipped only in the test mode named here, exactly as
			// spelled.
			if (!Utils.isTestMode("Depenencies")) {
				if (!checkDependencies()) {
					return false;
				}
			}

			// Plugins load unless the "ignoreplugins" parameter parses as true. Boolean.valueOf
			// ignores case, so "-ignoreplugins:TRUE" also skips them, and a missing parameter is
			// null, which parses as false.
			if (!Boolean.TRUE.equals(Boolean.valueOf((String) parameters.get("ignoreplugins")))) {
				loadPlugins(container);
				registerPluginTypes(container);
			}

			// Managers are registered by interface type; VariablesManager is also registered in
			// the container.
			ModuleManager moduleManager = ModuleManagerImpl.getInstance();

			registerManager(ModuleManager.class, moduleManager);
			registerManager(ServiceManager.class, ServiceManagerImpl.getInstance());
			registerManager(AlertManager.class, AlertManagerImpl.getInstance());
			registerManager(VariablesManager.class, VariablesManagerImpl.getInstance());
			registerManager(StatusBarManager.class, StatusBarManagerImpl.getInstance());
			registerManager(ContentHandlerManager.class, ContentHandlerManagerImpl.getInstance());

			container.register(VariablesManager.class, null, VariablesManagerImpl.getInstance());

		} catch (Exception e) {
			// Any failure in this block, plugin loading included, is shown and fails the logon.
			GaldaFen.showException(e);
			return false;
		}

		// Start the task service
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Starting Task Service");
		}

		// The task service is started before the launcher service that is built on it, and the
		// navigation service is built on the launcher's inner service, so these steps must stay in
		// this order.
		TaskServiceImpl schedule = new TaskServiceImpl();

		schedule.start();

		registerManager(TaskService.class, schedule);

		// startup launcher service

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Starting Launcher Service");
		}
		GaldaFenLauncherService launcherService = new GaldaFenLauncherService(schedule);
		try {
			// A launcher start failure is shown and fails the logon before anything else is
			// registered.
			launcherService.startUp();
		} catch (Exception exception) {
			showException(exception);
			return false;
		}
		// Both the wrapper and its inner launcher service are registered, under different types.
		registerManager(GaldaFenLauncherService.class, launcherService);
		registerManager(LauncherService.class, launcherService.getLauncherService());

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Starting Naigation Service");
		}
		NavigationService naviagtionService = new NavigationService(launcherService.getLauncherService());
		naviagtionService.startUp();
		registerManager(NavigationService.class, naviagtionService);

		return true;
	}

	/**
	 * Registers the types connected to the "registeredType" extension point
	 * with the DI container.
	 */
	private void registerPluginTypes(IObjectContainer container) throws Exception, ClassNotFoundException {
		// Each "registeredType" extension names a service class, an optional implementation class,
		// a name and a policy; the policy "singleton" gives a SingletonLifetimePolicy, and any
		// other value gives none.
		PluginHelper helper = new PluginHelper(getPluginManager());

		for (Extension extension : helper.getConnectedExtensions("registeredType")) {
			SingletonLifetimePolicy policy = null;

			if ("singleton".equals(helper.getStringParameter(extension, "policy"))) {
				policy = new SingletonLifetimePolicy();
			}

			Class serviceClass = helper.getClassParameter(extension, "class");

			Class implementationClass = helper.getClassParameter(extension, "implementation-class");
			String id = helper.getStringParameter(extension, "name");

			// When a distinct implementation is given, the implementation is registered under the
			// name and the service type gets a ResolvingObjectFactory built from that class and
			// name. Service Foo with implementation FooImpl and name "x" thus yields two
			// registrations named "x".
			if ((implementationClass != null) && !serviceClass.equals(implementationClass)) {
				container.registerType(implementationClass, id, policy);
				container.registerType(serviceClass, id, policy, new ResolvingObjectFactory(implementationClass, id));
			} else {
				container.registerType(serviceClass, id, policy);
			}
		}
	}

	private boolean checkDependencies() throws IOException {

		if (logger.isLoggable(Level.INFO)) {
			logger.info("Checking dependencies...");
		}

		// Setting the system property development.ignoredependencies to exactly "true" skips the
		// check; the comparison is case-sensitive.
		if ("true".equals(System.getProperty("development.ignoredependencies", "false"))) {
			return true;
		}

		ValidationResult result = null;
		String errorMessage = "Database Upgrade";
		String token = "5.3.7";
		int timeout = 90;

		try {
			// A null result means no usable reply arrived and blocks startup. Warnings are shown
			// but allowed; errors are shown and block.
			result = checkVersion(errorMessage, token, timeout);

			if (result == null) {
				showError("Failed to check Dependancies");
				return false;
			}

			if (result.hasWarnings()) {
				showWarning(result.getMessagesText());
			}

			if (result.hasErrors()) {
				showError(result.getMessagesText());
				return false;
			}

			return true;
		} catch (ValidationException e) {
			// A refusal from the server is shown as a validation error and also blocks startup.
			showValidationError(e.getMessage());
		}

		return false;
	}

	private ValidationResult checkVersion(String errorMessage, String token, int timeout) throws IOException,
	    ValidationException {

		ValidationResult result = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
		DataOutputStream dos = new DataOutputStream(baos);

		// The request carries the window title, the label, the token and the timeout, in that
		// order: three UTF strings and a four-byte int.
		dos.writeUTF(getTitle());

		dos.writeUTF(errorMessage);
		dos.writeUTF(token);
		dos.writeInt(timeout);

		final ArrayList<CustomMessageEvent> replies = new ArrayList<CustomMessageEvent>();

		CustomMessage msg = new CustomMessage();
		msg.setRequestType("galdafen.checkversion");
		msg.setLen(baos.size());
		msg.setData(baos.toByteArray());

		dos.close();
		baos.close();

		CustomMessageProcessor processor = new CustomMessageProcessor(CommsSession.getInstance());
		processor.addMessageListener(new CustomMessageListener() {
			public void messageUpdated(CustomMessageEvent event) {
				replies.add(event);
			}
		});

		processor.sendMessage(msg);

		// Replies are handled as in validateLicense, except that sub-code 1 returns
		// ValidationResult.EMPTY, so the check passes.
		for (CustomMessageEvent event : replies) {
			if (event.getCode() == 11) {
				// Let the caller know
				throw new IOException(event.getMessageText());
			}

			if (event.getCode() != 1) {
				throw new ValidationException(event.getMessageText());
			} else {
				if (event.getSubCode() == 2)
					return Utils.stringToValidationResult(event.getMessageText(), Severity.WARNING);
				else if (event.getSubCode() == 3)
					return Utils.stringToValidationResult(event.getMessageText(), Severity.ERROR);
				else if (event.getSubCode() == 1)
					return ValidationResult.EMPTY;
			}
		}
		return result;
	}

	private static boolean proceduresExist() {

		// The practice must exist and have its configuration before procedures are looked up.
		if ((Practice.getInstance() == null) || !Practice.getInstance().configExists()) {
			showError("Failed to find the Configuration file for this practice.");
			return false;
		}

		// The SQL text comes from the "Procedures.Exist" resource, with the practice's discipline
		// as its parameter.
		String sql = za.co.galdafen.data.Strings.formatString("Procedures.Exist", new Object[] { SQLUtils.valueToParam(Practice.getInstance()
		    .getType().getDiscipline()) });
		int res = 0;
		try {
			// A failed lookup names the practice type and discipline in the error; a cache error
			// is shown and also gives false.
			boolean exists = CacheManager.exists(sql);

			if (!exists) {
				showError(Strings.formatString("ProceduresNotFound.Logon", Practice.getInstance().getType().getName(), Practice
				    .getInstance().getType().getDiscipline()));
			}

			return exists;
		} catch (CacheException xce) {
			showException(xce);
		}
		return false;
	}

	private static boolean checkSystemTime() {
		// The server's current timestamp is read through the cache database.
		Date currentDate = (Date) CacheManager.executeScalar(MessageFormat.format("SELECT CURRENT_TIMESTAMP", SQLUtils
		    .valueToParam(new Date())));

		// Whole hours between the workstation and the server time
		if (((Calendar.getInstance().getTime().getTime() - currentDate.getTime()) / (1000L * 60L * 60L)) != 0) {
			// The millisecond difference is divided by 3,600,000 and truncated toward zero, so
			// only a difference of a full hour or more, either way, prompts the user: 59 minutes
			// gives 0 and passes, 61 minutes gives 1 and asks. Declining ends the logon.
			if (GaldaFen.showConfirmation(
			    "The workstation date differs from the Server date by more than one hour.\nDo you want to continue?",
			    "Date Error") != JOptionPane.YES_OPTION) {
				return false;
			}
		}

		return true;
	}

	@SuppressWarnings({ "unchecked" })
	private void startReactor() throws Exception {

		IObjectContainer container = getManager(IObjectContainer.class);

		// The net is created before any base because createPeerBase and createLegacyBase register
		// their contexts on reactorNet.
		reactorNet = new Net();

		String codeBase = Utils.getApplicationFolder().toURI().toString();
		String xmlPath = "xml/classes.xml";

		Hashtable<Object, Object> table = new Hashtable<Object, Object>();
		// The meta base gets a code base built from the application folder URI, and the relative
		// path xml/classes.xml.
		table.put("za.co.pelvito.meta.codeBase", codeBase + "http");
		table.put("za.co.pelvito.meta.path", xmlPath);

		MetaBase metaBase = new MetaBase(new MapConfig(table));

		CompoundBase compoundBase = new CompoundBase();

		// A fresh table for the reactor; the same table later configures the Synchroniser, so both
		// see the same settings.
		table = new Hashtable<Object, Object>();

		table.put("za.co.pelvito.cacheListen", "true");
		table.put("za.co.pelvito.dataSynchroService", DataCenterQueueService.class.getName());
		table.put("context", APP_ID);

		// The reactor is assigned before addReactorBase because each registered context stores the
		// current reactor reference. The local peer context uses APP_ID as its server number, so
		// its JDBC URL ends in "/galdafen" and no legacy base is made.
		reactor = new Reactor(new MapConfig(table), metaBase, compoundBase);

		//Add a local peer context
		addReactorBase(APP_ID, true, metaBase, compoundBase);

		// The net is attached and the reactor started only after the local base exists.
		reactor.setINet(reactorNet);

		reactor.startup();

		// Configured after startup, with the same table the reactor received.
		Synchroniser.Configure(new MapConfig(table), reactor);

		//Begin container registrations
		container.register(IReactor.class, APP_ID, reactor);
		// logon's addReactorBase later resolves the meta base and compound base registered here.
		container.register(IMetaBase.class, null, metaBase);
		container.register(CompoundBase.class, null, compoundBase);

		Application.getInstance().getRootNode().put("galdafen.reactor", reactor);
		Application.getInstance().getRootNode().put("galdafen.reactor.session", reactor.session());

		// A separate writable session is kept under "galdafen.reactor.volatileSession", alongside
		// the reactor's main session.
		ISession session = reactor.session().newSession();
		session.setReadOnly(false);
		Application.getInstance().getRootNode().put("galdafen.reactor.volatileSession", session);
	}

	private void addReactorBase(String serverNumber, boolean peerOnly) throws Exception {
		// Fetches the meta and compound bases from the container, so it works only after
		// startReactor has registered them.
		IObjectContainer container = getManager(IObjectContainer.class);

		IMetaBase metaBase = container.resolve(IMetaBase.class);
		CompoundBase compoundBase = container.resolve(CompoundBase.class);

		addReactorBase(serverNumber, peerOnly, metaBase, compoundBase);
	}

	private void addReactorBase(String serverNumber, boolean peerOnly, IMetaBase metaBase, CompoundBase compoundBase) {

		// When Cache.LocalServerAlias is unset, the JDBC prefix defaults to a local PostgreSQL
		// server; createBaseConfig appends the server number for each base.
		String jdbcURL = Parameters.getString("Cache.LocalServerAlias", "jdbc:postgresql://localhost:5432");

		IBase peerBase = createPeerBase(jdbcURL, metaBase, compoundBase, serverNumber);

		/* A legacy base is only added when not restricted to a peer base */
		if (!peerOnly) {
			// The legacy base receives the peer base just created.
			createLegacyBase(jdbcURL, metaBase, compoundBase, serverNumber, peerBase);
		}
	}

	private static Dictionary<String, ?> toDictionary(IConfig config) {
		// Copies every key of the config. Hashtable rejects null values, so a key mapped to null
		// throws NullPointerException; the unchecked double cast treats the key set as strings.
		Hashtable<String, Object> table = new Hashtable<String, Object>(config.size());
		for (String key : (Set<String>) (Set) config.keySet()) {
			table.put(key, config.get(key));
		}
		return table;
	}

	/**
	 * Holds every context registered by the base factories and is read by handleMonitorCommand; it
	 * is null before startReactor.
	 */
	private Net reactorNet;

	/**
	 * Set in startReactor and cleared by shutdownReactor.
	 */
	private IReactor reactor;

	private IBase createLegacyBase(String jdbcURL, IMetaBase metaBase, CompoundBase compoundBase, String serverNumber,
	    IBase peerBase) {
		LegacyBase legacyBase = new LegacyBase(createBaseConfig(jdbcURL, serverNumber), metaBase, peerBase);

		compoundBase.addBase(legacyBase);

		// Registered under "/L" plus the server number, such as "/L42", holding the reactor, the
		// compound base and the legacy base.
		reactorNet.registerContext(LEGACY_PREFIX + serverNumber, new Object[] { reactor, compoundBase, legacyBase });
		return legacyBase;
	}

	private IBase createPeerBase(String jdbcURL, IMetaBase metaBase, CompoundBase compoundBase, String serverNumber) {
		PeerBase peerBase = new PeerBase(createBaseConfig(jdbcURL, serverNumber), metaBase);

		compoundBase.addBase(peerBase);

		// Registered under "/" plus the server number, such as "/42"; the peer base is added to
		// the compound base before any legacy base.
		reactorNet.registerContext("/" + serverNumber, new Object[] { reactor, compoundBase, peerBase });
		return peerBase;
	}

	private static PropertiesConfig createBaseConfig(String jdbcURL, String serverNumber) {
		Properties props = new Properties();

		// User name and password fall back to built-in defaults when unset; the password is stored
		// encrypted and decrypted here.
		props.put("za.co.pelvito.base.sql.SQLBase.user", Parameters.getString("Cache.userName", "sa"));
		props.put("za.co.pelvito.base.sql.SQLBase.password", StringEncryptor.decrypt(Parameters.getString("Cache.passwordhash",
		    "NQnNgU0sDQgM48IdAYrbgg==")));
		// The URL is the alias, a slash and the server number.
		props.put("za.co.pelvito.base.sql.SQLBase.jdbcURL", String.format("%s/%s", jdbcURL, serverNumber));

		props.put("context", serverNumber);

		//TODO: Consider tuning this in some way.
		props.put("za.co.pelvito.base.Executor.corePoolSize", "1");
		// Both executor pool sizes are set to one.
		props.put("za.co.pelvito.base.Executor.maximumPoolSize", "1");

		return new PropertiesConfig(props);
	}

	private static void setSystemPropertyDefault(String propertyName, String defaultValue) {
		// Only fills in a missing value; a property already set, for example on the command line,
		// is kept.
		if (System.getProperty(propertyName) == null) {
			System.setProperty(propertyName, defaultValue);
		}
	}

	public static URL getResource(String name) {
		// Resolved by Class.getResource, so a name without a leading slash is relative to this
		// class's package.
		return GaldaFen.class.getResource(name);
	}

	public String getStringResource(String name) {
		return Strings.getString(name);
	}

	public static void showInformation(Component parent, String message, String title) {
		showMessage(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showInformation(String message, String title) {
		showMessage(message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public boolean startup(final GaldaFenFrame frame, final UIStep step) {
		// Runs the same start() path. The frame is shown later on the event thread, so true is
		// returned before it is visible, and nothing is shown for a null step.
		if (!start()) {
			return false;
		}
		// We do this in a separate thread so that Validation Results appear under
		// the "Green Dots" target component
		if (step != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Same order as showMainFrame: set the step, show the frame, then activate.
					frame.setUiStep(step);
					showFrame(frame);
					step.activate();
				}
			});
		}
		return true;
	}

	/**
	 * Loaded once from shortcuts.cfg on the first lookup and reused afterwards.
	 */
	private Properties shortcutKeys;

	public KeyStroke getShortcutKey(String action) {

		// The file is read from the working directory. A missing file leaves an empty table, other
		// read errors are shown, and the stream is closed in every case.
		if (shortcutKeys == null) {
			shortcutKeys = new Properties();

			FileInputStream fis = null;

			try {
				fis = new FileInputStream("shortcuts.cfg");
				shortcutKeys.load(fis);
			} catch (FileNotFoundException e) {
				// Do Nothing
			} catch (IOException e1) {
				showException(e1);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						LogUtils.logException(e1);
					}
					fis = null;
				}
			}
		}

		String shortcut = null;

		// A user preference for the action overrides the file, so a preference of "control S" wins
		// over the file's entry; KeyStroke.getKeyStroke returns null for a malformed string.
		if (prefs != null) {
			shortcut = prefs.get(action, null);
		}

		if (shortcut == null) {
			shortcut = shortcutKeys.getProperty(action);
		}

		return shortcut == null ? null : KeyStroke.getKeyStroke(shortcut);
	}

	/**
	 * The plugin manager.
	 */
	private PluginManager pluginManager;

	/**
	 * Gets access to the plugin manager.
	 * 
	 * @return The plugin manager.
	 */
	public PluginManager getPluginManager() {
		// Null until loadPlugins runs, and logon skips loadPlugins when ignoreplugins is true.
		return pluginManager;
	}

	/**
	 * Gets access to the plugin registry.
	 * 
	 * @return The plugin registry.
	 */
	public PluginRegistry getPluginRegistry() {
		// Throws NullPointerException when no plugin manager exists.
		return getPluginManager().getRegistry();
	}

	/**
	 * Returns the application parameters.
	 */
	public HashMap<String, Object> getParameters() {
		// Returns the live map, not a copy, so changes affect later reads.
		return parameters;
	}

	/**
	 * Browses to a URL using the standard browser.
	 * 
	 * @param urlSpec
	 *          The URL to browse to.
	 */
	@Override
	public void browseTo(String urlSpec) throws IOException, URISyntaxException {
		// A relative spec such as "help/index.html" resolves against the application base URL by
		// the URL constructor's rules; an absolute spec replaces the base.
		browseTo(new URL(getApplicationBaseURL(), urlSpec));
	}

	/**
	 * Gets the UI step to active for application startup.
	 */
	protected UIStep getStartupStep() {
		// Falls back to the main menu and caches it; doStartup may already have stored a caller's
		// step here.
		if (startupStep == null) {
			startupStep = new MainMenuStep();
		}
		return startupStep;
	}

	@Override
	public void setUiStep(UIStep step) {
		// Delegates to the main frame, which must already exist.
		getMainFrame().setUiStep(step);
	}

	@Override
	public UIStep getCurrentStep() {
		return getMainFrame().getUiStep();
	}

	public String getTitle() {
		// Server "42" with practice "Eastside" gives "42 Eastside", then the AppName string, " v"
		// and the package implementation version. With no practice, two spaces remain between the
		// server number and the app name, because trim removes only leading and trailing spaces.
		String title = CacheManager.getServerNumber() + " "
		    + (Practice.getInstance() == null ? "" : Practice.getInstance().getName());
		title += " " + Strings.getString("AppName") + " v" + this.getClass().getPackage().getImplementationVersion();

		return title.trim();
	}

	/**
	 * @see za.co.galdafen.oaf.Application#fireCurrentStepChanged(za.co.galdafen.oaf.UIStep,
	 *      za.co.galdafen.oaf.UIStep)
	 */
	@Override
	protected void fireCurrentStepChanged(UIStep oldStep, UIStep currentStep) {
		super.fireCurrentStepChanged(oldStep, currentStep);
	}

	/**
	 * Returns the identifier of the application presented to the user.
	 */
	@Override
	public String getAppId() {
		return appId;
	}

	/**
	 * Gets an error reporter.
	 */
	protected ErrorReporter getErrorReporter() {

		// Extends the email reporter to ask the user first: the dialog is prefilled with contact,
		// practice and diagnostic details, and the base class sends the report only when the
		// dialog is not cancelled.
		return new EmailErrorReporter(null, null, null, null) {

			public void reportError(ErrorInfo info) throws NullPointerException {

				// The contact is the logged-on user's display name or, with no user, the
				// operating-system account name.
				contact = (User.getCurrentUser() == null ? System.getProperty("user.name") : User.getCurrentUser()
				    .getDisplayName());

				SendMailDialog emailDialog = new SendMailDialog((Window) GaldaFen.getBottomOwnerWindow(GaldaFen.this.appFrame));

				emailDialog.setContact(contact);

				Practice practice = Practice.getInstance();

				emailDialog.setSender(practice == null ? "" : practice.getNumber() + " - " + practice.getName());
				emailDialog.setTel(practice == null ? "" : practice.getTelNumber());

				Application app = Application.getInstance();
				UIStep step = app.getCurrentStep();
				String implementationVersion = app.getClass().getPackage().getImplementationVersion();

				// Diagnostics are appended one per line: version pairs, plugin pairs and memory
				// lines each start after a blank line, followed by the OS line and the Java lines.
				String str = "\n";
				for (String[] s : Environment.getEnvironment().getVersionInfo()) {
					str += "\n" + s[0] + " " + s[1];
				}

				str += "\n";
				for (String[] s : Environment.getEnvironment().getPluginInfo()) {
					str += "\n" + s[0] + " " + s[1];
				}

				str += "\n";
				for (String s : Environment.getEnvironment().getMemory()) {
					str += "\n" + s;
				}

				str += "\n" + Environment.getEnvironment().getOSInfo();

				for (String s : Environment.getEnvironment().getJavaInfo()) {
					str += "\n" + s;
				}

				// Task and step titles are blank when there is no current step.
				emailDialog.setMessageContent(String.format("Application: %s %s\nTask: %s\nStep: %s %s", app.getName(),
				    implementationVersion == null ? "" : implementationVersion, step == null ? "" : step.getCurrentTask()
				        .getTitle(), step == null ? "" : step.getTitle(), str));

				emailDialog.setVisible(true);

				if (!emailDialog.cancelled()) {

					// Edited values replace the prefilled ones; replyTo is set only for a valid
					// practice email and otherwise keeps whatever the base class holds.
					contact = emailDialog.getContact();
					from = emailDialog.getSender();
					tel = emailDialog.getTel();
					reporterMessage = emailDialog.getMessageContent();
					if(practice != null && ValidationUtils.isValidEmailAddress(practice.getEmail()))
						replyTo = practice.getEmail();
					super.reportError(info);
				}
			}
		};
	}

	public void handleMonitorCommand(CommsSessionEvent event) {
		// Only commands 7 and 37 are handled; any other command is ignored.
		switch (event.getCommand()) {

		case 7:
			NotificationController.getInstance().checkNotifications();
			break;
		case 37:
			
			try {
				// Payload layout: a UTF context name; then, for a matching context, an action id,
				// a UTF source id (empty means none), an id, a cid where Long.MIN_VALUE means
				// none, and a UTF delta read only when bytes remain.
				DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(event.getData()));

				String contextName = dataStream.readUTF();

				// Only this server's contexts are processed: for server "42" both "/42" and "/L42"
				// match and anything else is skipped. Nothing happens before startReactor has
				// created the net.
				if (reactorNet != null && contextName.matches("/(L)?" + CacheManager.getServerNumber())) {
					Long actionId = dataStream.readLong();
					String sourceId = dataStream.readUTF();
					sourceId = sourceId.length() == 0 ? null : sourceId;
					Long id = dataStream.readLong();
					Long cid = dataStream.readLong();
					cid = cid != Long.MIN_VALUE ? cid : null;
					String delta = dataStream.available() > 0 ? dataStream.readUTF() : null;
					processSyncMessage(contextName, actionId, sourceId, id, cid, delta);
				}
			} catch (IOException e) {
				// A truncated payload ends in an IOException, which is only logged.
				LogUtils.logException(e);
			}
			
			break;
		}
	}

	private void processSyncMessage(String contextName, Long actionId, String sourceId, Long id, Long cid, String delta)
	    throws IOException {

		// Notification changes bypass the reactor: action 6 fires a delete for the given id, and
		// any other action fires new notifications. Every other source is queued for the reactor.
		if ("notifications".equals(sourceId)) {
			NotificationController controller = NotificationController
					.getInstance();
			if (actionId.longValue() == 6L)
				controller.fireNotificationChange(
				    NotificationEvent.Type.DELETE, id);
			else
				controller.fireNewNotifications();
		} else
			enqueReactorMessage(contextName, actionId, sourceId, id, cid, delta);

	}

	private void enqueReactorMessage(String contextName, Long actionId, String sourceId, Long id, Long cid, String delta)
	    throws IOException {

		// A blank delta is passed on as null.
		PGMessage msg = new PGMessage(actionId, sourceId, id, cid, ValidationUtils.isBlank(delta) ? null : delta);

		// Unknown context names are ignored; otherwise the context's leaf base is attached to the
		// message under the IBase class name before it goes to the data-center queue service.
		INet.IContext context = reactorNet.getContext(contextName);

		if (context != null) {

			msg.put(IBase.class.getName(), context.leaf());

			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(String.format("Queueing Reactor message: actionid=%d, sourceid=%s,id=%d,cid=%d,delta=%s", actionId,
				    sourceId, id, cid, delta));
			}

			DataCenterQueueService.getInstance().enqueue(msg);
		} else {
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.finest("Ignoring message for context " + contextName);
			}
		}
	}

	/**
	 * Gets a window that can be used to parent top-level Windows.
	 */
	public static Window getBottomWindow() {
		return (Window) getBottomOwnerWindow(null);
	}

	/**
	 * Creates Action objects based on parameters specified using the
	 * "actions" extension point.
	 * 
	 * @param key
	 *          An identifier matched against the "key" parameter of the
	 *          extension.
	 * @return An array of created actions or an empty array.
	 */
	public Action[] getActions(final String key) {
		// A failing extension is logged and skipped; a wider failure, such as having no plugin
		// manager, is logged and an empty array is returned.
		ArrayList<Action> actions = new ArrayList<Action>();

		try {
			PluginManager mgr = GaldaFen.getInstance().getPluginManager();

			// get access to the extension point
			ExtensionPoint extPoint = mgr.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "actions");

			// iterate over all extensions connected to that extension point
			for (Iterator<?> it = extPoint.getConnectedExtensions().iterator(); it.hasNext();) {
				Extension ext = (Extension) it.next();

				// get the value of "key" parameter 
				Extension.Parameter keyParam = ext.getParameter("key");

				// if parameter doesn't exist or its value isn't here
				// then skip this extension 
				if ((keyParam == null) || !Utils.equals(key, keyParam.valueAsString())) {
					continue;
				}

				Extension.Parameter classParam = ext.getParameter("class");
				Extension.Parameter groupParam = ext.getParameter("group");
				Extension.Parameter iconParam = ext.getParameter("icon");

				String iconPath = null;

				// Extensions without a class parameter add nothing.
				if (classParam != null) {
					// get an access to the extension code
					ClassLoader classLoader = mgr.getPluginClassLoader(ext.getDeclaringPluginDescriptor());

					try {

						// create an instance of the extensions coded action (by name)
						Action action = (Action) classLoader.loadClass(classParam.valueAsString()).newInstance();

						// The optional group is stored under the action key "group", and the icon
						// becomes the small icon.
						if (groupParam != null) {
							action.putValue("group", groupParam.valueAsString());
						}

						if (iconParam != null) {
							action.putValue(Action.SMALL_ICON, Application.loadTinyIconResource(iconParam.valueAsString()));
						}

						// add created action to the list
						actions.add(action);
					} catch (Exception ex) {
						// ignore this extension if code was not found or could not be instantiated
						LogUtils.logThrowable(Level.WARNING, ex);
					}
				}
			}
		} catch (Exception ex) {
			LogUtils.logThrowable(Level.WARNING, ex);
		}

		return actions.toArray(new Action[actions.size()]);
	}

	@SuppressWarnings("unchecked")
	private static void loadAdvertsSidebarPlugin() {
		try {
			PluginManager mgr = getInstance().getPluginManager();

			// Extensions connected to the core "infocontent" point are examined in order. The
			// first with a non-horizontal orientation whose class loads becomes the sidebar
			// component and the method returns, so at most one is installed.
			ExtensionPoint extPoint = mgr.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "infocontent");

			for (Iterator<?> it = extPoint.getConnectedExtensions().iterator(); it.hasNext();) {
				Extension ext = (Extension) it.next();

				final Extension.Parameter classParam = ext.getParameter("class");
				Extension.Parameter orientationParam = ext.getParameter("orientation");

				ClassLoader classLoader = mgr.getPluginClassLoader(ext.getDeclaringPluginDescriptor());

				// Only components with a non-horizontal orientation go into the sidebar
				if ((orientationParam == null) || orientationParam.valueAsString().equals("horizontal")) {
					continue;
				}

				if (classParam != null) {
					try {
						// The class is loaded through its declaring plugin's class loader; on
						// failure the error is logged and the next extension is tried. The main
						// frame must be a DefaultApplicationFrame.
						final InfoComponent tgt = (InfoComponent) classLoader.loadClass(classParam.valueAsString()).newInstance();
						if (tgt != null) {
							((DefaultApplicationFrame) GaldaFen.getMainFrame()).getInfoCollapsiblePanel().setInfoComponent(tgt);

							return;
						}
					} catch (Exception ex) {
						// Ignore errors loading plugin.
						LogUtils.logException(ex);
					}
				}
			}
		} catch (Exception ex) {
			LogUtils.logException(ex);
		}
	}

	private void shutdownReactor() {
		try {
			// The field is cleared in every case, so a repeated call does nothing; a Meltdown is
			// logged rather than thrown, so shutdown continues.
			if (reactor != null) {
				reactor.shutdown();
			}
		} catch (Meltdown meltdown) {
			logger.log(Level.SEVERE, "Failed to stop the reactor", meltdown);
			return;
		} finally {
			reactor = null;
		}
	}
}
