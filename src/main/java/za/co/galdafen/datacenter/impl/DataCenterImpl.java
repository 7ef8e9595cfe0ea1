/*
 * Runs the DataCenter component. start takes a single-instance lock, loads datacenter.cfg and
 * opens the event dispatcher. It then finishes startup on a background thread: JMX registration,
 * the database controller, the published config, the update.ini rewrite and variable conversion,
 * followed by the ready status. Every status change goes through setStatus, which fires a
 * property-change event, so the dispatcher must exist before any status is set. stop undoes these
 * steps, logging failures instead of rethrowing them, and releases the lock. A ready DataCenter
 * can be moved temporarily to another status with requestStatusChange and restored with
 * revertStatusChange.
 */
package za.co.galdafen.datacenter.impl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

import za.co.galdafen.datacenter.DataCenter;
import za.co.galdafen.datacenter.client.DataCenterConstants;
import za.co.galdafen.datacenter.DatabaseController;
import za.co.galdafen.datacenter.VariablesConverter;
import za.co.galdafen.datacenter.cache.Config;
import za.co.galdafen.datacenter.postgres.PostgresDatabaseController;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.ipc.IMessage;

@Copyright("2007 - 2011 Example Health Systems")
public class DataCenterImpl implements DataCenter {

    private static final Logger LOG = Logger.getLogger(DataCenterImpl.class.getName());
    // 254 = stopped
    private int status = DataCenterConstants.STATUS_STOPPED;
    private Settings settings;
    private ComponentContext context;
    private MBeanServer mbeanServer;
    private ObjectName dataCenterObjectName;
    /**
     * Makes stop run only once per start; start clears it again.
     */
    private volatile boolean shuttingDown;
    /**
     * The status in force when the pending request was accepted, restored by revertStatusChange.
     */
    private int preRequestStatus;
    /**
     * Integer.MIN_VALUE means no status request is pending.
     */
    private volatile int requestedStatus = Integer.MIN_VALUE;
    private DatabaseController databaseController;
    /**
     * Serialises the lazy load in getSettings.
     */
    private Object settingsLock = new Object();
    private DataCenterEventDispatcher dispatcher;
    /**
     * Held from start to stop so a second DataCenter refuses to start.
     */
    private SingleInstanceLock lock;
    private ServiceRegistration configRef;
    private ServiceRegistration controllerRef;

    public void setConnectionManager(ConnectionManager connectionManager) {
    }

    public void start(ComponentContext context) throws Exception {

        shuttingDown = false;
        this.context = context;

        LOG.info("Starting the DataCenter");
        // If another instance already holds the lock, start fails here before loading
        // configuration or opening the dispatcher.
        lock = new SingleInstanceLock("datacenter");
        if (lock.isActive()) { throw new Exception("The DataCenter is already running."); }

        loadConfiguration();

        // Opened before the startup thread runs, because its first setStatus call fires an event
        // through the dispatcher.
        dispatcher = new DataCenterEventDispatcher(context.getBundleContext());
        dispatcher.open();

        // start returns as soon as this thread is launched; progress shows up only through the
        // status events STARTING and then READY.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // 240 = starting
                    setStatus(DataCenterConstants.STATUS_STARTING);

                    startManagementAgent();
                    // Needs the settings loaded in start and the component context; the controller
                    // gets both.
                    startDatabaseServer();
                    // The "config" settings start the connection manager, so they are published
                    // once the databases exist.
                    registerConfig();

                    // Both steps run only after the databases are up and the config is published.
                    updateIniFile();
                    convertVaraibles();

                } catch (Exception e) {
                    LogUtils.logException(e);
                    try {
                        // A failed startup asks the component runtime to disable this component,
                        // and READY is never set because of the return below.
                        shutdown();
                    } catch (Exception e2) {
                        LogUtils.logException(LOG, e2);
                    }
                    return;
                }
                LOG.info("DataCenter started succesfully");
                // 255 = ready
                setStatus(DataCenterConstants.STATUS_READY);
            }
        }).start();
    }

    /**
     * Conversion errors are logged and swallowed, so they do not stop startup from reaching READY.
     */
    private synchronized void convertVaraibles() {
        try {
            VariablesConverter converter = new VariablesConverter();
            converter.run();
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    /**
     * Rewrites update.ini in place in the application folder, dropping blank or whitespace-only
     * lines and replacing every "<appdir>" with that folder's path. Each kept line is ended with
     * CR LF. For example, "dir=<appdir>/bin" with an application folder of "/opt/app" becomes
     * "dir=/opt/app/bin". Errors are logged and startup continues.
     */
    private void updateIniFile() {
        LOG.fine("Parsing update.ini file");

        ByteArrayOutputStream bytesOUt = null;
        BufferedReader rdr = null;
        FileOutputStream out = null;
        try {
            String appdir = Utils.getApplicationFolderName();
            File commandFile = new File(appdir, "update.ini");

            // A missing file is not an error; the method just returns.
            if (!commandFile.exists()) {
                LOG.fine("update.ini file not found skipping.....");
                return;
            }

            bytesOUt = new ByteArrayOutputStream();
            String line = null;
            rdr = new BufferedReader(new FileReader(commandFile));
            while ((line = rdr.readLine()) != null) {

                if (line.trim().length() <= 0) {
                    continue;
                }
                // quoteReplacement stops backslashes or dollar signs in the path being treated as
                // group references by replaceAll. Bytes use the platform default charset.
                bytesOUt.write(line.replaceAll("<appdir>", Matcher.quoteReplacement(appdir)).toString().getBytes());
                // Carriage return then line feed, written regardless of the platform's own line
                // separator.
                bytesOUt.write(13);
                bytesOUt.write(10);
            }
            // The output is opened only after the whole file has been read into memory, because
            // opening it truncates the file.
            out = new FileOutputStream(commandFile);
            out.write(bytesOUt.toByteArray());

            LOG.fine("Parsing update.ini file completed");
        } catch (FileNotFoundException e) {
            LogUtils.logException(e);
            LOG.fine("Parsing update.ini file Failed");
        } catch (IOException e) {
            LogUtils.logException(e);
            LOG.fine("Parsing update.ini file Failed");
        } finally {
            try {
                if (rdr != null) {
                    rdr.close();
                }

                if (bytesOUt != null) {
                    bytesOUt.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LogUtils.logException(e);
            }
        }

    }

    /**
     * Reuses the MBeanServer when exactly one already exists, and otherwise, with none or several,
     * creates a new one. The DataCenter is then registered under a fixed ObjectName. A JMException
     * here aborts startup.
     */
    private void startManagementAgent() throws JMException {

        mbeanServer = null;
        ArrayList list = MBeanServerFactory.findMBeanServer(null);
        if (list.size() == 1) {
            mbeanServer = (MBeanServer) list.get(0);
        } else {
            mbeanServer = MBeanServerFactory.createMBeanServer();
        }

        dataCenterObjectName = new ObjectName("za.co.galdafen.datacenter:name=Data Center");
        mbeanServer.registerMBean(this, dataCenterObjectName);
    }

    /**
     * Falls back to the PostgreSQL controller only when none was set earlier. The controller is
     * published as a service only after its startup returns, so a startup failure leaves it
     * unregistered.
     */
    private void startDatabaseServer() throws Exception {
        LOG.info("Loading the Database Controller");
        if (databaseController == null) {
            setDatabaseController(new PostgresDatabaseController());
        }
        databaseController.startup(context, this, settings);
        controllerRef = context.getBundleContext().registerService(DatabaseController.class.getName(), databaseController, null);
    }

    DatabaseController getDatabaseController() {
        return this.databaseController;
    }

    private void stopDatabaseServer() throws Exception {
        getDatabaseController().shutdown(this);
    }

    /**
     * Replaces the settings object on every call, re-reading datacenter.cfg.
     */
    private void loadConfiguration() throws IOException {
        settings = new Settings("datacenter.cfg");
        settings.load();
    }

    /**
     * Shutdown order: status SHUTTING_DOWN, database, management agent, status STOPPED, service
     * unregistration, dispatcher close, lock release. STOPPED is fired before the dispatcher
     * closes so that it can still be queued for listeners.
     */
    public void stop(ComponentContext context) throws Exception {

        if (shuttingDown) {
            return;
        }

        shuttingDown = true;
        LOG.info("Shutting Down the DataCenter");
        // 241 = shutting down
        setStatus(DataCenterConstants.STATUS_SHUTTING_DOWN);

        // A failure stopping the database or the management agent is logged and shutdown
        // continues.
        try {
            stopDatabaseServer();
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        try {
            stopManagementAgent();
        } catch (Exception e) {
            LogUtils.logException(e);
        }

        // 254 = stopped
        setStatus(DataCenterConstants.STATUS_STOPPED);
        if (configRef != null) {
            configRef.unregister();
        }
        if (controllerRef != null) {
            controllerRef.unregister();
        }
        // From here on setStatus must not be called until start opens a new dispatcher.
        dispatcher.close();
        lock.unlock();

        LOG.info("DataCenter has shutdown");
    }

    private void stopManagementAgent() throws JMException {

        if (mbeanServer != null) {
            // The name is cleared after unregistering, so a second call does not unregister it
            // again.
            if (dataCenterObjectName != null) {
                mbeanServer.unregisterMBean(dataCenterObjectName);
                dataCenterObjectName = null;
            }

            // The server is released only while the factory still holds some server.
            if (MBeanServerFactory.findMBeanServer(null).size() > 0) {
                MBeanServerFactory.releaseMBeanServer(mbeanServer);
            }
        }
    }

    /**
     * Loads the configuration on first use if start has not. The field is assigned before load
     * runs, so a failed load leaves an unloaded Settings object, which is returned after the error
     * is logged.
     */
    public Settings getSettings() {

        synchronized (settingsLock) {
            if (settings == null) {
                try {
                    loadConfiguration();
                } catch (IOException e) {
                    LogUtils.logException(e);
                }
            }
            return settings;
        }
    }

    public int getStatus() {
        return status;
    }

    public String getStatusDescription() {
        return getStatusDescription(status);
    }

    /**
     * Any value not listed, including a custom requested status, maps to "Unknown".
     */
    private static final String getStatusDescription(int status) {
        switch (status) {
            case DataCenterConstants.STATUS_READY:
                return "Ready";
            case DataCenterConstants.STATUS_BUSY:
                return "Busy";
            case DataCenterConstants.STATUS_CHECKING_NOTIFICATIONS:
                return "Checking for Notifications";
            case DataCenterConstants.STATUS_APPLYING_UPDATES:
                return "Applying Updates";
            case DataCenterConstants.STATUS_CLIENTS_DISCONNECTED:
                return "Clients Disconnected";
            case DataCenterConstants.STATUS_SHUTTING_DOWN:
                return "Shutting Down";
            case DataCenterConstants.STATUS_STOPPED:
                return "Stopped";
            case DataCenterConstants.STATUS_STARTING:
                return "Starting";
            default:
                return "Unknown";
        }
    }

    /**
     * Fires an event even when the status is unchanged; old and new values are passed boxed as
     * Integers.
     */
    void setStatus(int status) {
        int oldStatus = this.status;
        this.status = status;
        dispatcher.firePropertyChanged("status", oldStatus, status);
    }

    public void notifyError(String message) {
        dispatcher.fireNotify(Level.SEVERE, message);
    }

    public void notifyWarning(String message) {
        dispatcher.fireNotify(Level.WARNING, message);
    }

    public void notify(String message) {
        dispatcher.fireNotify(Level.INFO, message);
    }

    /**
     * The controller saves first, and any exception it throws is rethrown as an IOException, in
     * which case the local file is not saved.
     */
    public void saveConfiguration() throws IOException {
        try {
            getDatabaseController().saveSettings(settings);
        } catch (Exception e) {
            throw new IOException(e);
        }
        settings.save();
    }

    /**
     * Accepted only from READY with no request pending. For example, a request for BUSY while
     * READY records READY as the previous status and switches to BUSY. A second request is then
     * ignored, because the status is no longer READY.
     */
    public void requestStatusChange(int status) {

        // Only honoured while ready and no other request is pending
        if (this.status != DataCenterConstants.STATUS_READY || requestedStatus != Integer.MIN_VALUE) {
            return;
        }

        preRequestStatus = this.status;
        requestedStatus = status;
        setStatus(requestedStatus);
    }

    /**
     * Restores the previous status only if the requested status is still current. If something
     * else, such as shutdown, changed it meanwhile, the pending request is just cleared. Either
     * way a later request is allowed again.
     */
    public void revertStatusChange() {
        if (requestedStatus == Integer.MIN_VALUE || this.status != requestedStatus) {
            requestedStatus = Integer.MIN_VALUE;
            return;
        }

        setStatus(preRequestStatus);
        requestedStatus = Integer.MIN_VALUE;
    }

    /**
     * Any controller already set is shut down first; its failure is logged and the new controller
     * is installed anyway.
     */
    public void setDatabaseController(DatabaseController controller) {
        if (databaseController != null) {
            try {
                databaseController.shutdown(this);
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
        databaseController = controller;
    }

    /**
     * Reads praclist.cfg from the working directory as key=value properties and returns one {key,
     * value} row per entry. For example, a file holding "a=b" yields {{"a","b"}}. A missing file
     * yields an empty array, but other read errors are thrown. Row order follows the property
     * set's iteration and is not sorted.
     */
    public String[][] getDatabaseList() throws IOException {

        Properties props = new Properties();

        FileInputStream in = null;
        try {
            File prac = new File(new File(System.getProperty("user.dir")), "praclist.cfg");
            LOG.config("Loading practice list from " + prac.getAbsolutePath());
            in = new FileInputStream(prac);
            props.load(in);
        } catch (FileNotFoundException e) {
        // Missing practice list yields an empty result
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
                in = null;
            }
        }

        // The array is sized from the same Properties object that supplies the keys, so the
        // iterator holds exactly enough names.
        String result[][] = new String[props.size()][2];
        Iterator<String> iterator = props.stringPropertyNames().iterator();

        for (int i = 0; i < result.length; i++) {
            String key = iterator.next();
            result[i][0] = key;
            result[i][1] = props.getProperty(key);
        }
        return result;
    }

    public void fireNewNotifications() {
        dispatcher.fireNewNotifications();
    }

    public void fireDataUpdate(String eventName, IMessage hl7Message) {
        dispatcher.fireDataUpdate(eventName, hl7Message);
    }

    /**
     * Disables the component named "za.co.galdafen.datacenter" through the component runtime,
     * instead of calling stop directly.
     */
    public void shutdown() throws Exception {
        context.disableComponent("za.co.galdafen.datacenter");
    }

    /**
     * Publishes a copy of the current settings, built on Config.getDefault(), as a Settings
     * service with the property context=config. The registration is kept so stop can withdraw it.
     */
    private void registerConfig() throws IOException {
        Settings config = new Settings(Config.getDefault());
        config.putAll(getSettings());
        Hashtable props = new Hashtable();
        props.put("context", "config");
        configRef = context.getBundleContext().registerService(Settings.class.getName(), config, props);
    }
}
