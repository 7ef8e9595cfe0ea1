/*
 * Writes a minimal ServerResponse subclass to a byte buffer and parses it by hand. The header is a
 * plain int type and a short version. The body is decrypted with the default Encryptor and then
 * gunzipped, and it must hold exactly the long and the string from writeData.
 */
package za.co.galdafen.comms.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.crypto.CipherInputStream;

import org.junit.Test;

import za.co.galdafen.utils.Encryptor;

public class ServerResponseTest {

	/** A response of type 7, version 2, whose body is one long and one string. */
	private static final class PracticeResponse extends ServerResponse {
		public int getType() {
			return MSG_TYPE_NOTIFICATION;
		}

		public short getVersion() {
			return 2;
		}

		protected void writeData(DataOutputStream stream) throws IOException {
			stream.writeLong(4711L);
			stream.writeUTF("practice name");
		}
	}

	@Test
	public void writtenResponseIsReadBackWholeThroughDecryptionAndGunzip() throws IOException {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		new PracticeResponse().write(wire);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		assertEquals(ServerResponse.MSG_TYPE_NOTIFICATION, in.readInt());
		assertEquals(2, in.readShort());
		// The cipher stream sits innermost because encryption is the last step applied to the
		// compressed body when it is written.
		DataInputStream body = new DataInputStream(new GZIPInputStream(new CipherInputStream(in, Encryptor
				.getDefaultInstance().getDecryptionCipher())));
		assertEquals(4711L, body.readLong());
		assertEquals("practice name", body.readUTF());
		// The -1 proves that nothing follows the two fields in the decompressed body.
		assertEquals(-1, body.read());
	}
}
