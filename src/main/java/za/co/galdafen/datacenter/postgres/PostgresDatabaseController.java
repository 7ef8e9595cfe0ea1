/*
 * Starts PostgreSQL notification listening for the data centre. startup first makes sure the
 * shared "galdafen" database and every database named by DataCenter.getDatabaseList exist,
 * creating missing ones from a template. It then gives each database its own PGService, runs a
 * PGRunnable for it on a thread in the PGListeners group, and registers the service. Each runnable
 * polls its service's queue and hands messages to the DataCenter. shutdown interrupts the thread
 * group and unregisters the services kept in registrations.
 */
package za.co.galdafen.datacenter.postgres;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

import za.co.galdafen.datacenter.DataCenter;
import za.co.galdafen.datacenter.DatabaseController;
import za.co.galdafen.datacenter.cache.Config;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.StringEncryptor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.ipc.IMessage;
import za.co.pelvito.ipc.IPCException;
import za.co.pelvito.ipc.IService;
import za.co.pelvito.postgres.PGService;

/**
 * Starts one notification listener thread per practice database plus one for the shared "galdafen"
 * database, and registers a PGService for each one as an OSGi IService tagged with its "db" name.
 */
public class PostgresDatabaseController implements DatabaseController {

    private static final Logger LOG = Logger
            .getLogger(PostgresDatabaseController.class.getName());
    /**
     * Set by startup and cleared by shutdown; interrupting this group is how every listener thread
     * is told to stop.
     */
    private ThreadGroup pollThreadGroup = null;
    /**
     * Saved by startup for shutdown, so startup must run before shutdown can reach the bundle
     * context.
     */
    private ComponentContext context;
    /**
     * Gets one entry for each service registered in registerPGService; shutdown unregisters the
     * entries and clears the list.
     */
    private final List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();

    /**
     * Performs the startup by initialising the shared database if required
     * and starting a notification listener for each database.
     * 
     * @param context
     * @param dataCenter
     * 
     */
    public void startup(ComponentContext context, DataCenter dataCenter,
            Settings dataCenterSettings) throws Exception {
        this.context = context;
        // Only the first element of each row is read, and it is used as the database name.
        String[][] dataBases = dataCenter.getDatabaseList();

        pollThreadGroup = new ThreadGroup("PGListeners");
        pollThreadGroup.setDaemon(true);
        // One extra slot is kept for the shared "galdafen" listener, which gets the index just after
        // the practice databases.
        Thread[] pollThread = new Thread[dataBases.length + 1];

        String dbUser = Config.getDefault().getString(
                "Cache.userName", "sa");

        String dbPasswd = StringEncryptor.decrypt(Config.getDefault().getString(
                "Cache.passwordhash", "NQeSbF3aDGpW65QtVMrjvt=="));
        String dbUrl = Config.getDefault().getString(
                "Cache.LocalServerAlias",
                "jdbc:postgresql://localhost:5432");

        LOG.info("Initialising the shared \"galdafen\" database");
        // The shared database is checked before any practice database; when it cannot be
        // initialised, startup throws before any listener has started.
        if (!initialiseDatabase("galdafen")) {
            LOG.log(Level.SEVERE,
                    "Failed to initialise the shared \"galdafen\" database!");
            throw new Exception(
                    "Failed to initialise the shared \"galdafen\" database!");
        }

        // count ends equal to the number of practice databases, so the shared listener takes the
        // last slot; with no practice databases it stays 0 and the shared listener takes slot 0.
        int count = 0;
        for (int i = 0; i < dataBases.length; i++) {
            // A practice database missing on this server is created from the same template.
            if (!initialiseDatabase(dataBases[i][0])) {
                throw new Exception("Failed to initialise the database \"" + dataBases[i][0] + "\"!");
            }
            createPGListener(context, dataCenter, pollThread, dbUser, dbPasswd,
                    dbUrl, i, dataBases[i][0]);
            count = i + 1;
        }
        // Now for the shared database
        createPGListener(context, dataCenter, pollThread, dbUser, dbPasswd,
                dbUrl, count, "galdafen");
    }

    /**
     * The PGService connects to dbUrl plus "/" plus the database name, and its thread is named
     * "PGListener_" plus the name. The thread is started before the service is registered, so it
     * may already be connecting when the registration appears.
     */
    private void createPGListener(ComponentContext context,
            DataCenter dataCenter, Thread[] pollThread, String dbUser,
            String dbPasswd, String dbUrl, int i, String dataBase) {
        PGService pgService = new PGService(dbUrl + "/" + dataBase, dbUser,
                dbPasswd);
        pollThread[i] = new Thread(pollThreadGroup, new PGRunnable(dataCenter,
                pgService, dataBase), "PGListener_" + dataBase);
        pollThread[i].start();
        registerPGService(context.getBundleContext(), pgService, dataBase);
    }

    private void registerPGService(BundleContext bundleContext,
            PGService receiptsService, String dataBase) {
        Properties props = new Properties();
        // The "db" property carries the database name, so a filter such as (db=galdafen) selects
        // the service for one database.
        props.put("db", dataBase);
        registrations.add(bundleContext.registerService(IService.class.getName(),
                receiptsService, props));
        LOG.info("Registered PGService for database " + dataBase);
    }

    /**
     * Builds a new ShareDBInitialiser on each call using the sharedtemplate.db file under
     * scripts/updates; it returns true also when the database already existed.
     */
    private boolean initialiseDatabase(String dbName) throws Exception {
        File appDir = Utils.getApplicationFolder();
        String templateFile = new File(appDir,
                "scripts/updates/sharedtemplate.db").getAbsolutePath();
        ShareDBInitialiser dbInitialiser = new ShareDBInitialiser(appDir);
        return dbInitialiser.initializeDatabase(templateFile, dbName);
    }

    public void shutdown(DataCenter dataCenter) throws Exception {
        if (pollThreadGroup != null && !pollThreadGroup.isDestroyed()) {
            // Interrupting the group interrupts each listener thread, whose loop then ends and
            // stops its service in its finally block.
            pollThreadGroup.interrupt();
            pollThreadGroup = null;
        }
        // Lists every IService in the framework, not only those registered here, and calls
        // ungetService on each; the "db" property is read only for the log line.
        ServiceReference[] refs = context.getBundleContext()
                .getAllServiceReferences(IService.class.getName(), null);
        if (refs != null) {
            for (ServiceReference serviceReference : refs) {
                context.getBundleContext().ungetService(serviceReference);
                String dbName = (String) serviceReference
                        .getProperty("db");
                LOG.info("Removing PGService for database " + dbName);
            }
        }
        // Unregisters the services this controller registered and empties the list, so a later
        // startup begins with none.
        for (ServiceRegistration registration : registrations) {
            registration.unregister();
        }
        registrations.clear();

    }

    public void saveSettings(Settings dataCenterSettings) {
    }

    /**
     * Runs one database's listener: it connects, then polls the queue in 1.5 second waits until
     * interrupted and hands each message to the DataCenter.
     */
    private static final class PGRunnable implements Runnable {
        private PGService pgService;
        private String dbName;
        private DataCenter dataCenter;

        public PGRunnable(DataCenter dataCenter, PGService pgService,
                String dataBase) {
            this.dataCenter = dataCenter;
            this.pgService = pgService;
            this.dbName = dataBase;
        }

        public void run() {
            LOG.info("Connecting to Postgres Notifier");
            try {
                // This first startService is outside the inner try, so a failure here goes to the
                // outer Exception handler and ends the thread.
                pgService.startService();

                BlockingQueue<IMessage> messageQueue = pgService.getQueue();
                // Thread.interrupted clears the interrupt flag when it returns true, while an
                // interrupt that arrives during poll raises InterruptedException instead; either
                // one ends the loop.
                while (!Thread.interrupted()) {
                    // A listener that lost its connection has ended; this connects a new one,
                    // trying again on each pass while the database cannot be reached.
                    try {
                        pgService.startService();
                    } catch (IPCException e) {
                        LOG.warning(e.getMessage());
                    }
                    // Waits at most 1500 ms, so an idle loop checks the interrupt flag and calls
                    // startService again about every 1.5 seconds.
                    IMessage message = messageQueue.poll(1500,
                            TimeUnit.MILLISECONDS);
                    if (message != null) {
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.finest(message.toString());
                        }
                        // Event ID 4 from the "notifications" source goes to fireNewNotifications;
                        // every other message is passed on as a data update together with a
                        // context path.
                        if (message.getEventID() == 4L
                                && "notifications"
                                        .equals(message.getSourceID())) {
                            dataCenter.fireNewNotifications();
                        } else {
                            dataCenter.fireDataUpdate(getContext(dbName,
                                    message), message);
                        }
                    }
                }
            } catch (InterruptedException e) {
                LOG.info("PGService polling interupted, disconnecting");
            } catch (Exception e) {
                LogUtils.logException(LOG, e);
            } finally {
                // stopService runs on every exit path, including interrupts and errors, and its
                // own failure is only logged.
                try {
                    pgService.stopService();
                } catch (Exception e) {
                    LogUtils.logException(LOG, e);
                }
                pgService = null;
            }
        }

        /**
         * Prefixes the database name with "/L" when the source ID starts with "legacy." and with
         * "/" otherwise; for database "p1", source "legacy.x" gives "/Lp1" and source "billing"
         * gives "/p1".
         */
        private String getContext(String dbName, IMessage msg) {
            return (msg.getSourceID().startsWith(
                    "legacy.") ? "/L"
                    : "/")
                    + dbName;

        }
    }

}
