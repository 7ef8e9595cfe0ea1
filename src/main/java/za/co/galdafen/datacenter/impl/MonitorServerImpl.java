package za.co.galdafen.datacenter.impl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import za.co.galdafen.datacenter.DataCenter;
import za.co.galdafen.datacenter.MonitorCommand;
import za.co.galdafen.datacenter.MonitorServer;
import za.co.galdafen.datacenter.client.DataCenterConstants;
import za.co.galdafen.datacenter.event.DataCenterListener;
import za.co.galdafen.utils.HashPair;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.ipc.IMessage;

/**
 * Starts a socket to allow remote monitoring of the application.
 *
 */
public final class MonitorServerImpl implements Runnable, DataCenterConstants, MonitorServer, DataCenterListener {

    /**
     * Keeps the command maps in step with the MonitorCommand services registered in the framework,
     * so plugins can add or withdraw commands while the server runs.
     */
    private class MonitorCommandTracker extends ServiceTracker {

        public MonitorCommandTracker(BundleContext context) {
            super(context, MonitorCommand.class.getName(), null);
        }

        @Override
        public Object addingService(ServiceReference reference) {
            // The service object is returned so the tracker hands the same instance back to
            // removedService.
            MonitorCommand command = (MonitorCommand) context.getService(reference);
            addCommand(command);
            return command;
        }

        @Override
        public void removedService(ServiceReference reference, Object service) {
            MonitorCommand command = (MonitorCommand) service;
            // Removes by the command's own code or name, so a second service registered under the
            // same key would already have replaced the first in the map.
            removeCommand(command);
            super.removedService(reference, service);
        }

    }

    /**
     * ITEM_NAMES, ITEM_DESCRIPTIONS and ITEM_TYPES are matched by position and must stay the same
     * length and order as the values built in getClientInfo.
     */
    private static final String[] ITEM_NAMES = new String[]{"name", "host", "ip address",
                                                            "port", "type"};
    private static final String[] ITEM_DESCRIPTIONS = new String[]{"The Name of the Worker Thread",
                                                                   "The Client Host Name", "IP Address of the Client", "Client Port",
                                                                   "The Type of Client"};
    private static final OpenType<?>[] ITEM_TYPES = new OpenType<?>[]{SimpleType.STRING,
                                                                      SimpleType.STRING, SimpleType.STRING, SimpleType.INTEGER,
                                                                      SimpleType.STRING};
    /**
     * Rows are keyed on the worker thread name, so two workers with the same name would collide
     * when put into the table.
     */
    private static final String[] INDEX_NAMES = new String[]{"name"};
    /**
     * Settings key of the listener port the monitor application connects to.
     */
    private static final String MONITOR_PORT = "monitor.port";
    /**
     * Id of the OSGi system bundle (Constants.SYSTEM_BUNDLE_ID from OSGi core 4.3 on).
     */
    private static final long SYSTEM_BUNDLE_ID = 0L;
    /**
     * The Logger
     */
    private static final Logger LOG = Logger.getLogger(MonitorServerImpl.class.getName());
    /**
     * Thread accepting monitor connections
     */
    private Thread listenerThread;
    /**
     * Incoming connection from monitor application
     */
    private ServerSocket serverSocket;
    /**
     * List of all connected Monitor Workers.
     */
    private Vector<MonitorWorker> workers;
    /**
     * Threads for the worker class.
     */
    private ThreadGroup workerGroup;

    /**
     * Takes delayed events off notifyQueue and tells every connected worker to fetch notifications
     * (command 7, "GET NOTIFICATIONS"). Because events are delayed and duplicates are not queued,
     * a burst of updates turns into a few pushes.
     */
    private final class NotifyWorker implements Runnable {

        public NotifyWorker() {
        }

        @Override
        public void run() {
            // run forever - until the interrupt is called
            Logger.getLogger(this.getClass().getName()).info("Notify Worker Starting");
            while (!Thread.interrupted()) {
                try {
                    // Blocks until an event's delay has run out; the event itself is not used,
                    // only the fact that one became due.
                    notifyQueue.take();
                    ReadLock lock = workerLock.readLock();
                    try {
                        lock.lock();
                        // notify all worker threads
                        for (MonitorWorker worker : workers) {
                            worker.sendClientMessage(COMMAND_GET_NOTIFICATIONS);
                        }
                    } finally {
                        lock.unlock();
                    }
                    // repeat
                } catch (InterruptedException e) {
                    // restore the interrupt flag so the loop ends
                    if (!Thread.interrupted()) {
                        // Thread.interrupted() above clears the flag, so it is set again here to
                        // make the while condition see it and end the loop.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Events still queued when the thread stops are dropped, so nothing is pushed after
            // shutdown.
            clearNotifyQueue();
            Logger.getLogger(this.getClass().getName()).info("Update Worker Stopped");
        }

    }

    /**
     * Lock to synchronise access to the worker list.
     */
    private ReentrantReadWriteLock workerLock = new ReentrantReadWriteLock();
    /**
     * List of current messages when no clients are connected.
     */
    private List<HashPair<String, Integer>> msgQueue = new LinkedList<HashPair<String, Integer>>();
    /**
     * Lock to synchronise access to the message queue.
     */
    private ReentrantReadWriteLock msgLock = new ReentrantReadWriteLock();
    /**
     * Monitor Command Tracker
     */
    private MonitorCommandTracker commandTracker;
    /**
     * Are clients allowed to connect yet?
     */
    private volatile boolean allowClientConnections = true;
    /**
     * Notify Thread
     */
    private Thread notifyThread;
    /**
     * Queue to store events in
     */
    private DelayQueue<DelayedNotificationMessage> notifyQueue = new DelayQueue<DelayedNotificationMessage>();
    /**
     * Port the monitor server will listen on
     */
    private int monitorPort;
    /**
     * Row type
     */
    private CompositeType rowType;
    /**
     * Table Type
     */
    private TabularType tabularType;
    /**
     * List of plugin commands (APP_COMMANDS).
     */
    private Map<Integer, MonitorCommand> commands = Collections.synchronizedMap(new HashMap<Integer, MonitorCommand>());
    /**
     * List of plugin commands (CUSTOM).
     */
    private Map<String, MonitorCommand> customCommands = Collections.synchronizedMap(new HashMap<String, MonitorCommand>());
    /**
     * Are we running normally and accepting connections?
     */
    private volatile boolean running = false;
    /**
     * Data Center Reference
     */
    private DataCenter dataCenter;
    /**
     * Lock used to synchronise the settings variable
     */
    private Object settingsLock = new Object();
    /**
     * Values holding the configuration properties
     */
    private Settings settings;
    /**
     * Bundle Context
     */
    private BundleContext context;

    /**
     * Constructor.
     */
    public MonitorServerImpl() {
        // create vector for holding the worker threads with an initial capacity of 5
        workers = new Vector<MonitorWorker>(5);
        workerGroup = new ThreadGroup("MonitorWorkers");
    }

    public void removeWorker(MonitorWorker worker) {
        // remove worker from vector
        WriteLock writeLock = workerLock.writeLock();
        writeLock.lock();
        try {
            workers.remove(worker);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Start the Monitor Listener
     *
     * @throws IOException Error opening the connection
     * @throws SocketException Error opening the connection
     */
    private synchronized void startListener() throws IOException, SocketException {
        // Settings are loaded lazily on first use; 56056 is used when the key is missing. If
        // loading failed, getSettings returns null and this line throws.
        monitorPort = getSettings().getInt(MONITOR_PORT, 56056);
        LOG.config("Monitor Port = " + monitorPort);
        // A live listener is kept as is, so calling this twice does not bind the port twice.
        if ((listenerThread == null) || (!listenerThread.isAlive())) {
            serverSocket = new ServerSocket(monitorPort);
            serverSocket.setReuseAddress(true);
            listenerThread = new Thread(this, "MonitorServer");
            listenerThread.start();
        }
    }

    /**
     * The tracker is opened first so that commands registered before start are already in the maps
     * when the first client connects.
     */
    public void start(BundleContext context) throws Exception {
        // start the monitor for commands
        LOG.info("Starting Monitor Server");
        commandTracker = new MonitorCommandTracker(context);
        commandTracker.open();
        // start the notification thread and the listener
        this.context = context;
        startNotifierThread();
        startListener();
    }

    private void startNotifierThread() {
        notifyThread = new Thread(new NotifyWorker(), "Notify Worker");
        notifyThread.start();
    }

    /**
     * Order matters: the listener is stopped first so no new worker joins while the rest are asked
     * to leave; the notifier is stopped after, and the group interrupt finally reaches any worker
     * still running.
     */
    public void stop(BundleContext context) throws Exception {
        if (commandTracker != null) {
            commandTracker.close();
            commandTracker = null;
        }
        LOG.info("Monitor Server Stopping");
        stopListener();
        disconnectClients(true);
        stopNotifierThread();
        workerGroup.interrupt();
        LOG.info("Monitor Server Stopped");
    }

    private void stopNotifierThread() {
        if (notifyThread != null) {
            notifyThread.interrupt();
            notifyThread = null;
        }
        clearNotifyQueue();
    }

    private void clearNotifyQueue() {
        notifyQueue.clear();
    }

    /**
     * Stop the Monitor Listener
     */
    private synchronized void stopListener() {
        // Skips the listener thread itself, since a thread joining itself would only wait out the
        // full timeout.
        if ((listenerThread != null) && (listenerThread.getId() != Thread.currentThread().getId())) {
            LOG.info("Stopping Monitor Listener");
            // Interrupting does not wake a thread blocked in accept(); the close below makes
            // accept() throw, after which the loop sees the interrupt flag and exits.
            listenerThread.interrupt();
            // wait for it to stop
            try {
                // Waits at most 2 seconds; the socket is closed whether or not the thread has
                // ended by then.
                listenerThread.join(2000);
            } catch (InterruptedException e) {
                LogUtils.logException(e);
            }
            // close the connection if it's still open
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
            }
            listenerThread = null;
        }
    }

    /**
     * Sends the status to each worker under the read lock, so the worker list cannot change while
     * the loop runs.
     */
    void notifyStatus(int status) {
        ReadLock lock = workerLock.readLock();
        try {
            lock.lock();
            for (MonitorWorker worker : workers) {
                // report "alive" as "disconnecting" while client connections are not allowed
                if ((status == STATUS_READY) && (!allowClientConnections)) {
                    status = STATUS_CLIENTS_DISCONNECTED;
                }
                worker.sendClientMessage(status);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void notifyStatus() {
        // 254 is sent when no data center is bound.
        notifyStatus(dataCenter == null ? STATUS_STOPPED : dataCenter.getStatus());
    }

    @Override
    public void notifyError(String error) {
        notifyClients(NOTIFY_ERROR, error);
    }

    @Override
    public void notifyInfo(String info) {
        notifyClients(NOTIFY_INFO, info);
    }

    @Override
    public void notifyWarning(String warning) {
        notifyClients(NOTIFY_WARNING, warning);
    }

    /**
     * Notifications are 32 for errors, 33 for warnings and 34 for info. When no worker is
     * connected the text is held in msgQueue and replayed by the listener after the next
     * connection.
     */
    private void notifyClients(int type, String notification) {
        // notify all the clients currently connected
        MonitorWorker[] local_workers;
        ReadLock lock = workerLock.readLock();
        lock.lock();
        try {
            // copy the client list into an array to prevent synchronize locks
            local_workers = new MonitorWorker[workers.size()];
            // The lock is released before sending, so a slow client does not block workers being
            // added or removed.
            workers.copyInto(local_workers);
        } finally {
            lock.unlock();
        }
        if (local_workers.length == 0) {
            // store message until we get a client
            WriteLock writeLock = msgLock.writeLock();
            writeLock.lock();
            try {
                msgQueue.add(new HashPair(notification, type));
            } finally {
                writeLock.unlock();
            }
        } else {
            // process the notifications
            for (int i = 0; i < local_workers.length; i++) {
                local_workers[i].sendNotify(type, notification);
            }
        }
    }

    @Override
    public void reconnectClients() throws IOException {
        // restart the listener
        if ((listenerThread == null) || (!listenerThread.isAlive())) {
            // Only a stopped listener is restarted; a running one keeps its socket.
            startListener();
        }
        setClientConnectionsAllowed(true);
    }

    /**
     * Notify all the worker threads of the impending shutdown. The worker will determine if they need to disconnect or not.
     */
    @Override
    public void disconnectClients(boolean force) {
        // A forced disconnect also closes the listener so no client can reconnect; otherwise the
        // listener stays up and only the allowed flag is cleared.
        if (force) {
            stopListener();
        } else {
            setClientConnectionsAllowed(false);
        }
        LOG.info("Asking clients to disconnect");
        MonitorWorker[] local_worker = null;
        // send each worker a shutdown command so they can disconnect
        ReadLock lock = workerLock.readLock();
        lock.lock();
        try {
            // copy the client list into an array to prevent synchronize locks
            local_worker = new MonitorWorker[workers.size()];
            workers.copyInto(local_worker);
        } finally {
            lock.unlock();
        }
        if (local_worker.length > 0) {
            for (int i = 0; i < local_worker.length; i++) {
                // Workers whose client type is 0 are left connected unless forced; every other
                // type is asked to shut down.
                if (local_worker[i].getClientType() == CLIENT_TYPE_MONITOR) {
                    if (force) {
                        local_worker[i].requestClientDisconnect();
                    }
                } else {
                    local_worker[i].requestClientShutdown();
                }
            }
            // wait max 35 seconds for all the threads to finish
            LOG.info("Waiting for clients to disconnect");
            long start_ms = new Date().getTime();
            // wait maximum of 35 seconds for clients to disconnect
            long wait = 35000;
            // enumerate fills at most 5 slots, so with more threads in the group only the first 5
            // are looked at on each pass.
            Thread[] threads = new Thread[5];
            // start waiting for threads
            int count = 0;
            // Loops while more than one thread is in the group and time is left. Each pass joins a
            // single non-zero-type worker, then checks again.
            while ((wait > 0) && ((count = workerGroup.enumerate(threads)) > 1)) {
                try {
                    LOG.fine("Active Clients : " + count);
                    boolean waiting = false;
                    // get the not dead and not this thread
                    for (int i = 0; i < count; i++) {
                        if ((threads[i].getId() != Thread.currentThread().getId()) && (threads[i].isAlive())
                            && (threads[i] instanceof MonitorWorker)) {
                            // skip client threads
                            if (((MonitorWorker) threads[i]).getClientType() != CLIENT_TYPE_MONITOR) {
                                LOG.fine("Waiting for thread - " + threads[i].getName());
                                threads[i].join(wait);
                                waiting = true;
                                LOG.fine("Finished waiting for thread - " + threads[i].getName());
                                break;
                            }
                        }
                    }
                    // Nothing left to wait for, so the loop ends early instead of spinning until
                    // the time runs out.
                    if (!waiting) {
                        break;
                    }
                } catch (InterruptedException e) {
                }
                // update the wait time
                long waited = new Date().getTime() - start_ms;
                wait -= waited;
            }
            // get the new list again
            lock.lock();
            try {
                // copy the client list into an array to prevent synchronize locks
                local_worker = new MonitorWorker[workers.size()];
                workers.copyInto(local_worker);
            } finally {
                lock.unlock();
            }
            // ensure that everything that should be dead is dead
            for (int i = 0; i < local_worker.length; i++) {
                // The list is read again because workers that ended remove themselves; those still
                // alive are interrupted, type 0 ones only when forced.
                if ((local_worker[i].getId() != Thread.currentThread().getId()) && (local_worker[i].isAlive())
                    && ((force) || (local_worker[i].getClientType() != CLIENT_TYPE_MONITOR))) {
                    // interrupt the thread if it hasn't been killed yet.
                    local_worker[i].interrupt();
                }
            }
        }
        // A forced disconnect is the shutdown path, so no notice or status is sent; otherwise the
        // remaining clients learn that the disconnect is done.
        if (!force) {
            notifyInfo("Clients have Disconnected");
            notifyStatus();
        }
    }

    @Override
    public void run() {
        // listen for incoming requests
        LOG.info(String.format("Starting Listener on %s:%d ", serverSocket.getInetAddress().getHostAddress(),
                               serverSocket.getLocalPort()));
        // mark as running
        running = true;
        try {
            while (!Thread.interrupted()) {
                LOG.info("Waiting for Connection");
                try {
                    // listen for incoming request
                    Socket connection = serverSocket.accept();
                    // Reads on the client socket give up after 10 seconds instead of blocking the
                    // worker forever.
                    connection.setSoTimeout(10000);
                    LOG.fine(String.format("Connection received from %s",
                                           connection.getRemoteSocketAddress().toString()));
                    // create worker thread and transfer connection to him
                    MonitorWorker worker = new MonitorWorker(this, workerGroup, connection);
                    // add thread to the vector
                    WriteLock writeLock = workerLock.writeLock();
                    writeLock.lock();
                    try {
                        // The worker is listed before it starts, so it already gets broadcasts and
                        // can remove itself safely once running.
                        workers.add(worker);
                    } finally {
                        writeLock.unlock();
                    }
                    // start thread
                    worker.start();
                    // notify all waiting clients
                    HashPair[] msgs = null;
                    ReadLock readLock = msgLock.readLock();
                    readLock.lock();
                    try {
                        // Held messages are copied under the read lock and sent after it is
                        // released, since notifyClients takes other locks and may add to msgQueue.
                        if (msgQueue.size() > 0) {
                            msgs = new HashPair[msgQueue.size()];
                            msgQueue.toArray(msgs);
                        }
                    } finally {
                        readLock.unlock();
                    }
                    if (msgs != null) {
                        for (int index = 0; index < msgs.length; index++) {
                            // Now that a worker exists, each held message goes to every connected
                            // worker and is then removed by equality; messages added meanwhile
                            // stay for the next connection.
                            notifyClients((Integer) msgs[index].getSecond(),
                                          (String) msgs[index].getFirst());
                            writeLock = msgLock.writeLock();
                            writeLock.lock();
                            try {
                                msgQueue.remove(msgs[index]);
                            } finally {
                                writeLock.unlock();
                            }
                        }
                    }
                    // repeat while not interrupted
                } catch (IOException e) {
                    // Also reached when stopListener closes the socket; the loop then ends on the
                    // interrupt flag.
                    LOG.info(e.getMessage());
                }
            }
        } finally {
            // Cleared on any exit, including an unchecked exception from a worker.
            running = false;
        }
    }

    @Override
    public void setClientConnectionsAllowed(boolean allowClientConnections) {
        this.allowClientConnections = allowClientConnections;
        if (allowClientConnections) {
            int status = dataCenter == null ? STATUS_STOPPED : dataCenter.getStatus();
            // The "may now connect" notice is sent only for status 255 or 245; the status itself
            // is always sent.
            if ((status == STATUS_READY)
                || (status == STATUS_CHECKING_NOTIFICATIONS)) {
                notifyInfo("Clients may now connect");
            }
            notifyStatus(status);
        }
    }

    @Override
    public boolean isClientConnectionsAllowed() {
        return allowClientConnections;
    }

    /**
     * get command description from command ID.
     *
     * @return command name and description
     */
    public final String getCommandDescription(int commandId) {
        switch (commandId) {
            case COMMAND_RESTART:
                return "RESTART";
            case COMMAND_SHUTDOWN:
                return "SHUTDOWN";
            case COMMAND_DISCONNECT_CLIENTS:
                return "DISCONNECT CLIENTS";
            case COMMAND_RECONNECT_CLIENTS:
                return "ALLOW CLIENT CONNECTIONS";
            case COMMAND_GET_PROPERTIES:
                return "GET PROPERTIES";
            case COMMAND_PUT_PROPERTIES:
                return "WRITE PROPERTIES";
            case COMMAND_GET_NOTIFICATIONS:
                return "GET NOTIFICATIONS";
            case COMMAND_GET_PRAC_LIST:
                return "GET PRAC LIST";
            case COMMAND_CUSTOM:
                return "CUSTOM";
            // Codes not built in are looked up among the plugin commands; custom ones, keyed by
            // name, are never found here.
            default:
                // check the commands for the command ID
                MonitorCommand command = commands.get(commandId);
                if (command != null) {
                    return command.getName();
                } else {
                    return "UNKNOWN";
                }
        }
    }

    /**
     * Only one insert marker is queued at a time, since all markers are equal; further arrivals
     * before it is due add nothing.
     */
    private void fireNewNotifications() {
        DelayedNotificationInsert msg = new DelayedNotificationInsert();
        if (!notifyQueue.contains(msg)) {
            notifyQueue.add(msg);
        }
    }

    private void fireDataUpdate(String message, IMessage data) {
        // notify all open workers after the data updates
        ReadLock lock = workerLock.readLock();
        try {
            lock.lock();
            for (MonitorWorker worker : workers) {
                worker.sendDataUpdate(message, data);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Messages with the same id are equal, so an id already waiting is not scheduled again.
     */
    private void fireNotificationUpdate(Long nid) {
        DelayedNotificationMessage msg = new DelayedNotificationMessage(nid);
        // only schedule if not there yet
        if (!notifyQueue.contains(msg)) {
            notifyQueue.add(msg);
        }
    }

    @Override
    public int getWorkerCount() {
        ReadLock lock = workerLock.readLock();
        lock.lock();
        try {
            return workers == null ? 0 : workers.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A queue event that becomes due about 1000 ms after its first getDelay call. Equality and
     * hash use id only.
     */
    private static class DelayedNotificationMessage implements Delayed {

        protected Long id;
        private long lastCheck = 0;
        private long timeLeft = 1000;

        public DelayedNotificationMessage(long id) {
            this.id = id;
        }

        /**
         * The countdown starts on the first call and each call subtracts the time since the
         * previous one. Example: first call gives 1000 ms, a call 300 ms later gives 700 ms, one
         * 800 ms after that gives -100, so the event is due. Each call changes state, so it is not
         * a pure query.
         */
        @Override
        public long getDelay(TimeUnit timeUnit) {
            long now = System.currentTimeMillis();
            if (lastCheck > 0) {
                this.timeLeft -= now - lastCheck;
            }
            this.lastCheck = now;
            return timeUnit.convert(timeLeft, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed delayed) {
            // Orders by id with the arguments swapped, so larger ids sort first; this is the order
            // DelayQueue uses among its entries.
            return Utils.compare(((DelayedNotificationMessage) delayed).id, this.id);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            DelayedNotificationMessage other = (DelayedNotificationMessage) obj;
            if (id == null) {
                if (other.id != null) {
                    return false;
                }
            } else if (!id.equals(other.id)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Marker event for newly arrived notifications; all instances are equal so only one is queued at a time.
     */
    private static final class DelayedNotificationInsert extends DelayedNotificationMessage {

        public DelayedNotificationInsert() {
            super(0L);
        }

        @Override
        public int compareTo(Delayed delayed) {
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof DelayedNotificationInsert;
        }

        @Override
        public int hashCode() {
            // A fixed value, kept consistent with equals, which treats all instances as equal.
            return 32185745;
        }

    }

    @Override
    public int getMonitorPort() {
        return monitorPort;
    }

    @Override
    public void setMonitorPort(int monitorPort) {
        this.monitorPort = monitorPort;
    }

    @Override
    public TabularData getConnectedClients() throws Exception {
        TabularDataSupport data = new TabularDataSupport(getTabularType());
        // getRowType is cached, so the table and rows share one CompositeType, which
        // TabularDataSupport.put requires.
        CompositeDataSupport[] clients = getClientInfo(getRowType(), ITEM_NAMES);
        for (CompositeDataSupport row : clients) {
            data.put(row);
        }
        return data;
    }

    private TabularType getTabularType() throws OpenDataException {
        if (tabularType == null) {
            tabularType = new TabularType("connectedClients", "Connect Clients",
                                          getRowType(), INDEX_NAMES);
        }
        return tabularType;
    }

    private CompositeType getRowType() throws OpenDataException {
        // Create the row type
        if (rowType == null) {
            rowType = new CompositeType("clientConnection", "Client Connection",
                                        ITEM_NAMES, ITEM_DESCRIPTIONS, ITEM_TYPES);
        }
        return rowType;
    }

    /**
     * The array length and the row count come from the same locked read of workers, so every slot
     * is filled.
     */
    private CompositeDataSupport[] getClientInfo(CompositeType rowType, String[] itemNames) throws OpenDataException {
        CompositeDataSupport[] result = null;
        // Access the workers in a synchronized block
        ReadLock lock = workerLock.readLock();
        lock.lock();
        try {
            // Create the array holding the data rows
            result = new CompositeDataSupport[workers.size()];
            // Copy each worker into a row
            int index = 0;
            for (MonitorWorker worker : workers) {
                Object[] data = new Object[]{worker.getName(), worker.getClientHost(),
                                             worker.getClientIPAddress(), worker.getClientPort(),
                                             worker.getTypeName()};
                result[index++] = new CompositeDataSupport(rowType, itemNames, data);
            }
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * This method gets a service command from the OSGI Service Tracker and adds it to a map keyed on it's command code. If it's a custom
     * command, it is keyed on its name
     *
     * @param command
     */
    public void addCommand(MonitorCommand command) {
        // See if we have a CUSTOM command
        if (command.getCommand() == COMMAND_CUSTOM) {
            customCommands.put(command.getName(), command);
        } else {
            commands.put(command.getCommand(), command);
        }
    }

    /**
     * @param command
     */
    public void removeCommand(MonitorCommand command) {
        // See if we have a CUSTOM command
        if (command.getCommand() == COMMAND_CUSTOM) {
            customCommands.remove(command.getName());
        } else {
            commands.remove(command.getCommand());
        }
    }

    /**
     * Gets the monitor command for the given Client command code
     *
     * @param commandID Command Id
     * @return Command
     */
    public MonitorCommand getCommand(int commandID) {
        return commands.get(commandID);
    }

    /**
     * Gets the monitor command for the given Client's custom command code
     *
     * @param customCommandName client command name
     * @return Command
     */
    public MonitorCommand getCommand(String customCommandName) {
        return customCommands.get(customCommandName);
    }

    @Override
    public DataCenter getDataCenter() {
        return dataCenter;
    }

    /**
     * @param dataCenter the dataCenter to set
     */
	protected final void setDataCenter(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    /**
     * Unset the data center reference
     *
     * @param m_dataCenter A data center reference
     */
    protected final void unsetDataCenter(DataCenter m_dataCenter) {
        this.setDataCenter(null);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Shuts down the data center and stops the OSGi framework, exiting the VM on the system bundle's event.
     */
    public void shutdownDataCenter() throws Exception {
        if (dataCenter != null) {
            dataCenter.shutdown();
        }
        // register the exit handler before stopping the system bundle
        context.getBundle(SYSTEM_BUNDLE_ID).getBundleContext().addFrameworkListener(new FrameworkListener() {

            @Override
            public void frameworkEvent(FrameworkEvent event) {
                if ((event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) &&
                    (event.getBundle().getBundleId() == SYSTEM_BUNDLE_ID)) {
                    System.exit(0);
                }
            }
        });
        context.getBundle(SYSTEM_BUNDLE_ID).stop();
    }

    /**
     * Gets the list of databases from the data center.
     *
     * @return Database list or null if no data center is available.
     */
    public String[][] getDatabaseList() throws Exception {
        return dataCenter == null ? null : dataCenter.getDatabaseList();
    }

    @Override
    public void propertyChanged(String property, Object oldValue, Object newValue) {
        if ("status".equals(property)) {
            // Assumes the new value of "status" is an Integer; anything else throws here.
            notifyStatus((int) newValue);
        }
    }

    @Override
    public void newNotificationsArrived() {
        fireNewNotifications();

    }

    @Override
    public void messagePosted(Level level, String message) {
        if (Level.SEVERE.equals(level)) {
            notifyError(message);
        } else if (Level.WARNING.equals(level)) {
            notifyWarning(message);
        } else {
            notifyInfo(message);
        }
    }

    @Override
    public void dataUpdated(String property, IMessage data) {
        fireDataUpdate(property, data);

    }

    /**
     * @return Settings
     */
    private Settings getSettings() {
        // The lock makes the lazy load run once even when several threads ask at the same time.
        synchronized (settingsLock) {
            if (settings == null) {
                try {
                    this.loadConfiguration();
                } catch (IOException ex) {
                    LogUtils.logException(ex);
                }
            }
            return settings;
        }
    }

    /**
     * @throws IOException
     */
    private void loadConfiguration() throws IOException {
        // Settings are read from "datacenter.cfg"; a failed load leaves settings set but not
        // loaded.
        this.settings = new Settings("datacenter.cfg");
        this.settings.load();
    }

}
