/*
 * Keeps one socket link to the DataCenter, turns the status bytes it sends into state objects and
 * publishes each real change as a STATE property-change event. startup loads settings and starts a
 * daemon timer whose task tries to connect every five seconds; once connected, the timer stops and
 * a reader thread handles incoming bytes until the stream ends or fails. The reader then closes
 * the socket, sets the stopped state and restarts the timer after a one-second delay, unless
 * shutdown has set the shutDown flag. That flag is read and written under shutdownLock, so no
 * timer starts once shutdown has run. Messages and errors go to the owning
 * DataCenterMonitorService, and actions send single command bytes through writeSocket.
 */
package za.co.galdafen.monitorclient;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.datacenter.client.CommsUtils;
import za.co.galdafen.datacenter.client.DataCenterConstants;
import za.co.galdafen.traymonitor.Message;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.logging.LogUtils;

@Copyright("2006 Acme Health Co.")
public class DataCenterMonitor {
    /**
     * One shared stopped state is reused for every loss of connection; since setState ignores a
     * state identical to the current one, repeated failures fire no repeat events.
     */
    private static final StoppedState STOPPED_STATE = new StoppedState();
    
    // Logger
    public static final Logger LOG = 
        Logger.getLogger(DataCenterMonitor.class.getName());

    //  Configuration settings
    public Settings settings;
    
    // Internal State
    private DataCenterMonitorState state;
    /**
     * Built once by getActions; each action registers itself as a listener on this monitor when
     * constructed.
     */
    private DataCenterMonitorAction[] actions;
    private PropertyChangeSupport changeSupport;
    /**
     * Poll task run by socketPoller; it skips a tick while a connect attempt is marked busy and
     * catches every Exception and Error, because an uncaught throwable would end the Timer's
     * thread and with it all later attempts.
     */
    private class MontorTimer extends TimerTask {
        @Override
        public void run() {
            if (!isBusy) {
                try {
                    process();
                } catch (Exception ex) {   // Don't let exceptions in here
                    LogUtils.logException(LOG, ex);
                } catch (Error err) {      // log this as well.
                    LogUtils.logError(err);
                }
            }
        }

    }

    /**
     * Volatile because it is written by process and read by the timer task; true only for the span
     * of one connect attempt.
     */
    private volatile boolean isBusy = false;
    /**
     * Guarded by shutdownLock; once true, startTimer schedules nothing and the reader thread does
     * not restart polling.
     */
    private boolean shutDown = false;
    /**
     * A fresh Timer is made on each start because a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    private Timer socketPoller;
    /**
     * Milliseconds between connect attempts; TIMER_INITIAL_DELAY is the wait before the first
     * attempt after a lost connection.
     */
    public static final long TIMER_INTERVAL = 5000L;
    public static final long TIMER_INITIAL_DELAY = 1000L;
    private DataCenterMonitor.MontorTimer monTimerTask = null;
    static final String PROPERTY_STATE = "STATE";
    /**
     * The read lock is taken by startTimer and the reader thread when checking shutDown; shutdown
     * takes the write lock, so it waits until none of them is between checking the flag and
     * starting a timer.
     */
    private ReentrantReadWriteLock shutdownLock =
        new ReentrantReadWriteLock();
    private DataCenterMonitorService monitorService;
    /**
     * Static, so every DataCenterMonitor instance shares this one connection; null means not
     * connected, and process then opens a new one.
     */
    private static Socket socket;

    // Public Constructor
    // =========================================================================
    public DataCenterMonitor(DataCenterMonitorService monitorService) {
        // initialise
        changeSupport = new PropertyChangeSupport(this);
        
        this.monitorService = monitorService;
    }

    // =========================================================================
    void startup() {
        // Load the settings. Exit if this fails
        if (!loadSettings()) {
            // shutdown sets shutDown, so no timer is ever started and the monitor stays idle.
            shutdown();
        } else {
            // Lets get things started by kicking off the data center.
            startTimer(0);
        }
    }
    
    // =========================================================================
    void shutdown() {
        //      Acquire a writelock prevents the timer from being started whilst
        //      we are trying to shutdown.
        try {
            // The write lock waits for any holder of the read lock, so a reader thread that is
            // restarting the timer finishes before the flag is set and the timer cancelled.
            shutdownLock.writeLock().lock();
            shutDown = true;
            stopTimer();
           
            // Closing the socket also ends a running reader loop, which then sees shutDown and
            // returns without restarting.
            closeSocket();
        } catch (Exception ex) {
            // just shutting down, lets ignore errors
        } finally {
            shutdownLock.writeLock().unlock();
        }
    }

    // =========================================================================
    private void setState(DataCenterMonitorState state) {
        LOG.finest("DataCenterMonitor.setState()");
        
        // check for a change in the dataCenterState.
        // If the state has changed, notify anyone who cares.
        if (((this.state == null) || (state == null) ||
                (this.state.getStatus() != state.getStatus())) &&
                (this.state != state)) 
        {
            // Fires only on a real change: null to Ready fires, Ready to a new Ready does not
            // because the status numbers match, and STOPPED_STATE to STOPPED_STATE does not
            // because it is the same object.
            LOG.finest("Changing state to " + state);
            DataCenterMonitorState oldState = this.state;
            DataCenterMonitorState newState = state;
            this.state = state;
            // PropertyChangeSupport calls the listeners on this thread, which is the poll timer or
            // the reader thread, with the previous state as the old value.
            changeSupport.firePropertyChange(PROPERTY_STATE, oldState, newState);
        }
    }

    // =========================================================================
    /**
     * Get the list of available actions
     */
    public DataCenterMonitorAction[] getActions() {
        // The null check keeps the actions from being built twice, since each constructor adds a
        // listener and a second set would also receive every event.
        if (actions == null) {
            actions = new DataCenterMonitorAction[] {
                    new DisconnectAction(this, "CONNECT"),
                    new ReconnectAction(this, "CONNECT"),
                    new GetNotificationsAction(this, "LIST"),
                    new SendRemindersAction(this, "LIST"),
            };
        }
        
        return actions;
    }

    // =========================================================================
    /**
     * Close the socket. All cleaning up of related objects is done
     * internally if necessary.
     */
    public void closeSocket() {
        //  Cleaning up. Lets make sure the socket really is closed
        try {
            // Setting the field to null below tells process to open a new socket on its next
            // attempt and fails the reader loop's socket check.
            if (socket != null) {
                // close the socket
                if (!socket.isClosed())
                    socket.close();
                    
                // signal that the socket has been closed
                socket = null;
            }
        } catch (IOException ex) {
            LogUtils.logException(ex);
        }
    }

    // =========================================================================
    /**
     * Stop the timer thread
     */
    public void stopTimer() {
        LOG.fine("Stopping the Timer");
        try {
            // Stop the timer
            if (monTimerTask != null) monTimerTask.cancel();
            if (socketPoller != null) socketPoller.cancel();
            
            // Cleared so later calls to stopTimer or startTimer do not cancel objects that are
            // already cancelled.
            monTimerTask = null;
            socketPoller = null;
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    // =========================================================================
    /**
     * Start the timer thread for the first time
     */
    public void startTimer(long initialDelay) {
        LOG.fine("Starting the Timer");
        
        // Any running timer and task are cancelled first, so at most one poll timer exists for
        // this monitor after the call.
        if (socketPoller != null) {
            socketPoller.cancel();
            socketPoller = null;
        }
        
        if (monTimerTask != null) {
            monTimerTask.cancel();
            monTimerTask = null;
        }
        
        try {
            // Held across the check and the schedule so shutdown cannot set shutDown in between;
            // for example startTimer(1000) after a lost connection tries once after 1 s, then
            // every 5 s.
            shutdownLock.readLock().lock();
            if (!shutDown) {
                monTimerTask = new MontorTimer();
                socketPoller = new Timer("Monitor Poll Timer", true);
                socketPoller.schedule(monTimerTask, initialDelay, TIMER_INTERVAL);
            }
        } finally {
            shutdownLock.readLock().unlock();
        }
    }

    // =========================================================================
    private void process() {
        LOG.fine("Connecting to the DataCenter");
        isBusy = true;
        
        try {
            // Perform a reconnect if necessary 
            if ((socket == null) || !socket.isConnected()) 
            {
                // A socket is opened only when none exists or it is not connected; the port comes
                // from the Port setting, with 56056 passed as its default argument.
                socket = new Socket(getHost(), settings.getInt("Port", 56056));
                LOG.finest(String.format(
                        "Connected to %s:%d on local port %d",
                        socket.getInetAddress().getHostName(),
                        socket.getPort(), socket.getLocalPort()));
                
                // Disables Nagle's algorithm so the single-byte commands from writeSocket go out
                // at once rather than being held for batching.
                socket.setTcpNoDelay(true);
            }
        } catch (UnknownHostException ex) {
            LOG.severe("Failed to connect to DataCenter");
            // The state is set to stopped before the check; if the error branch runs, shutdown
            // cancels the timer and no further attempts follow, otherwise the error is only logged
            // and the next tick retries.
            setState(STOPPED_STATE); 
            if (state.getStatus() != DataCenterConstants.STATUS_STOPPED) {
                showException("Failed to connect to DataCenter", ex);
                shutdown();
            } else {
                LogUtils.logException(LOG, ex);
            }
            return;

        } catch (SocketException ex) {
            // Socket exception is usually raised when the DataCenter
            // is not running yet. Lets set everything to STOPPED and
            // wait until the DataCenter gets started.
            LOG.info("Failed to connect to DataCenter");
            // A refused connection arrives here, since ConnectException extends SocketException;
            // any leftover socket is closed and cleared, and the timer keeps retrying.
            setState(STOPPED_STATE); 
            closeSocket();
            return;

        } catch (Exception ex) {
            LOG.info("Failed to connect to DataCenter");
            // Any other failure is logged as a warning and then handled like a refused connection.
            LogUtils.logThrowable(Level.WARNING, ex);
            
            setState(STOPPED_STATE); 
            closeSocket();
            return;
        } finally {
            LOG.finest("Connect attempt complete.");
            // Runs on every return above too, so a failed attempt never leaves later ticks
            // skipped.
            isBusy = false;
        }

        //  Switch to the DataCenter Monitor thread and get on with it
        LOG.info("Connected to DataCenter");
        
        // Cancelling the Timer from inside its own task lets this run finish and stops further
        // ticks; polling resumes only when the reader thread ends.
        stopTimer();
        // The reader thread runs until the connection ends, so this task returns straight away.
        new CommandProcessorThread().start();
        LOG.info("Command Processor Started");
    }

    // =========================================================================
    /**
     * Returns the host name of the DataCenter from the settings.
     */
    private String getHost() {
        return settings.getString("Host");
    }

    // =========================================================================
    // =========================================================================
    private final class CommandProcessorThread extends Thread {
        
        // =====================================================================
        @Override
        public void run() {
            //  Get in to the read loop
            try {
                // The first byte sent identifies this connection as a monitor client.
                socket.getOutputStream().write(DataCenterConstants.CLIENT_TYPE_MONITOR);
                socket.getOutputStream().flush();
                
                int command;
                // read returns one byte as 0 to 255, or -1 at end of stream; the null check ends
                // the loop after closeSocket has run, as it does for the stopped status or a
                // shutdown command.
                while ((socket != null) && ((command = socket.getInputStream().read()) >= 0)) {
                    // call the processing function.
                    processCommand(command);
                }

                // a sane shutdown ends here without a restart
                shutdownLock.readLock().lock();
                // Returning here still runs the outer finally, so the socket is closed; only a set
                // shutDown flag ends the thread without restarting polling.
                try {
                    if (shutDown) return;
                } finally {
                    shutdownLock.readLock().unlock();
                }
            } catch (java.io.IOException readEx) {
                // A read exception means we lost the client connection.
                // just close our connections and fail quietly assuming
                // our socket has died.
            } finally {
                // Closed on every exit path, so process opens a new socket on its next attempt.
                closeSocket();
            }
    
            // loop termination without the shutdown flag set
            // assume the server has died and schedule the connector to
            // restart the program silently.
            setState(STOPPED_STATE); 
    
            // The read lock is held across the check and startTimer, which takes it again; it is
            // reentrant for the same thread, and shutdown cannot set the flag in between.
            shutdownLock.readLock().lock();
            try {
                if (shutDown) return;
                
                // sane shutdown is not indicated.
                // prepare the timer to start softly.
                startTimer(TIMER_INITIAL_DELAY);
            } finally {
                shutdownLock.readLock().unlock();
            }
        } // end of method run

        // =========================================================================
        // Process Commands from the DataCenter
        // =========================================================================
        private void processCommand(int command) {
            // Status bytes become fresh state objects, which setState reports only when the status
            // number changes, and bytes matching no case are ignored. The notify cases read their
            // payload from the same stream, so they must consume all of it before the loop's next
            // read.
            switch(command) {
            // Status Commands
                case DataCenterConstants.STATUS_READY: // DataCenter Running
                    setState(new ReadyState());
                    break;
                    
                case DataCenterConstants.STATUS_BUSY: // Busy
                    setState(new BusyState());
                    break;
                case DataCenterConstants.STATUS_CLIENTS_DISCONNECTED: // Clients Disconnected
                    setState(new ClientsDisconnectedState());
                    break;
                case DataCenterConstants.STATUS_APPLYING_UPDATES: // Updating DB
                    setState(new UpdatingState());
                    break;
                case DataCenterConstants.STATUS_CHECKING_NOTIFICATIONS: // Checking Notifications
                    setState(new CheckingNotificationState());
                    break;
                case DataCenterConstants.STATUS_STARTING: // Starting Up
                    setState(new StartingState());
                    break;
                case DataCenterConstants.STATUS_SHUTTING_DOWN: // Shutting Down
                    setState(new StoppingState());
                    break;
                case DataCenterConstants.STATUS_STOPPED: // Stopped. Close the connection to the data center.
                    // Closing first nulls the socket, so the loop ends after this command and the
                    // thread restarts polling.
                    closeSocket();
                    setState(STOPPED_STATE);
                    break;
    
            // Service actions
                case DataCenterConstants.COMMAND_SHUTDOWN:
                    // shutdown sets shutDown and closes the socket, so the reader loop ends and
                    // the thread returns without restarting the timer.
                    shutdown();
                    break;
                
                case DataCenterConstants.NOTIFY_DATA_UPDATE:
                    readDataUpdate();
                    break;
    
            // messages
                case DataCenterConstants.NOTIFY_ERROR:
                    // An error carries one UTF string shown whole; warnings and info are split
                    // into message and details by readNotify.
                    readMessage();
                    break;
                case DataCenterConstants.NOTIFY_WARNING:
                case DataCenterConstants.NOTIFY_INFO:
                    readNotify(command);
                    break;
                }
        } // end of processCommand
    } // end of CommandProcessorThread

    
    // =========================================================================
    // Methods for handling database update notifications.
    // =========================================================================
    private void readDataUpdate() {
        try {
            // CommsUtils parses the update payload; a read failure is shown to the user and the
            // loop carries on with the next byte.
            CommsUtils.readDataUpdate(socket.getInputStream());
        } catch (IOException ex) {
            showException(null, ex); 
        }
    }

    // =========================================================================
    private void readNotify(final int cmdId) {
        Message.Severity msgType = null;
        
        // Only NOTIFY_INFO and NOTIFY_WARNING have their own severity; any other id is shown as an
        // error.
        switch(cmdId) {
            case DataCenterConstants.NOTIFY_INFO: 
                msgType = Message.Severity.INFO;
                break;
                
            case DataCenterConstants.NOTIFY_WARNING:
                msgType = Message.Severity.WARNING;
                break;
                
            default:
                msgType = Message.Severity.ERROR;
                break;
        }
        
        try {
            // An unbuffered DataInputStream reads just this message's length-prefixed bytes, so no
            // following command bytes are consumed.
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String messageText = in.readUTF();

            // Splits at the first run of CR or LF into at most two parts: "Disk low\r\nOnly 2%
            // free" gives message "Disk low" and details "Only 2% free", while text with no line
            // break gives only a message and null details.
            String[] pieces = messageText.split("[\\r\\n]+", 2);
            showMessage(
                    (pieces.length > 0) ? pieces[0] : null, 
                    (pieces.length > 1) ? pieces[1] : null,
                    msgType);
        } catch (IOException ex) {
            showException(null, ex); 
        }
    }

    // =========================================================================
    void showMessage(
            final String message, 
            final String details,
            final Message.Severity severity) 
    {
        // Passed to the owning service, which turns it into a logged Message.
        monitorService.showMessage(message, details, severity);
    }
    
    // =========================================================================
    void showException(
            final String message, 
            final Exception exception) 
    {
        monitorService.showException(message, exception); 
    }

    // =========================================================================
    /**
     * Reads a message from the socket and shows it as an error.
     * This method is called when command 32 is received.
     */
    private void readMessage() {
        try {
            // Same length-prefixed UTF format as readNotify, but the whole text becomes the
            // message with no details.
            DataInputStream inp = new DataInputStream(socket.getInputStream());
            showMessage(inp.readUTF(), null, Message.Severity.ERROR);
        } catch (IOException ex) {
            showException(null, ex);
        }
    }

    // =========================================================================
    public void writeSocket(int command) {
        try {
            // When not connected the command is dropped without notice; OutputStream.write(int)
            // sends only the low eight bits, so each command value is one byte.
            if (socket != null) {
                socket.getOutputStream().write(command);
                // Flushed at once so the DataCenter receives the command without waiting for more
                // output.
                socket.getOutputStream().flush();
            }
        } catch (IOException ex) {
            showException("Failed to process the command.", ex);
        }
    }

    // =========================================================================
    /**
     * Load the software configuration settings
     */
    private boolean loadSettings() {
        // The Settings object is made once and reused, but load runs on every call; a failure is
        // reported to the user and returns false, which makes startup shut down.
        if (settings == null) {
            settings = new Settings("monitor.cfg");
        }
        
        try {
            settings.load();
            return true;
        } catch (IOException ex) {
            showException("Failed to load settings", ex);
            return false;
        }
    }

    // =========================================================================
    // Acessors and Mutators
    // =========================================================================
    public Settings getSettings() {
        // Null until startup has called loadSettings.
        return settings;
    }

    // =========================================================================
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        // The service uses this form; given PROPERTY_STATE, the listener receives only state
        // events.
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }
}
