/*
 * Resets a sending status in each database listed in a properties file in the process working
 * directory. getDatabaseList reads that file into key/value pairs, and resetMessages takes each
 * key as a database name. For each one it opens a connection through the injected connection
 * manager, runs the SQL looked up under "Mailbox.ResetSendingStatus", commits and closes. A
 * failure on one database is logged and the loop moves on to the next.
 */
package za.co.galdafen.services.messaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.services.Strings;
import za.co.galdafen.services.impl.Activator;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Implements a Service used to reset all sending ('sending' = 'true') in 
 * 		Mailbox table on every DB defined in the praclist.cfg file to 'false'.
 *
 */
public class ResetMessages {
	
	/** The Constant LOG. */
	private static final Logger LOG = Logger.getLogger(Activator.class.getName());
	
	/** The connection manager for this bundle. */
	private AtomicReference<ConnectionManager> connectionManagerRef = new AtomicReference<ConnectionManager>();

	/**
	 * Sets the connection manager for this service.
	 *
	 * @param connectionManager the connection manager to use
	 */
	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManagerRef.set(connectionManager);
	}

	/**
	 * Removes the connection manager.
	 *
	 * @param connectionManager the connection manager
	 */
	public void unsetConnectionManager(ConnectionManager connectionManager) {
		// compareAndSet clears the reference only while it still holds this manager, so removing
		// an older manager does not drop a newer one set since.
		this.connectionManagerRef.compareAndSet(connectionManager, null);
	}

	/**
	 * Reset messages.
	 */
	public void resetMessages() {
		
		// Each row is {key, value} from the config file; only the key, used as the database name,
		// is read here.
		for (String[] database : ResetMessages.getDatabaseList()) {
			Connection conn = null;
			try {
				LOG.finer("Reseting mailbox items to sending = 'false' on DB '" + database[0] + "'");
				// If no connection manager is set this throws a NullPointerException, which the
				// catch logs, so that database is skipped.
				conn = this.connectionManagerRef.get().createConnection(database[0]);
				String sql = Strings.getString("Mailbox.ResetSendingStatus");
				ConnectionManager.getInstance().executeQuery(conn, sql);
				// Committed explicitly so the update persists on a connection that is not in
				// auto-commit mode.
				conn.commit();
				LOG.finer("Mailbox items reset on on DB '" + database[0] + "'");
			} catch (Exception e) {
				LogUtils.logException(e);
			} finally {
				// conn stays null when createConnection fails, so close runs only for a connection
				// that was actually opened.
				if(conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						LogUtils.logException(e);
					}
				}
			}
		}
	}

	private static String[][] getDatabaseList() {
		String[][] list = null;
		Properties properties = new Properties();
		
		FileInputStream reader = null;
		
		try {
			// Resolved against the user.dir working directory, so the result depends on where the
			// process was started.
			File configFile = new File(new File(System.getProperty("user.dir")), "praclist.cfg");
			LOG.config("Loading practice list from " + configFile.getAbsolutePath());
			// Assigning inside the call lets the finally block close the stream only when it was
			// opened.
			properties.load(reader = new FileInputStream(configFile));
		} catch (FileNotFoundException e) {
			LogUtils.logException(e);
		} catch (IOException e) {
			LogUtils.logException(e);
		} finally {
			if(reader != null)
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {
					LogUtils.logException(e);
				}
		}

		// A missing or unreadable file is only logged and leaves properties empty, so a 0x2 array
		// is returned and resetMessages does nothing; a file with two entries gives a 2x2 array.
		list = new String[properties.size()][2];
		Iterator<String> iterator = properties.stringPropertyNames().iterator();
		for (int i = 0; i < list.length; i++) {
			String key = iterator.next();
			list[i][0] = key;
			list[i][1] = properties.getProperty(key);
		}
		
		return list;
	}
}
