package za.co.galdafen.oaf;

import com.jgoodies.forms.layout.LayoutMap;
import com.jgoodies.validation.ValidationResult;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicHTML;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.jdesktop.swingx.error.ErrorReporter;

import za.co.galdafen.comms.client.CommsSessionEvent;
import za.co.galdafen.core.session.CommsException;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.oaf.components.HyperLinkedEditorPane;
import za.co.galdafen.oaf.events.ApplicationNavigationEvent;
import za.co.galdafen.oaf.events.ApplicationNavigationListener;
import za.co.galdafen.oaf.progress.ProgressDialog;
import za.co.galdafen.oaf.progress.ProgressWorker;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.security.User;
import za.co.galdafen.services.Scheduler;
import za.co.galdafen.session.ClientSession;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * The Application class is the entry point for the client application. It controls the startup,
 * flow and shutdown of the application and contains utility methods for accessing the application's ui, session and
 * status from anywhere within the application. Only one instance of the Application class is allowed within an
 * application
 */
@Copyright("2007 Example Health Systems")
public abstract class Application implements ApplicationMBean
{
	public static final String PROPERTYNAME_INTERACTION_NODE = "interaction_node";
	// Used to relay property changes to other objects
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * The logger used to publish log messages.
     */
    public static final Logger LOG = Logger.getLogger(Application.class.getPackage().getName());

    private static final int EXIT_OK = 0;

    private int exitStatus = EXIT_OK;
    /**
     * The only instance of the Application class
     */
    private static Application instance;

    /**
     * Used by the application to startup comms and read config settings
     *
     */
    private final class StartupWorker extends ProgressWorker
    {
        private Throwable exception;

        public String getDescription()
        {
            return "Starting " + getInstance().getName();
        }

        public boolean isIndeterminate()
        {
            return true;
        }

        public boolean isInteruptable()
        {
            return false;
        }

        public void run()
        {
            // Marked failed before any work, so any early return or uncaught exception below
            // leaves the worker failed; only reaching the end of the try clears it.
            failed = true;
            fireProgressUpdated(-1, Messages.getString("Application.LoadingConfig")); //$NON-NLS-1$
            try
            {
            	// When the system property galdafen.monitordc is false, settings loading and the
            	// comms session are skipped entirely and only the scheduler is started. It
            	// defaults to true when the property is absent.
            	boolean monitorDc = Boolean.parseBoolean(System.getProperty("galdafen.monitordc", "true"));
            	if (monitorDc)
            	{
                	// A cancelled or failed settings dialog returns with failed still true, so
                	// the comms session is not started.
                	if (!loadSettings())
                	{
                		return;
                	}
                
                    try
                    {
                        fireProgressUpdated(-1, Messages.getString("Application.Connecting")); //$NON-NLS-1$
                        startCommsSession();
                    }
                	catch (CommsException e)
                    {
                		StringBuilder sb = new StringBuilder();
                		sb.append("<html>");
                		// throwableToHtmlMessage adds no html element of its own, so it is wrapped
                		// here to make the dialog render it as HTML.
                		sb.append(Application.throwableToHtmlMessage(e));
                		sb.append("</html>");
                    	Application.showError(null, sb.toString(), Messages.getString("Application.CommsError"));
                        // The comms error has already been shown to the user, so this records the
                        // cause and returns with failed still true; the scheduler is not started.
                        exception = e;
                        return;
                    }
            	}
                fireProgressUpdated(-1, Messages.getString("Application.StartingScheduler")); //$NON-NLS-1$
                Scheduler.getInstance().startup();

                failed = false;
            }
            catch (Exception e)
            {
                // Any other startup exception is only recorded here. initialize logs it, and
                // failed stays true, so the application is not marked started.
                exception = e;
            }
        }

        public Throwable getException()
        {
            return exception;
        }
    }

    /**
     * The EventProcessor is used to handle exceptions in the event queue thread and show the ui exception message.
     * The usual causes of exceptions in this thread is exceptions in ui code.
     *
     */
    protected final static class EventProcessor extends EventQueue
    {
        public EventProcessor()
        {
            super();
        }

        protected void dispatchEvent(AWTEvent event)
        {
            try
            {
                super.dispatchEvent(event);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            	// Index out of bounds raised from sun.font.FontDesignMetrics is logged only at
            	// WARNING level, and everything else at the default level. Neither case shows a
            	// dialog.
            	if (e.getStackTrace()[0].getClassName().equalsIgnoreCase("sun.font.FontDesignMetrics"))
            	{
            		LogUtils.logThrowable(Level.WARNING, e);
            	}
            	else
            	{
            		LogUtils.logThrowable(e);
            	}
            }
            catch (Exception e)
            {
                try
                {
                	// While an error dialog is already up, a further exception is only logged, so
                	// dialogs do not stack on top of each other.
                	if (showingMessage)
                	{
                		LogUtils.logThrowable(e);
                	}
                	else
                	{
                		Application.showException(e);
                	}
                }
                catch (Exception ex)
                {
                	LogUtils.logThrowable(ex);
                }
            }
            catch (Error e)
            {
                // An Error is treated as fatal: the error is shown, then the application shuts
                // down, even if showing it fails.
                try
                {
                    Application.showRuntimeError(e);
                }
                catch (Exception ex)
                {
                }

                Application.getInstance().shutdown();
            }
        }
    }

    private static final class MessageDisplayer implements Runnable
    {
        private String[] options;
        private String title;
        private String message;
        private int result;
        private int msgType;
        private int optionType;
		private Component parent;

        private MessageDisplayer(String[] options, String title, String message)
        {
            // The message and title arguments are passed swapped to match the six-argument
            // constructor's order of message, then title. It uses an error icon and yes/no
            // options.
            this(getInstance().getApplicationFrame(), options, message, title, JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION);
        }

        public MessageDisplayer(Component component, String message, String title, int msgType)
        {
            // A plain message dialog is shown.
            this(component, null, message, title, msgType, JOptionPane.DEFAULT_OPTION);
        }

        public MessageDisplayer(Component parent, String[] options, String message, String title, int msgType, int optionType)
        {
        	this.parent = parent;
            this.options = options;
            this.title = title;
            this.message = message;
            this.msgType = msgType;
            this.optionType = optionType;
        }

        public void run()
        {
            // Synchronizing on the MessageDisplayer class allows only one of these dialogs to run
            // its show call at a time.
            synchronized (getClass())
            {
                // result is only meaningful after run has finished. runMessageDisplayer runs it
                // synchronously before reading it.
                result = JOptionPane.showOptionDialog(parent, new HyperLinkedEditorPane(message), title, optionType, msgType, null, options, null);
            }
        }

        public int getResult()
        {
            return result;
        }
    }

    /**
     * Flag used to indicate when the application is waiting for user input to a JOptionPane message. Typical
     * exceptions reported by the UI EventQueue are generated from coding errors. Most exceptions will not be fatal to
     * an application and does not warrant to normal workflow to be blocked by a modal message. However, shutdown the
     * application may be desirable if tiggered in a modal JOptionPane message and a nested exception is thrown.
     */
	protected volatile static boolean showingMessage = false;

    private final EventListenerList listenerList = new EventListenerList();

    /**
     * The name of the application
     */
    protected String name;

    private UIStep currentStep;

    /**
     * The main application frame
     */
    protected ApplicationFrame appFrame;

    protected volatile boolean isRunning;
    
    private CommsEventHandler handler;
    private MBeanServer mbeanServer;
	private ObjectName applicationObjectName;
	
	protected boolean started;

	private InteractionNode interactionNode;

    /**
     * Singleton access method.
     *
     * @return The only instance of the Application class
     * @see #setInstance(Application)
     */
    public static synchronized Application getInstance()
    {
        return instance;
    }

    /**
     * Sets the Application instance singleton.
     * @param application The Application singleton instance.
     * @see #getInstance()
     */
    protected static void setInstance(Application application)
    {
        instance = application;
    }

	private HashMap<String, Object> managers = new HashMap<String, Object>();

    /**
     * Creates an Application instance with the given application name.
     */
    protected Application(String name)
    {
        super();
        this.name = name;
    }

    /**
     * @return The application name
     */
    public String getName()
    {
        return name;
    }

	/**
	 * Initiates the application's flow to the specified step after closing the current step (if not null).
	 */
	public void setUiStep(UIStep step)
	{
		// If step is not null prevalidate it
		if ((step != null) && !step.preValidate())
		{
			return;
		}

		UIStep lastFlow = currentStep;
		if (lastFlow != null)
		{
			// The old step is deactivated before input is blocked. If deactivate throws, the step
			// is not switched.
			lastFlow.deactivate();
		}
		// Input is blocked while the step is switched; the finally block always re-enables it,
		// even when activation throws.
		getApplicationFrame().blockInput();
        try
		{
						
			currentStep = step;
			getApplicationFrame().setCurrentStep(step);
			// Listeners are notified before the new step is activated, so they see the new step
			// while it is still inactive.
			fireCurrentStepChanged(currentStep, lastFlow);

			if (step != null)
			{
				step.activate();
			}
		}
		finally
		{
			getApplicationFrame().allowInput();
		}
	}

    /**
     * Closes the application's current flow and shuts down the client session.
     */
	public void shutdown()
	{
		shutdown(EXIT_OK);
	}

	public void shutdown(int exitStatus)
	{
		this.exitStatus = exitStatus;
		// isRunning is cleared under the same lock that isRunning() reads with.
		synchronized (this)
		{
			isRunning = false;
		}
		

		// This runs before the frame is disposed, so the progress dialog can still use appFrame as
		// its owner.
		new ProgressDialog(appFrame, new ProgressWorker()
		{
			public String getDescription()
			{
				return "Shutting Down";
			}

			public boolean isInteruptable()
			{
				return false;
			}

			public void run()
			{
				Application.LOG.info("Shutting Down " + Application.this.getName());

				Scheduler.getInstance().shutdown();
                // The scheduler stops before the comms session closes.
                fireProgressUpdated(50, "Closing Communications");                
                CommsSession.getInstance().shutdown();
				fireProgressUpdated(100, "Exiting Application");
			}
		}).doWork();
		
		try
		{
			// A failure to unregister the MBean is only logged and does not stop the frame from
			// being disposed.
			stopManagementAgent();
		}
		catch (JMException e)
		{
			LogUtils.logException(e);
		}

		if (appFrame != null)
		{
			try
			{
				// Owned windows are disposed first. The finally block makes sure the main frame is
				// disposed even if one of them throws.
				Window[] windows = appFrame.getOwnedWindows();
				for (int i = 0; i < windows.length; i++)
				{
					windows[i].dispose();
				}
			}
			finally
			{
				appFrame.dispose();
			}
		}
	}

    /**
     * Retrieves the main application frame or creates the default application frame if not yet established.
     *
     * @return The main application frame
     */
    public final ApplicationFrame getApplicationFrame()
    {
        // The frame is created lazily and never synchronized, so callers are expected to be on the
        // event dispatch thread.
        if (appFrame == null)
        {
            appFrame = createDefaultAppFrame();
        }

        return appFrame;
    }

    protected ApplicationFrame createDefaultAppFrame()
    {
    	return new DefaultApplicationFrame();
    }

    protected final void startup() throws Exception
    {
        // The singleton is set before startup runs, because the startup worker and error dialogs
        // call getInstance.
        setInstance(this);
        startup(null);
    }
    
    protected abstract UIStep getStartupStep();

    /**
     * Shows the application's ui and initiates the application's flow to the start step.
     *
     * @param step
     *            The step to be used as the initial flow. If null, the {@link #getStartupStep() startup step}
     *            will be used.
     * @return <code>true</code> if the application is running after startup.
     * @throws Exception
     * @see #shutdown
     * @see #getApplicationFrame
     */
    protected boolean startup(final UIStep step) throws Exception
    {
    	processCommandLineArgs();
    	try
    	{
    		// If registering the MBean fails, it is only logged and startup continues without
    		// management.
    		startManagementAgent();
    	}
    	catch (JMException e)
    	{
    		LogUtils.logException(e);
    	}
        safeInvokeAndWait(new Runnable()
        {
			public void run()
            {
            	UIStep startStep = step == null ? getStartupStep() : step;
            	getApplicationFrame().prepare();
				// The first step is set before the frame is shown, so the frame first appears
				// already showing that step.
				setUiStep(startStep);

				getApplicationFrame().setTitle(getTitle());
                getApplicationFrame().setIconImages(getIconImages());

                getApplicationFrame().setLocationRelativeTo(null);
                getApplicationFrame().setVisible(true);
                
                // initialize runs on the event dispatch thread after the frame is visible, and
                // blocks inside the progress dialog.
                initialize();
                
                if (!started)
                {
                	// After a failed startup, shutdown() clears isRunning, and the next line keeps
                	// it false, so startup returns false in that case.
                	shutdown();
                }
                
                isRunning = started;
            }
        });

    	return isRunning;
    }

	private void processCommandLineArgs()
	{
		// No command line args are processed
	}

	private void startManagementAgent() throws JMException
	{
		mbeanServer = null;

		//  Reuse an existing MBeanServer if exactly one is present
		ArrayList list = MBeanServerFactory.findMBeanServer(null);
		// An existing server is reused only when exactly one is found. With none, or with several,
		// a new server is created.
		if ( list.size() == 1)
		{
			mbeanServer = (MBeanServer)list.get(0);
		}
		else //  create our own MBeanServer
		{
			mbeanServer = MBeanServerFactory.createMBeanServer();
		}
		
		applicationObjectName = new ObjectName("za.co.galdafen.oaf:name=Application");
		// If the name is already registered on a reused server, this throws JMException, and the
		// caller only logs it.
		mbeanServer.registerMBean(this, applicationObjectName);
	}
	
	private void stopManagementAgent() throws JMException
	{
		// applicationObjectName is set before registerMBean is called, so a failed registration
		// still leads to an unregister attempt here, which throws and is logged.
		if (mbeanServer != null && applicationObjectName != null)
		{
			mbeanServer.unregisterMBean(applicationObjectName);
			applicationObjectName = null;
		}
	}

	private boolean loadSettings()
	{
        LOG.info(Messages.getString("Application.LoadingConfig")); //$NON-NLS-1$
        LOG.fine(Messages.getString("Application.LoadingComms")); //$NON-NLS-1$

        Settings commsSettings = null;

        try
		{
            commsSettings = CommsSession.getInstance().loadSettings();
           
        	// Settings count as configured only if they exist and have a dataCenter.Host value.
        	// Otherwise the user is asked for them through a modal dialog.
        	boolean commsConfigured = commsSettings.exists() && commsSettings.getString("dataCenter.Host") != null;
        	boolean updateComms = !commsConfigured;

			if (updateComms)
            {
            	ChangeCommsSettingsDialog dialog = new ChangeCommsSettingsDialog(null, commsSettings);
            	dialog.setModal(true);
        		dialog.setVisible(true);
            	// The dialog's shut-down choice means the settings stay unconfigured and false is
            	// returned.
            	if (dialog.isShutDown())
            	{
                    return false;
            	}                
            	else
                {
                    commsSettings = dialog.getSettings();
 
        			// Settings are written only when the dialog changed them.
        			if (commsSettings.isDirty())
        			{
        				commsSettings.save();
                    }
        			commsConfigured = true;
                }
            }
            return commsConfigured;
           
        }
		catch (IOException e)
		{
            // showFatalException also queues an application shutdown.
            showFatalException(Messages.getString("Application.SettingsLoadFailed"), e); //$NON-NLS-1$
            return false;
        }
	}
	
	private void startCommsSession() throws CommsException
	{
		// The listener is added on every call. Calling this more than once would register the same
		// handler again.
		CommsSession.getInstance().addSessionListener( getHandler() );
		CommsSession.getInstance().startup();
	}
	
	private CommsEventHandler getHandler()
	{
		if (handler == null)
		{
			handler = new CommsEventHandler(this);
		}
		return handler;
	}

    /**
     * Returns the icon images for the application frame.
     *
     * @return A list of icon images
     */
    private List<? extends Image> getIconImages()
    {
        ArrayList<Image> iconList = new ArrayList<Image>();

        // The smallest tray icon
        iconList.add(((ImageIcon)getTinyIcon("application.png")).getImage()); //$NON-NLS-1$

        return iconList;
    }

	/**
	 * The application title. This is the application name and version and is used as the main application frame title
	 * and in error messages.
	 *
	 * @return The application title
	 */
	protected String getTitle()
	{
		// When the package has no implementation version, this produces "<name> vnull". trim only
		// removes surrounding whitespace.
		return (getName() + " v" + getClass().getPackage().getImplementationVersion()).trim();
	}

	protected void initSwing()
    {
        // A value already set for this property, for example on the command line, is left as it
        // is.
        if (System.getProperty("sun.awt.noerasebackground") == null) //$NON-NLS-1$
        {
		    System.setProperty("sun.awt.noerasebackground", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        }

		if (Boolean.TRUE.equals(Toolkit.getDefaultToolkit().getDesktopProperty("awt.dynamicLayoutSupported"))) //$NON-NLS-1$
		{
			Toolkit.getDefaultToolkit().setDynamicLayout(true);
		}

        try
        {
        	// If the look and feel cannot be loaded, it is only logged and Swing keeps its current
        	// one.
        	UIManager.setLookAndFeel("za.co.galdafen.plaf.MesLookAndFeel");
        }
        catch (Exception e)
        {
        	LogUtils.logException(e);
        }
        
        LayoutMap layoutMap = LayoutMap.getRoot();
        // These named sizes are registered in the root map so that form layouts can refer to
        // mededilabelgap and mededirowgap.
        layoutMap.columnPut("mededilabelgap", "2px");
        layoutMap.rowPut("mededirowgap", "fill:2px");
    }

	/**
	 * Processes runnable by calling {@link EventQueue#invokeAndWait} with <code>runnable</code> if the current thread is not
	 * the event dispatch thread; otherwise <code>runnable.run()</code> is called directly.
	 *
	 * @param runnable
	 *            A runnable to process synchronously on the event dispatch thread
	 */
	public static void safeInvokeAndWait(Runnable runnable)
	{
		if (EventQueue.isDispatchThread())
		{
			// Runs inline on the dispatch thread, because invokeAndWait called from that thread
			// throws an Error.
			runnable.run();
		}
		else
		{
			try
			{
				EventQueue.invokeAndWait(runnable);
			}
			catch (InterruptedException e)
			{
				LogUtils.logThrowable(Level.WARNING, e);
			}
			catch (InvocationTargetException e)
			{
                // Exceptions thrown by the runnable are logged here and not rethrown, so callers
                // cannot see whether it failed.
                LogUtils.logException(e);
			}
		}
	}

    public static void safeInvokeLater(Runnable runnable)
    {
        if (EventQueue.isDispatchThread())
        {
            // On the dispatch thread this runs right away rather than being queued, so it can run
            // before events already waiting in the queue.
            runnable.run();
        }
        else
        {
            EventQueue.invokeLater(runnable);
        }
    }

    private void checkUserDefaultLanguage(User user, String language) throws SecurityException, ValidationException
    {
    	// Nothing happens when the language is null or is the same as the user's, ignoring case.
    	if (language != null && !user.getLanguage().equalsIgnoreCase(language))
    	{
    		if (Utils.equals(language, "AFRIKAANS"))
    		{
    			// Only AFRIKAANS changes the JVM default locale, and this happens before the user
    			// is asked to confirm.
    			Locale.setDefault(new Locale("af"));
    		}
    		user.setLanguage(language);
            // The language is set on the user either way. Only Yes writes it.
            if (showConfirmation(String.format(Messages.getString("LanguageChangeConfirmation"), language), Messages.getString(Messages.getString("Application.Language"))) == JOptionPane.YES_OPTION) //$NON-NLS-1$ //$NON-NLS-2$
            {
                user.write();
            }
    	}
    }

	public void addNavigationListener(ApplicationNavigationListener listener)
	{
		listenerList.add(ApplicationNavigationListener.class, listener);
	}

	public void removeNavigationListener(ApplicationNavigationListener listener)
	{
		listenerList.remove(ApplicationNavigationListener.class, listener);
	}

	protected void fireCurrentStepChanged(UIStep currentStep, UIStep previousStep)
	{
		Object[] listeners = listenerList.getListenerList();
		ApplicationNavigationEvent event = null;
		// EventListenerList stores class and listener pairs in one flat array, so the loop steps
		// by two and visits listeners in reverse order of adding.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ApplicationNavigationListener.class)
			{
				if (event == null)
				{
					// The event is built lazily, so no object is created when there are no
					// navigation listeners.
					event = new ApplicationNavigationEvent(this, currentStep, previousStep);
				}
				((ApplicationNavigationListener)listeners[i + 1]).currentStepChanged(event);
			}
		}
	}

    public static int showConfirmation(String message, String title)
    {
        // The dialog is parented to the appFrame field directly, with no lazy frame creation, so
        // it can be null.
        return JOptionPane.showConfirmDialog(getInstance().appFrame, formatMessage(message), title, JOptionPane.YES_NO_OPTION);
    }

    public static int showConfirmation(JComponent parent, String message, String title)
    {
        return JOptionPane.showConfirmDialog(parent, formatMessage(message), title, JOptionPane.YES_NO_OPTION);
    }

    public static void showError(Component parent, String message, String title)
    {
        showMessage(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showError(Component parent, String message)
    {
        showError(parent, message, Messages.getString("Application.Error")); //$NON-NLS-1$
    }

    public static void showError(String message)
    {
		showError(instance == null ? null : instance.getApplicationFrame(), message);
    }

    public static void showError(String message, String title)
    {
		showError(instance == null ? null : instance.getApplicationFrame(), message, title);
    }

    public static int showError(String message, String title, String[] options)
    {
        MessageDisplayer displayer = new MessageDisplayer(options, title, message);
        return runMessageDisplayer(displayer);
    }

	/**
	 * Shows <code>displayer</code> as a modal dialog on the EventQueue thread. If not
	 * currently on the event dispatch thread, {@link EventQueue#invokeAndWait} is used, otherwise it is invoked directly.
	 *
	 * @param displayer
	 * @return The result
	 */
	private static int runMessageDisplayer(MessageDisplayer displayer)
    {
		// This initial value is never returned. The result always comes from the displayer.
		int result = -1;
		safeInvokeAndWait(displayer);
		return displayer.getResult();
    }

    public static void showException(Exception e)
    {
        showException(null, null, e, true);
    }

    public static void showException(Component parent, Exception e)
    {
        showException(parent, null, e, true);
    }

    /**
     * Notifies the user about a fatal application exception by showing a modal message and shutting down the
     * application.
     *
     * @param message
     *            A message explaining the exception
     * @param e
     *            The application exception
     */
    public static void showFatalException(String message, Exception e)
    {
        showException(null, message, e, true);
    }

    /**
     * Notifies the user about an application exception by showing a modal message.
     *
     * @param message
     *            A message explaining the exception
     * @param e
     *            The application exception
     */
    public static void showException(String message, Exception e)
    {
        showException(null, message, e, false);
    }

    public static void showException(Component component, String message, Exception e)
    {
        showException(component, message, e, true);
    }

    public static void showException(Component parent, String message, Exception e, boolean shutdown)
    {
    	showThrowable(parent, message, e);
         
        // The shutdown is queued with invokeLater so it runs after the modal error dialog has been
        // closed.
        if (shutdown && instance != null)
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    getInstance().shutdown();
                }
            });
        }
    }

    public static void showInformation(String message, String title)
    {
        showMessage(message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showMessage(Component parent, String message, String title, int messageType)
    {
        if (message == null)
        {
            // A null message is reported as an exception dialog, which goes on to shut the
            // application down.
            NullPointerException e = new NullPointerException();
            e.fillInStackTrace();
            showException(e);
        }
        else
        {
        	String messageText = formatMessage(message);

			MessageDisplayer displayer = new MessageDisplayer(parent, messageText, title, messageType);
            runMessageDisplayer(displayer);
        }
    }

    static String formatMessage(String message)
    {
        if (!BasicHTML.isHTMLString(message))
        {
            // Turns line breaks into <br>. "\n\r" and "\r\n" both count as one break; a lone "\r"
            // is left unchanged.
            message = "<html><body>" + message.replaceAll("((\\n\\r)|(\\r\\n)|\\n)", "<br>") + "</body></html>";
        }

        return message;
    }

    public static void showMessage(String message, String title, int messageType)
    {
        showMessage(getInstance().getApplicationFrame(), message, title, messageType);
    }

    public static int showMessage(Component parent, String message, String title, int messageType, String[] buttons)
    {
        // Unlike the other showMessage variants, this calls JOptionPane directly, with no
        // displayer and no event dispatch thread hand-off.
        return JOptionPane.showOptionDialog(getBottomOwnerWindow(parent), formatMessage(message), title, JOptionPane.YES_NO_OPTION, messageType, null, buttons, null);
    }

    public static void showRuntimeError(Error e)
    {
        showThrowable(null, null, e);
    }

	/**
	 * Logs an throwable to the application log and displays a limited amount of information to the user in a modal
	 * message error box. If {@link #getInstance() application instance}
	 * is not <code>null</code> and its application frame is visible, that frame (or its topmost modal dialog) will be used;
	 * otherwise the {@link JFrame#getFrames() first available frame} will be used. The modal error dialog shows a short
	 * descriptive message followed by the name and message of the exception. It is possible the {@link Throwable#getCause() cause} of the throwable is also
	 * shown if avaialble.

	 * @param component
	 *            The component to be used to position the error message dialog
	 * @param heading
	 *            A description of the error that occurred
	 * @param throwable
	 *            The error throwable
	 */
	public static final void showThrowable(final Component component, String heading, Throwable throwable)
	{
		// This flag suppresses nested exception dialogs from EventProcessor until this dialog is
		// closed. It is not reset if an exception escapes before the end.
		showingMessage = true;

		final Component parent = getBottomOwnerWindow(component);
		
		String messageText = formatThrowableMessage(heading, throwable);
		
        LogUtils.logThrowable(throwable);

        final ErrorInfo errorInfo = new ErrorInfo("Unexpected Error", messageText, null, null, throwable, null, null);
        
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					JXErrorPane pane = new JXErrorPane();
					pane.setErrorInfo(errorInfo);
					if (getInstance() != null)
					{
						pane.setErrorReporter(getInstance().getErrorReporter());
					}
					pane.setUI(new ErrorPaneUI());

                    // The parent is checked again when the dialog is about to show, because the
                    // window may have been hidden since it was captured.
                    Component constructedParent = parent != null && parent.isVisible() ? parent : getBottomOwnerWindow(null);

                    JDialog dialog = JXErrorPane.createDialog(constructedParent, pane);

	                dialog.pack();
					dialog.setLocationRelativeTo(dialog.getOwner());
		            dialog.setVisible(true);
	            }
				catch (Exception exception)
				{
					LogUtils.logThrowable(exception);
				}
			}
		};

		// Blocks until the modal dialog is closed, which is why showingMessage can be cleared
		// afterwards.
		safeInvokeAndWait(runnable);

		showingMessage = false;
	}

	/**
	 * Gets the root component of <code>component</code>. If <code>component</code> is <code>null</code>, the
	 * application frame is used, or the first available frame if the application frame does not exist or is not
	 * visible; the topmost visible modal dialog owned by that frame is preferred over the frame itself.
	 *
	 * @param component
	 *            A component to be used as a starting point for finding the bottom most owner or <code>null</code> to start from the
	 *            main window.
	 * @return The root of the owner component or <code>null</code> if no owner component could be
	 *         found.
	 */
	protected static Component getBottomOwnerWindow(Component component)
	{
		if (component == null)
		{
			Frame frameOwner = instance == null ? null : instance.appFrame;
			component = frameOwner;
			// When the app frame is missing or hidden, the first frame from getFrames is used,
			// visible or not.
			if (component == null || !component.isVisible())
			{
				// If no current application window is visible or does not exist yet, the first available frame will be 
				// used as the owner frame.
				Frame[] frames = JFrame.getFrames();
				if (frames != null && frames.length > 0)
				{
					component = frames[0];
				}
				frameOwner = (Frame)component;
			}
			// If no frame exists at all, component stays null and getRoot(null) returns null.
			if (component != null)
			{
				for (Window ownedWindow : frameOwner.getOwnedWindows())
				{
					// Only the first visible modal JDialog found is used; other owned windows are
					// ignored.
					if (ownedWindow.isVisible() && ownedWindow instanceof JDialog && ((JDialog)ownedWindow).isModal())
					{
						component = ownedWindow;
						break;
					}
				}
			}
		}
			
		return SwingUtilities.getRoot(component);
	}

	protected ErrorReporter getErrorReporter()
	{
		return null;
	}

	static String formatThrowableMessage(String heading, Throwable throwable)
	{
		String messageHead = "";

		if (heading == null || heading.length() == 0)
		{
			messageHead = "<h3>An Unexpected Error occured :</h3>";
		}
		else
		{
			// The heading is inserted as raw HTML without escaping.
			messageHead = "<h1>" + heading + "</h1>";
		}		
		return formatMessage(messageHead + throwableToHtmlMessage(throwable));
	}

	private static String throwableToHtmlMessage(Throwable throwable)
	{
		// A null exception message is shown as "null". Only the first cause is included, not the
		// full cause chain.
		String messageText = 
		"<b>" + throwable.getClass().getName() + "</b>" + 
		"<h2>" + throwable.getMessage() + "</h2>";

		Throwable cause = throwable.getCause();
		if (cause != null)
		{
			 messageText += "<br><b>Caused By : " + cause.getClass().getName() + "</b><br>" +
			 			    cause.getMessage();
		}
		return messageText;
	}

    public static void showValidationError(Component component, String message)
    {
        showError(component, message, Messages.getString("Application.ValidationError")); //$NON-NLS-1$
    }

    public static void showValidationError(String message)
    {
		showError(message, "Validation Error");
    }

    /**
     * Shows a warning message dialog with no confirmation option.
     *
     * @param component The component used to align the warning message.
     * @param message The warning message
     * @see #showWarning(Component, String, boolean)
     */
    public static void showWarning(Component component, String message)
    {
		showWarning(component, message, false);
    }

	/**
	 * Shows a warning message dialog with optional confirmation.
	 * 
	 * @param component
	 *            The component used to align the warning message.
	 * @param message
	 *            The warning message
	 * @param askConfirmation
	 *            If <code>true</code>, a message box with YES_NO_OPTION will be used and the result will be
	 *            {@link JOptionPane#YES_OPTION} or {@link JOptionPane#NO_OPTION} depending on user selection; if
	 *            <code>false</code>, the default display options wil be usedand YES_OPTION will be returned.
	 * @return {@link JOptionPane#YES_OPTION} or {@link JOptionPane#NO_OPTION} depending on user selection if
	 *         confirmation requested; otherwise {@link JOptionPane#YES_OPTION} by default.
	 */
    public static int showWarning(Component component, String message, boolean askConfirmation)
    {
    	if (askConfirmation)
    	{
    		// With null buttons, showOptionDialog returns the index of the YES_NO choice: 0 for
    		// yes, 1 for no, and -1 when the dialog is closed.
    		return showMessage(component, message, Messages.getString("Application.Warning"), JOptionPane.WARNING_MESSAGE, null);
    	}
        showMessage(component, message, Messages.getString("Application.Warning"), JOptionPane.WARNING_MESSAGE);
        return JOptionPane.YES_OPTION;
    }

    public static void showWarning(String message)
    {
    	showWarning(instance == null ? null : instance.getApplicationFrame(), message, false);
    }

	public static int showWarning(String message, boolean askConfirmation)
	{
    	return showWarning(instance == null ? null : instance.getApplicationFrame(), message, askConfirmation);
	}

    /**
     * Gets a tiny icon by loading the resource <code>name</code> from the <font color="blue">icons/tiny</font> folder
     * relative to the application class, falling back to the same folder relative to {@link Application}.
     *
     * @param name
     *            The path to the icon file relative to the icons/tiny folder.
     * @return A tiny icon instance or <code>null</code> if the icon file could not be found.
     */
    public Icon getTinyIcon(String name)
    {
    	Icon icon = getIcon(getClass(), "icons/tiny/" + name);
    	if (icon == null)
    	{
    		icon = getIcon(Application.class, "icons/tiny/" + name);
    	}
        return icon;
    }

    /**
     * Gets a qualified <code>URL</code> for the resource name <code>name</code>. The application class is searched
     * first, then {@link Application}; if neither has the resource, <code>name</code> is parsed as a URL.
     * 
     * @param name
     *            The resource name to be qualified.
     * @return The qualified resource URL or <code>null</code> if the resource could not be found.
     */
    public URL getResourceUrl(String name)
    {
    	URL url = getClass().getResource(name);
    	if (url == null)
    	{
    		url = Application.class.getResource(name);
 		}
        if (url == null)
        {
            try
            {
                url = new URL(name);
            }
            catch (MalformedURLException e)
            {
                if (LOG.isLoggable(Level.FINEST))
                {
                    LOG.finest(name + " is not a valid URL");
                }
            }
        }
    	return url;
    }

    /**
     * Gets a small icon by loading the resource <code>name</code> from the <font color="blue">icons/small</font> folder
     * relative to the application class, falling back to the same folder relative to {@link Application}.
     *
     * @param name
     *            The path to the icon file relative to the icons/small folder.
     * @return A small icon instance or <code>null</code> if the icon file could not be found.
     */
    public Icon getSmallIcon(String name)
    {
    	Icon icon = getIcon(getClass(), "icons/small/" + name);
    	if (icon == null)
    	{
    		icon = getIcon(Application.class, "icons/small/" + name);
    	}
        return icon;
    }

    public Icon getSmallIcon(Class<?> context, String name)
    {
    	Icon icon = getIcon(context, "icons/small/" + name );
    	if (icon == null)
    	{
    		icon = getIcon(name);
    	}
        return icon;
    }

    public Icon getMediumIcon(Class<?> context, String name)
    {
        Icon icon = getIcon(context, "icons/medium/" + name );
        if (icon == null)
        {
            icon = getIcon(name);
        }
        return icon;
    }

    /**
     * Gets a medium icon by loading the resource <code>name</code> from the <font color="blue">icons/medium</font> folder
     * relative to the application class, falling back to the same folder relative to {@link Application}.
     *
     * @param name
     *            The path to the icon file relative to the icons/medium folder.
     * @return A medium icon instance or <code>null</code> if the icon file could not be found.
     */
    public Icon getMediumIcon(String name)
    {
    	Icon icon = getIcon(getClass(), "icons/medium/" + name);
    	if (icon == null)
    	{
    		icon = getIcon(Application.class, "icons/medium/" + name);
    	}
        return icon;
    }

    public Icon getIcon(String name)
    {
    	// The casts assume that getIcon returns ImageIcon, which it always does when the result is
    	// not null.
    	ImageIcon icon = (ImageIcon)getIcon(getClass(), name);
    	if (icon == null)
    	{
    		icon = (ImageIcon)getIcon(Application.class, name);
    	}
    	// Lookup order: the name relative to the subclass, then relative to Application, then the
    	// same two under images/.
    	if (icon == null)
    	{
    		icon = (ImageIcon)getIcon(getClass(), "images/" + name);
    	}
    	if (icon == null)
    	{
    		icon = (ImageIcon)getIcon(Application.class, "images/" + name);
    	}
    	return icon;
    }

    public Image getImage(String name)
    {
    	ImageIcon icon = (ImageIcon)getIcon(name);
    	return icon == null ? null : icon.getImage();
    }

    public URL getResourceUrl(Class<?> context, String name)
    {
    	URL url = context.getResource(name);
    	if (url == null)
    	{
    		url = getResourceUrl(name);
    	}
    	return url;
    }

	public Icon getIcon(Class<?> context, String name)
	{
		Icon icon = null;
		URL url = context.getResource(name);
		if (url != null)
		{
			icon = new ImageIcon(url);
		}
		return icon;
	}

	public synchronized boolean isRunning()
	{
		return isRunning;
	}

	@Deprecated
	public ClientSession getClientSession()
	{
		return null;
	}

	public UIStep getCurrentStep()
	{
		return currentStep;
	}

	public static void showValidationMessages(ValidationResult result)
	{
		showValidationMessages(result, false);
	}

	public static int showValidationMessages(ValidationResult result, boolean askConfirmation)
	{
		if (result.hasErrors())
		{
			showValidationError(result.getMessagesText());
		}
		else if (result.hasWarnings())
		{
			String message = result.getMessagesText();
			if (askConfirmation)
			{
				// With confirmation requested, a question is added so the yes/no answer makes
				// sense.
				message += "\n\nAre you sure you want to continue?";
			}
		    return Application.showWarning(message, askConfirmation);
		}
		else
		{
			Application.showInformation(result.getMessagesText(), Messages.getString("Application.Information"));
		}
		// Errors and plain information also return YES_OPTION, so callers cannot tell an error
		// from a confirmed warning.
		return JOptionPane.YES_OPTION;
	}

	public static void showValidationMessages(Component component, ValidationResult result)
	{
		if (result.hasErrors())
		{
			showValidationError(component, result.getMessagesText());
		}
		else if (result.hasWarnings())
		{
		    showWarning(component, result.getMessagesText());
		}
		else
		{
			showInformation(result.getMessagesText(), Messages.getString("Application.Information"));
		}
	}

    public void browseTo(String locationInSite) throws IOException, URISyntaxException
    {
    	URL base = getApplicationBaseURL();
        URL applicationURL = new URL(base, locationInSite);
		browseTo(applicationURL);
    }

    public URL getApplicationBaseURL() throws MalformedURLException
    {
    	return new URL("galdafen:///");
    }

    public static void browseTo(URL url) throws IOException, URISyntaxException
    {
        if (url == null) return;

		// galdafen URLs are opened through their protocol handler. Other URLs go to the desktop
		// browser, and are silently dropped when Desktop is unsupported.
		if (Utils.equals(url.getProtocol(), "galdafen"))
		{
            url.openConnection().connect();
		}
		else if (Desktop.isDesktopSupported())
		{
			Desktop.getDesktop().browse(url.toURI());
		}
    }

	public Preferences getApplicationPreferences()
	{
		return Preferences.userNodeForPackage(getClass());
	}

	public za.co.galdafen.core.preferences.Preferences getSystemPreferences()
	{
		return OfficeApplicationFramework.getSystemPreferences();
	}

	public static final Icon loadTinyIconResource(String resourceName)
	{
		URL url = Application.class.getResource("icons/tiny/" + resourceName);
		return url == null ? null : new ImageIcon(url);
	}

	public static final Icon loadSmallIconResource(String resourceName)
	{
		URL url = Application.class.getResource("icons/small/" + resourceName);
		return url == null ? null : new ImageIcon(url);
	}

	public static final Icon loadMediumIconResource(String resourceName)
	{
		URL url = Application.class.getResource("icons/medium/" + resourceName);
		return url == null ? null : new ImageIcon(url);
	}

	public int getExitStatus()
	{
		return exitStatus;
	}

	protected void initialize()
	{
		// Ensures the startup worker runs at most once after a successful start; failed starts can
		// run it again.
		if (started) return;
		
		StartupWorker worker = new StartupWorker();

		// Shows the progress dialog and reads failed() immediately afterwards, so the worker is
		// assumed to have finished by the time this returns.
		ProgressDialog.showProgress(appFrame, worker);
		started = !worker.failed();
		
		if (!started)
		{
			if (worker.getException() != null)
			{
	    		LogUtils.logThrowable(worker.getException());
			}			
			return;
		}
	}

	protected boolean checkUserAccess(ClientSession session) throws SecurityException
	{
		return true;
	}

	@Deprecated
	public static File getApplicationFolder()
	{
		return Utils.getApplicationFolder();
	}

	@Deprecated
	public static File getUserFolder()
	{
		return Utils.getUserFolder();
	}

	@Deprecated
	public static String getApplicationFolderName()
	{
		return Utils.getApplicationFolderName();
	}

	public String getStringResource(String resourceName)
	{
		return resourceName;
	}
	
	public InteractionNode getCurrentNode()
	{
		// Until a node is set, the root node for getAppId is the current node.
		return interactionNode == null ? getRootNode() : interactionNode;
	}

	public InteractionNode getRootNode()
	{
		return InteractionNode.getRoot(getAppId());
	}

	public void setCurrentNode(InteractionNode node)
	{
		InteractionNode previous = interactionNode;
		interactionNode = node;
		// PropertyChangeSupport fires nothing when the old and new values are equal or both null.
		changeSupport.firePropertyChange(PROPERTYNAME_INTERACTION_NODE, previous, interactionNode);
	}

	public void handleMonitorCommand(CommsSessionEvent event)
	{
		// Nothing to do by default
	}

	public <T> void addManagerListener(ManagerListener listener)
	{
		listenerList.add(ManagerListener.class, listener);
	}
	
	public <T> void removeManagerListener(ManagerListener listener)
	{
		listenerList.remove(ManagerListener.class, listener);
	}

	public <T> T getManager(Class<T> type)
	{
		// Managers are looked up by the class name of the registered type, not the concrete class.
		// It returns null for an unregistered type, and the cast is unchecked.
		Object result = managers.get(type.getName());
		return (T)result;
	}

	protected final <T> void registerManager(Class<T> type, T manager)
	{
		// A later registration under the same type replaces the earlier one, and listeners are
		// notified again.
		managers.put(type.getName(), manager);
		fireManagerAdded(manager);
	}

	private <T> void fireManagerAdded(T manager)
	{
		ManagerListener[] listeners = listenerList.getListeners(ManagerListener.class);
		ManagerEvent event = null;
		for (ManagerListener listener : listeners)
		{
			if (event == null)
			{
				event = new ManagerEvent(this, manager);
			}
			listener.managerAdded(event);
		}
	}
    
    /**
     * Adds a property listener for any property to this application. Will also receive notifications of property changes
     * made to any interaction nodes within this application.
     * @param listener The listener to add.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Adds a property listener for the specified property name to this application. Will also receive notifications of
     * the specified property changes made to any interaction nodes within this application.
     * @param propertyName The name of the property to listen for.
     * @param listener The listener to add.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes a property listener for all properties.
     * @param listener The listener to remove.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Removes a property listener for a specific property.
     * @param propertyName The name of the property to stop listening for.
     * @param listener The listener to remove.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

	public static Window getWindowForComponent(Component parent)
	{
		if (parent == null)
     	{
     		// The app frame is created lazily, so the JOptionPane root frame is used only when
     		// there is no instance.
     		return (getInstance() != null && getInstance().getApplicationFrame() != null) ? getInstance().getApplicationFrame() :  JOptionPane.getRootFrame();
     	}
    	if (parent instanceof Frame || parent instanceof Dialog)
    	{
    		return (Window)parent;
    	}
    	// Walks up the parent chain to the first Frame or Dialog; reaching null falls back to the
    	// application frame.
    	return getWindowForComponent(parent.getParent());
	}
	
    public Action[] getActions(String applicationName)
    {
    	return null;
    }
    
    public String getAppId()
    {
    	return "app";
    }

}
