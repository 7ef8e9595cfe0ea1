package za.co.galdafen.datacenter.proxy;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

import javax.crypto.CipherInputStream;

import org.junit.Test;

import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.core.notifications.Notification;
import za.co.galdafen.utils.Encryptor;

/**
 * A notification response: the notifications the practice took in are acknowledged to the
 * central server by their global ids, so that it sends them no more.
 */
public class NotificationResponseTest {

	@Test
	public void onlyTheNotificationsTakenInAreAcknowledged() throws Exception {
		// three notifications, global ids 101, 102, 103; a handler takes the first and the last, the
		// second is to be stored and its database cannot be reached
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		DataOutputStream items = new DataOutputStream(block);
		// Each item carries its global id as a string, from 101 to 103.
		for (long id = 101; id <= 103; id++) {
			items.writeUTF("message");
			items.writeLong(0);
			items.writeLong(5);
			items.writeUTF(String.valueOf(id));
			items.writeInt(1);
			items.writeInt(0);
			items.writeLong(System.currentTimeMillis());
			items.writeUTF("Notification " + id);
			items.writeBoolean(false);
			items.writeLong(0);
		}
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(response);
		// The item count, 3, comes first, then the block's byte length, then the block.
		out.writeShort(3);
		out.writeInt(block.size());
		out.write(block.toByteArray());

		NotificationRequest request = new NotificationRequest(new NotificationProcessor() {
			@Override
			protected boolean processNotification(String database, Notification notification) {
				// 102 is refused here, which leaves it to be stored.
				return !notification.getGlobalId().equals("102");
			}

			@Override
			public Connection createConnection(String database) throws Exception {
				// Storage fails for every database, so 102 is never taken in.
				throw new SQLException("database " + database + " cannot be reached");
			}
		});
		request.setDatabase("practice1");
		request.setPracticeId(5);
		ClientRequest ack = new NotificationResponse().processResponse(request,
				new DataInputStream(new ByteArrayInputStream(response.toByteArray())));

		// the acknowledgement as the central server reads it: type, version, then the ciphered gzip body
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		ack.write(sent);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
		// The type and the version.
		in.readInt();
		in.readShort();
		// The body is gzip inside the cipher, so it is decrypted first and then unzipped.
		DataInputStream body = new DataInputStream(new GZIPInputStream(new CipherInputStream(in,
				Encryptor.getDefaultInstance().getDecryptionCipher())));
		// Skips a leading long before the id count.
		body.readLong();
		long[] ids = new long[body.readInt()];
		for (int i = 0; i < ids.length; i++) {
			// The ids go back as longs, though they came in as strings.
			ids[i] = body.readLong();
		}
		// 102 is left out, so the central server will send it again.
		assertArrayEquals(new long[] { 101, 103 }, ids);
	}
}
