/*
 * Turns PostgreSQL NOTIFY events on one channel into queued messages. startService opens a JDBC
 * connection, issues LISTEN and starts a daemon thread that polls the driver for notifications,
 * parses each payload with PGMessage.Parse and enqueues the result. stopService interrupts that
 * thread, waits briefly for it and then closes the connection. The listener and connection fields
 * are shared between callers and the thread, and the thread's failure path closes the connection
 * only while it is still the registered listener.
 */
package za.co.pelvito.postgres;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

import za.co.pelvito.ipc.IMessage;
import za.co.pelvito.ipc.IPCException;
import za.co.pelvito.ipc.QueueingService;
import za.co.pelvito.util.Log;

/**
 * Listens to one database's reactor change notifications: LISTEN on {@link #CHANNEL}, and each
 * notification's payload (written by reaktor.notify: "event|source|id|cid|delta") becomes a
 * {@link PGMessage} on the service's queues. startService connects and starts the listening
 * thread; stopService ends it and closes the connection.
 */
public class PGService extends QueueingService {

  public static final String CHANNEL = "reaktor";

  /**
   * Poll timeout for getNotifications: the listening loop rechecks its interrupt flag at least
   * this often, and stopService waits twice this, 1000 ms, for the thread to end.
   */
  private static final int POLL_MILLIS = 500;

  private final String url;
  private final String user;
  private final String password;

  private volatile Connection connection;
  private volatile Thread listener;

  public PGService(String url, String user, String password) {
    this.url = url;
    this.user = user;
    this.password = password;
  }

  public String getURL() {
    return url;
  }

  @Override
  public synchronized boolean startService() throws IPCException {
    // A running listener means the service is already started, so repeat calls do nothing.
    if (listener != null)
      return true;
    try {
      Properties props = new Properties();
      if (user != null)
        props.setProperty("user", user);
      if (password != null)
        props.setProperty("password", password);
      connection = DriverManager.getConnection(url, props);
      Statement statement = connection.createStatement();
      statement.execute("LISTEN " + CHANNEL);
      statement.close();
    } catch (SQLException e) {
      // Drops a connection that was opened before LISTEN failed, so a failed start leaves nothing
      // open.
      close();
      throw new IPCException("Unable to listen on " + url, e);
    }
    // The thread keeps its own reference to this connection, so close() clearing the field does
    // not change what it polls.
    final Connection listening = connection;
    listener = new Thread("PGService " + url) {
      @Override
      public void run() {
        listen(listening);
      }
    };
    listener.setDaemon(true);
    listener.start();
    return true;
  }

  private void listen(Connection listening) {
    try {
      PGConnection pg = listening.unwrap(PGConnection.class);
      while (!Thread.currentThread().isInterrupted()) {
        PGNotification[] notifications = pg.getNotifications(POLL_MILLIS);
        if (notifications == null)
          continue;
        for (PGNotification notification : notifications) {
          try {
            PGMessage message = PGMessage.Parse(notification.getParameter());
            if (message != null)
              postMessage(message);
          } catch (RuntimeException e) {
            Log.Warning("PGService: ignoring malformed notification: " + notification.getParameter());
          }
        }
      }
    } catch (SQLException e) {
      if (!Thread.currentThread().isInterrupted())
        Log.Error(e);
      synchronized (this) {
        // Only a thread that is still registered clears itself and closes the connection. After
        // stopService or a restart, the field is null or names another thread, and the current
        // connection is not this thread's to close.
        if (listener == Thread.currentThread()) {
          listener = null;
          close();
        }
      }
    }
  }

  @Override
  protected void postMessage(IMessage message) {
    enqueue(message);
  }

  @Override
  public synchronized boolean stopService() throws IPCException {
    Thread thread = listener;
    // Cleared before the interrupt so the listener's failure path sees it is no longer registered
    // and leaves closing to this method.
    listener = null;
    if (thread != null) {
      thread.interrupt();
      try {
        thread.join(2 * POLL_MILLIS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    close();
    return false;
  }

  private void close() {
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        Log.Warning(e);
      }
      connection = null;
    }
  }
}
