/*
 * Tells registered listeners when notifications appear or are deleted, drawing on two sources. A
 * scheduled ReaderTask compares the highest stored id with lastID and reports how many rows are
 * newer. fireNewNotification runs the same check for one just-written notification. A daemon
 * QueueMonitor thread reads IPC messages from the data-centre queue and turns those from the
 * notifications source into delete or new-notification events. startUp must run before either
 * source works, shutdown cancels the task and stops the thread, and listener calls happen on
 * whichever thread raised the event.
 */
package za.co.galdafen.notifications;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.core.session.DataCenterQueueService;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.services.ScheduledTask;
import za.co.galdafen.services.Scheduler;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.ipc.IMessage;
import za.co.pelvito.ipc.IPCException;
import za.co.pelvito.ipc.ReactorMessage;

public final class NotificationController {
    private static final Logger LOG = Logger.getLogger(NotificationController.class.getName());
    /**
     * Milliseconds in one second, used for the task period and the shutdown join timeout.
     */
    private static final long SECONDS = 1000;

    private static NotificationController instance;

    private EventListenerList listenerList = new EventListenerList();

    private volatile ReaderTask readerTask;
    private Thread pollThread = null;

    /**
     * Highest notification id already reported; the initial Long.MIN_VALUE makes the first check
     * report whatever rows exist.
     */
    private volatile long lastID = Long.MIN_VALUE;
    
    /**
     * Set to null when the monitor thread exits and on shutdown, so each startUp fetches it again.
     */
    private BlockingQueue<IMessage> msgQueue;
    
    private final class QueueMonitor implements Runnable {
        public QueueMonitor() {
        }
        
        @Override
        public void run() {
            LOG.info("Connecting to Postgres Notifier");  //$NON-NLS-1$
            
            IMessage msg = null;
            
            try {
                // An interrupt ends the loop either at this check or by poll throwing
                // InterruptedException; the 1500 ms timeout keeps the loop coming back here while
                // the queue is idle.
                while(!Thread.interrupted()) {
                    msg = msgQueue.poll(1500, TimeUnit.MILLISECONDS);
                    
                    // Messages from any other source are ignored.
                    if(msg == null || !"notifications".equals(msg.getSourceID())) {
                        continue;
                    }
                    
                    // Event id 6 is handled as a deletion of the message's ID; every other event
                    // from this source is reported as new notifications with a count of 0.
                    if(msg.getEventID() == 6) {
					fireNotificationChange(NotificationEvent.Type.DELETE, ((ReactorMessage)msg).getID());
                    } else {
                    	fireNewNotifications(0);
                    }
                }
	        } catch(InterruptedException ie) {
                LOG.info("Data Update polling interupted."); //$NON-NLS-1$
	        } catch(Exception e) {
	            LogUtils.logException(LOG, e);
	        } finally {
                msgQueue = null;
	        }
		}
	}
    
    private final class ReaderTask extends ScheduledTask {
        public ReaderTask() {
            super(0, SECONDS * 60);
        }

        @Override
        public void doTask() {
            checkNotifications();
        }

        /**
         * Uses the caller's connection, and only an id above lastID triggers the count query; for
         * example, lastID 10 and id 12 runs the count with 10, reports that count and moves lastID
         * to 12.
         */
        private void fireIfNewNotifications(Connection connection, long notificationID) throws CacheException {
            if(notificationID > NotificationController.this.lastID) {
                int count = ((Number) CacheManager.executeScalar(
                        connection,
                        Strings.formatString(
                                "NotificationController.getCount", //$NON-NLS-1$
                                SQLUtils.valueToParam(NotificationController.this.lastID)
                        )
                )).intValue();

                NotificationController.this.fireNewNotifications(count);

                NotificationController.this.lastID = notificationID;
            }
        }

        public void newNotification(Connection connection, Notification n) {
            try {
                fireIfNewNotifications(connection, n.getLocalId());
            } catch(CacheException e) {
                Logger.getLogger(this.getClass().getName()).severe(e.getMessage()); 

                LogUtils.logException(e);
            }
        }
    }

    public void addNotificationListener(NotificationListener nListener) {
        listenerList.add(NotificationListener.class, nListener);
    }

    public void removeNotificationListener(NotificationListener nListener) {
        listenerList.remove(NotificationListener.class, nListener);
    }

    /**
     * Does nothing before startUp or after shutdown, when readerTask is null. Synchronized with
     * checkNotifications, so the two never interleave their read and update of lastID.
     */
    public synchronized void fireNewNotification(Notification notification) {
        if(readerTask == null) {
            return;
        }

        try {
            readerTask.newNotification(CacheManager.getConnection(), notification);
        } catch(CacheException e) {
            LogUtils.logException(e); 
        }
    }
    
    public void fireNotificationChange(NotificationEvent.Type type, long notificationID) {
		Object[] listeners = listenerList.getListenerList();
		NotificationEvent e = new NotificationEvent(type, notificationID);
		
		// EventListenerList stores class/listener pairs, so the loop steps by two from the end and
		// the most recently added listener is called first.
		for(int i = listeners.length-2; i >= 0; i -= 2) {
			if(listeners[i] == NotificationListener.class) {
				((NotificationListener) listeners[i+1]).notificationChanged(e);
			}
		}
	}
    
    /**
     * Reports new notifications with a count of 0, the same call the queue monitor makes for
     * non-delete events.
     */
    public void fireNewNotifications() {
    	fireNewNotifications(0);
    }

    private void fireNewNotifications(int numNotifications) {
        Object[] listeners = listenerList.getListenerList();

        NotificationEvent e = new NotificationEvent(numNotifications);

        for(int i = listeners.length-2; i >= 0; i -= 2) {
            if(listeners[i] == NotificationListener.class) {
                ((NotificationListener) listeners[i+1]).newNotifications(e);
            }
        }
    }

    /**
     * Creates the single controller lazily; synchronized on the class so concurrent first calls
     * get one instance.
     */
    public synchronized static NotificationController getInstance() {
        if(instance == null) {
            instance = new NotificationController();
        }

        return instance;
    }

    /**
     * The task is scheduled before the queue is fetched, so if getQueue throws IPCException the
     * periodic check still runs and no monitor thread starts.
     */
    public synchronized void startUp() {
        Logger.getLogger(getClass().getName()).info("Starting Notification Controller"); //$NON-NLS-1$

        Scheduler.getInstance().addTask(readerTask = new ReaderTask());
        try {
            msgQueue = DataCenterQueueService.getInstance().getQueue();
            
            pollThread = new Thread(new QueueMonitor());
            // A daemon thread does not keep the JVM running at exit.
            pollThread.setDaemon(true);
        } catch(IPCException ipce) {
            LogUtils.logException(LOG, ipce);
        }
        if(pollThread != null) {
            pollThread.start();
        }
    }

    public synchronized void shutdown() {
        Logger.getLogger(getClass().getName()).info("Stopping Notification Controller");  //$NON-NLS-1$

        if(readerTask != null) {
            // cancel's result only decides whether the stopped message is logged; readerTask is
            // cleared either way, so fireNewNotification stops acting.
            if(readerTask.cancel()) {
                Logger.getLogger(getClass().getName()).info("Notification Controller Stopped"); 
            }
        }

        readerTask = null;
        
        if(pollThread != null) {
            pollThread.interrupt();
            try {
                // Waits at most one second for the monitor to finish; an interrupt of this wait is
                // ignored.
                pollThread.join(SECONDS);
            } catch(InterruptedException ie) {
            }
            pollThread = null;
        }
        
        msgQueue = null;
    }

    /**
     * Skips while no practice is chosen. It uses its own connection, closed in finally, tells
     * listeners the count of rows newer than lastID, then advances lastID to the max id.
     */
    public synchronized void checkNotifications() {
        // No practice, or one with a negative id, means there is nothing to count yet.
        if(Practice.getInstance() == null || Practice.getInstance().getId() < 0) {
            return;
        }

        Connection connection = null;

        try {
            try {
                connection = CacheManager.createConnection();
            } catch(SQLException e) {
                LogUtils.logException(e);
                return;
            }

            Object val = CacheManager.executeScalar(
                    connection,
                    Strings.getString("NotificationController.getMaxId")); //$NON-NLS-1$

            // A null maximum becomes 0, which still exceeds the initial Long.MIN_VALUE, so the
            // first check still runs the count query.
            long maxNotificationID = 0;

            if(val != null) {
                maxNotificationID = SQLUtils.fieldToLong(val);
            }

            if(maxNotificationID > this.lastID) {
                // We have some new Notifications
                fireNewNotifications(((Number) CacheManager.executeScalar(
                        connection,
                        Strings.formatString(
                                "NotificationController.getCount", //$NON-NLS-1$
                                SQLUtils.valueToParam(lastID)
                        )
                )).intValue());

                lastID = maxNotificationID;
            }
        } catch(CacheException e) {
            LogUtils.logException(e);
        } finally {
            if(connection != null) {
                try {
                    connection.close();
                } catch(SQLException e) {
                    LogUtils.logException(e);
                }

                connection = null;
            }
        }
    }
}
