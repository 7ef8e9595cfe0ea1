/*
 * Reads a notification reply, stores or dispatches each notification, and builds the
 * acknowledgement to send back. processResponse reads an item count and a length-prefixed block,
 * then parses the notifications from that block. writeNotifications offers each one to the
 * processor's handlers and inserts the unhandled ones into the NOTIFICATIONS table. The global ids
 * of notifications that got through without error form an AcknowledgeRequest for the request's
 * practice.
 */
package za.co.galdafen.datacenter.proxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.core.notifications.Notification;
import za.co.galdafen.datacenter.comms.AcknowledgeRequest;
import za.co.galdafen.datacenter.proxy.notifications.WrapperNotification;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

@Copyright("2007 Acme Health Systems")
public class NotificationResponse extends ServerResponse {
	
	private static final Logger LOG = Logger.getLogger(NotificationResponse.class.getName());
	
	/**
	 * Keeps every parsed notification, including ones that later fail to write, for
	 * getNotifications.
	 */
	private ArrayList<Notification> arNotifications = new ArrayList<Notification>();

	@Override
	protected ClientRequest processResponse(final ClientRequest request, final DataInputStream dis) {
		final String db = ((NotificationRequest) request).getDatabase();
		final NotificationProcessor server = ((NotificationRequest) request).getProcessor();
		
		String writeTo = null;
		AcknowledgeRequest ack = null;

		try {
			int count;
			
			// Read as a signed short, so a zero or negative count parses nothing and no
			// acknowledgement is built.
			count = dis.readShort();
			LOG.info("Notification Response Received : " + count + " response items.");
			int wrapped = dis.readInt();
			// The whole block is read off the stream before parsing, so the stream has consumed it
			// even if parsing stops early.
			byte[] data = readBlock(dis, wrapped);
			DataInputStream gis = new DataInputStream(new ByteArrayInputStream(data));

			for (int i = 0; i < count; i++) {
				
				// Each entry starts with a UTF string given to the wrapper, followed by the
				// notification's own encoding.
				writeTo = gis.readUTF();
				
				Notification n = new WrapperNotification(writeTo);
				n.readFromDataInputStream(gis);
				arNotifications.add(n);
			}
			

			if (arNotifications.size() > 0) {
				// Building Acknowledgment.
				
				ArrayList<Long> notificationIds = writeNotifications(arNotifications, server, db);
			    
				long[] arLid = new long[notificationIds.size()];
				for (int i = 0; i < arLid.length; i++) {
					// Ids are taken from the written list, so only notifications that were
					// processed or stored are acknowledged.
					arLid[i] = notificationIds.get(i).longValue();
				}

			    long practiceId = ((NotificationRequest) request).getPracticeId();
			    ack = new AcknowledgeRequest(practiceId, arLid);
			}
			
			LOG.info("Notification Response item(s) Processed");
		} catch (final Exception ex) {
			LogUtils.logException(LOG, ex);
		}
		
		return ack;
		
	}
	
	/**
	 * Each notification gets its own connection and class loader switch, and both are undone in
	 * finally even when it fails.
	 */
	protected ArrayList<Long> writeNotifications(ArrayList<Notification> notifications, NotificationProcessor server, String database) {
	    
		ArrayList<Long> list = new ArrayList<Long>();
		Connection conn = null;

		for (int i = 0; i < notifications.size(); i++) {
			final Notification notification = notifications.get(i);
			conn = null;
			
		  /* 
		   * Writing to Local can behave differently if running in OSGi container.
		   * Here we need to make sure that we are using as Class Loader:
		   * za.co.galdafen.datamanager.ConnectionManager which is part of datamanager bundle
		   */
			
			ClassLoader contextClassLoader =  Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(ConnectionManager.class.getClassLoader());
			
			try {

				try {
					// True means some handler took it, so the table insert is skipped but the id
					// is still acknowledged.
					boolean localNotification = server.processNotification(database, notification);

					if (localNotification == false) {
						conn = server.createConnection(database);
						writeNotification(conn, notification);
						conn.commit();
					}
					list.add(Long.valueOf(notification.getGlobalId()));
				} catch (Exception ex) {
				    LogUtils.logException(ex);
				}
			} catch (Exception e) {
				LOG.severe("Notificiation write failed for Notification [" + notification.getGlobalId() + " - " + notification.getLocalId() + "] : " + e.getMessage());
				LogUtils.logException(LOG, e);
				try {
					if (conn != null)
						conn.rollback();
				} catch (SQLException ex) {
					LogUtils.logException(LOG, ex);
				}

			} finally {
				// Make sure we close our connection.
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (SQLException ex2) {
					LogUtils.logException(LOG, ex2);
				}
				
				//Reset the class loader.
				Thread.currentThread().setContextClassLoader(contextClassLoader);
			}
		}

		return list;
	}

	
	private void writeNotification(final Connection conn, final Notification n) throws SQLException, IOException {
		
		PreparedStatement ps = null;
		
		// Parsing the global id as a long means a non-numeric id throws before any query runs.
		String select = "SELECT * FROM NOTIFICATIONS WHERE NOTIFICATIONID = " + Long.parseLong(n.getGlobalId()) + " AND PRACTICEID = " + n.getPracticeId();
		ConnectionManager cm = ConnectionManager.getInstance();
		
		// Inserts only when no row has this global id and practice, so a redelivered notification
		// is not stored twice.
		if (cm.exists(conn, select) == false) {
			
			final long nid = getNextNumber("NEXT_NOTIFICATION", conn);

			try {
				// Column order: practice id, new local id, global id, priority, content, type,
				// timestamp, description, then false.
				ps = conn.prepareStatement("INSERT INTO NOTIFICATIONS VALUES(?,?,?,?,?,?,?,?,?)");
				ps.setLong(1, n.getPracticeId());
				ps.setLong(2, nid);
				ps.setLong(3, Long.parseLong(n.getGlobalId()));
				ps.setInt(4, n.getPriority());
				ps.setBytes(5, n.getContent());
				ps.setString(6, n.getType());
				ps.setTimestamp(7, new Timestamp(n.getDate().getTime()));
				ps.setString(8, n.getDescription());
				ps.setBoolean(9, false);
				ps.execute();
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException ex) {
						LogUtils.logException(ex);
					}
					ps = null;
				}
			}
		}
	}

	public List<Notification> getNotifications() {
		return arNotifications;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, since one read may return fewer; 20000
	 * bytes take at least three reads, of up to 8192, 8192 and 3616. The buffer starts at no more
	 * than 8192, so a large claimed length reserves nothing up front, and a stream that ends early
	 * throws EOFException.
	 */
	private static byte[] readBlock(final DataInputStream in, final int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid notification block length: " + length);
		}
		final byte[] chunk = new byte[8192];
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			final int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (read < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, read);
			remaining -= read;
		}
		return buffer.toByteArray();
	}

	public int getType() {
		return MSG_TYPE_NOTIFICATION;
	}
	
	/**
	 * Builds the key from the lowercased name plus _seq, so NEXT_NOTIFICATION becomes
	 * next_notification_seq, and returns the scalar that GALDAFEN_NEXTNUMBER gives for it.
	 */
	private static long getNextNumber(final String name, final Connection connection) throws SQLException {
		long number = -1l;
		final String lowerName = name.toLowerCase();
		final String key = lowerName + "_seq";
		final String sql = MessageFormat.format("SELECT GALDAFEN_NEXTNUMBER({0})", SQLUtils.valueToParam(key));
		ConnectionManager cm = ConnectionManager.getInstance();
		number = SQLUtils.fieldToLong(cm.executeScalar(connection, sql));
		return number;
	}
}
