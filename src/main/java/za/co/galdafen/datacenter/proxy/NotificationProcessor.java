/*
 * Periodically asks the remote notification server for new notifications, once for each active
 * practice in each of the data center's databases, and lets registered handlers act on them. Its
 * data center, task service and connection manager arrive through bind and unbind calls. Once all
 * three are present, a bind schedules a repeating check on the task service. Each pass sends a
 * NotificationRequest per practice, and the response calls back into processNotification and
 * createConnection on this instance, while isBusy keeps scheduled runs from overlapping a pass.
 */
package za.co.galdafen.datacenter.proxy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.core.notifications.Notification;
import za.co.galdafen.core.notifications.NotificationHandler;
import za.co.galdafen.core.session.JMDSClient;
import za.co.galdafen.datacenter.DataCenter;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.services.TaskService;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.logging.LogUtils;

@Copyright("2007 - 2012 Acme Health Systems")
public class NotificationProcessor {
	
	private static final Logger LOG = Logger.getLogger(NotificationProcessor.class.getName());
	
	private static final String NOTIFICATIONS_TIMER_INTERVAL = "notifications.timer_interval";
	/**
	 * Default check interval in minutes, used until settings supply one or when the setting is
	 * absent.
	 */
	private static final int REFRESH_DELAY = 15;

	/**
	 * Scheduled body; it skips the pass when isBusy shows that another pass, scheduled or started
	 * by the command, has not finished.
	 */
	private static final class CheckNotificationsTask implements Runnable {
		
		private NotificationProcessor server = null;
		
		public CheckNotificationsTask(final NotificationProcessor server) {
			this.server = server;
		}

		@Override
		public void run() {
			if (!server.isBusy) {
				server.process();
			}
		}
	}

	/**
	 * Volatile so the scheduler thread sees a flag set by any other caller of process; it is set
	 * only once a data center is present and is cleared in process's finally.
	 */
	private volatile boolean isBusy = false;
	private ScheduledFuture<?> notificationsTask = null;
	private long timerInterval = REFRESH_DELAY;
	private long timerInitialDelay = 0;
	private DataCenter dataCenter;
	private TaskService taskService = null;
	private ConnectionManager connectionManager;
	/**
	 * One client is reused for every practice, connected and disconnected around each request.
	 */
	private JMDSClient jmdsClient = new JMDSClient();
	/**
	 * A synchronized list; add and remove are also synchronized methods on this processor.
	 */
	private List<NotificationHandler> notificationHandlers = new Vector<NotificationHandler>();
	private Settings settings;
	
	public void process() {
		try {
			final DataCenter dataCenter = this.dataCenter;
			if (dataCenter != null) {
				isBusy = true;
				Connection connection;
				
				LOG.info("NotificationServer Processing Central Server");
				
				// Only the first element of each database entry is used, as the name passed to
				// createConnection.
				for (String[] arDatabase : dataCenter.getDatabaseList()) {

					/* Stop processing if the thread has been interrupted */
					if (Thread.currentThread().isInterrupted()) {
						// Returning here still runs the outer finally, so isBusy is cleared.
						return;
					}

					connection = null;
					try {
						final String dbFilename = arDatabase[0];
						connection = createConnection(dbFilename);
						final String sql = "SELECT practiceid FROM practicegroup where active=true";
						Object[][] results = connectionManager.executeQuery(connection, sql);
						for (Object[] record : results) {
							long practiceId = SQLUtils.fieldToLong(record[0]);
							// An exception from any practice leaves both loops and ends the whole
							// pass; the outer catch logs it.
							jmdsClient.connect();
							try {
								NotificationRequest request = createNotificationRequest(dbFilename, practiceId);
								// For a notification reply the factory builds a
								// NotificationResponse, which uses the request's processor
								// reference to store and dispatch the notifications.
								jmdsClient.sendRequest(request, new DataCenterServerResponseFactory());
							} finally {
								jmdsClient.disconnect();
							}
						}
					} finally {
						if (connection != null) {
							try {
								connection.close();
							} catch (SQLException ex) {
								LogUtils.logException(ex);
							}
							connection = null;
						}
					}
				}
			}

		} catch (Exception ex) {
			LogUtils.logException(LOG, ex);
		} catch (Error err) {
			LogUtils.logThrowable(LOG, Level.SEVERE, err);
		} finally {
			isBusy = false;
		}
	}
	
	private NotificationRequest createNotificationRequest(final String db, long practiceId) {
	    
		NotificationRequest request = new NotificationRequest(this);
	    request.setDatabase(db);
	    request.setPracticeId(practiceId);
	    LOG.info(String.format("Sending Notification request for Practice %d on DB %s", practiceId, db));
	    return request;
	}

	/**
	 * Every handler is offered the notification, even after one has returned true, and the result
	 * is true if any did; handlers returning false, true, false give true. A handler exception is
	 * logged after a rollback and ends the loop, returning what was found so far.
	 */
	protected boolean processNotification(final String database, final Notification notification) throws Exception {
		boolean result = false;
		Connection conn = null;

		try {
			// With no connection manager bound this is null, and the handlers receive a null
			// connection.
			conn = createConnection(database);
			for (NotificationHandler nh : notificationHandlers) {
				if (nh.handleNotification(notification, conn)) {
					result = true;
				}
			}
		} catch (final Exception ex) {
			if (conn != null)
				try {
					conn.rollback();
				} catch (final SQLException ex2) {
					LogUtils.logException(LOG, ex2);
				}
			LogUtils.logException(LOG, ex);
		} finally {
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (final SQLException ex) {
				LogUtils.logException(LOG, ex);
			}
		}

		return result;
	}

	public Connection createConnection(final String database) throws Exception {
		return (connectionManager == null) ? null : connectionManager.createConnection(database);
	}

	public synchronized void start() {
		if (LOG.isLoggable(Level.INFO))
			LOG.info("Starting the Notification Processor");
	}

	public synchronized void stop() {
		if (LOG.isLoggable(Level.FINE))
			LOG.fine("Stopping the Notification Processor ");
		try {
			if ((notificationsTask != null) && !notificationsTask.isDone()) {
				if (LOG.isLoggable(Level.FINE))
					LOG.fine("Cancelling the check notifications task");
				// Passing true interrupts a running pass, which process checks before each
				// database.
				notificationsTask.cancel(true);
			}
		} catch (Exception ex) {
			LogUtils.logException(LOG, ex);
		}
		if (LOG.isLoggable(Level.INFO)) {
			LOG.fine("Notification Processor has stopped");
		}
	}
	
	/**
	 * Reads settings once and caches them, so the interval is fixed at the first successful load;
	 * it returns false while no data center is bound.
	 */
	private boolean loadSettings() {
	    if (settings != null) {
	        return true;
	    }
	    final DataCenter dataCenter = this.dataCenter;
	    if (dataCenter == null) {
	        return false;
	    }
	    settings = dataCenter.getSettings();
	    
		timerInterval = settings.getLong(NOTIFICATIONS_TIMER_INTERVAL, REFRESH_DELAY);
		jmdsClient.loadSettings(settings);
		if (LOG.isLoggable(Level.CONFIG))
			LOG.config("Notifications Timer Interval : " + timerInterval);
		
		return true;
	}
	

	protected final void setTaskService(final TaskService taskService) {
		this.taskService = taskService;
		tryStartTask();
	}
	
	protected final void unsetTaskService(final TaskService taskService) {
		this.taskService = null;
	}

	protected final void setDataCenter(DataCenter dataCenter) {
		this.dataCenter = dataCenter;
		tryStartTask();
	}
	
	/**
	 * Going through setDataCenter(null) means tryStartTask schedules nothing and process skips its
	 * pass.
	 */
	protected final void unsetDataCenter(DataCenter dataCenter) {
	    setDataCenter(null);
	}

	protected final void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
		tryStartTask();
	}
	
	protected final void unsetConnectionManager(ConnectionManager connectionManager) {
	    setConnectionManager(null);
	}

	/**
	 * loadSettings is evaluated first in the condition, so settings load as soon as a data center
	 * is bound, even while the other services are missing.
	 */
	private void tryStartTask() {
		DataCenter dataCenterRef = dataCenter;
		TaskService taskServiceRef = this.taskService;
		ConnectionManager connectionManagerRef = this.connectionManager;
		
		// Called on every bind, so each bind after all three services are present schedules
		// a new repeating task in place of the previous notificationsTask.
		if (loadSettings() && dataCenterRef != null && taskServiceRef != null && connectionManagerRef != null) {
			startTask(taskServiceRef, dataCenterRef, connectionManagerRef);
		}
	}

	/**
	 * Schedules the repeating task that checks the JMDS for new notifications.
	 */
	private void startTask(final TaskService taskService, final DataCenter dataCenter, final ConnectionManager connectionManager) {
		if (LOG.isLoggable(Level.INFO)) {
			LOG.info(String.format("Scheduling Notifications task starting in %d minutes and repeating every %d minutes.",
					timerInitialDelay, timerInterval));
		}

		if (notificationsTask != null) {
			// Passing false lets a pass already in progress finish before the old task is dropped.
			notificationsTask.cancel(false);
		}
		// With the default interval of 15, checks run at 0, 15, 30 minutes and so on after
		// scheduling.
		notificationsTask = taskService.scheduleAtFixedRate(new CheckNotificationsTask(this), timerInitialDelay,
				timerInterval, TimeUnit.MINUTES);
	}
	
	public synchronized void addNotificationHandler(NotificationHandler handler) {
		notificationHandlers.add(handler);
	}

	public synchronized void removeNotificationHandler(NotificationHandler handler) {
		notificationHandlers.remove(handler);
	}

}
