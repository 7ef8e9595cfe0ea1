/*
 * Checks CommsUtils.readDataUpdate against frames made by frame: a four-byte big-endian int length
 * followed by the payload bytes. One test shows the reader takes exactly the announced count and
 * leaves the next message unread. The other shows that a negative length and a stream ending
 * inside the frame both raise IOException.
 */
package za.co.galdafen.datacenter.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * The data update pushed on the monitor channel (type 37): an int length and that many bytes.
 */
public class CommsUtilsTest {

	/**
	 * The length is passed apart from data, so a frame can announce more or fewer bytes than it
	 * holds.
	 */
	private static byte[] frame(int length, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(length);
		out.write(data);
		return bytes.toByteArray();
	}

	@Test
	public void readsExactlyTheAnnouncedBytesAndLeavesTheNextFrame() throws IOException {
		byte[] payload = new byte[20000];
		// The byte cast wraps i, so values repeat every 256 bytes and a shifted or reordered copy
		// fails the array comparison.
		for (int i = 0; i < payload.length; i++) {
			payload[i] = (byte) i;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(frame(payload.length, payload));
		stream.write(34); // the next message on the channel

		InputStream in = new ByteArrayInputStream(stream.toByteArray());
		assertArrayEquals(payload, CommsUtils.readDataUpdate(in));
		// A reader that took even one byte past the 20000 would lose this trailing 34.
		assertEquals(34, in.read());
	}

	@Test
	public void badLengthOrShortStreamFails() throws IOException {
		try {
			CommsUtils.readDataUpdate(new ByteArrayInputStream(frame(-1, new byte[0])));
			fail("negative length accepted");
		} catch (IOException expected) {
			assertEquals("Invalid data length: -1", expected.getMessage());
		}
		try {
			CommsUtils.readDataUpdate(new ByteArrayInputStream(frame(10, new byte[4])));
			fail("short stream accepted");
		} catch (EOFException expected) {
			// the connection ended inside the frame
		}
	}
}
