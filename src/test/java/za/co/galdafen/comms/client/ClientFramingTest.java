/*
 * Checks the client's wire format by writing requests into byte arrays and reading them back
 * through the JDK's DataInputStream, CipherInputStream and GZIPInputStream, and by feeding
 * hand-built response bytes to a small ServerResponse subclass. The request test consumes the int
 * type and short version from the raw stream before it wraps the rest, because write puts that
 * header in the clear ahead of the encrypted body. The response tests feed the same kind of int
 * body twice: once behind a version short and gzip, and once bare for the error and
 * notification-ack types.
 */
package za.co.galdafen.comms.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherInputStream;

import org.junit.Test;

import za.co.galdafen.utils.Encryptor;

/**
 * The client side of the message channel: requests go out as int type and short version in the
 * clear followed by the body compressed and then encrypted; responses carry a version and a gzip
 * body, except error and notification-ack responses.
 */
public class ClientFramingTest {

	/** A notification request as the client sends it: type 7, version 1, the practice id. */
	private static final class PracticeRequest extends AbstractClientRequest {
		public int getType() {
			return MSG_TYPE_NOTIFICATION;
		}

		public short getVersion() {
			return 1;
		}

		protected void writeData(DataOutputStream out) throws IOException {
			// The long and the UTF string are read back in this same order after decryption and
			// gunzip, so any change here needs the matching change in the assertions below.
			out.writeLong(4711L);
			out.writeUTF("practice name");
		}
	}

	@Test
	public void requestIsReadBackThroughDecryptionAndGunzip() throws IOException {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		new PracticeRequest().write(wire);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		assertEquals(ClientRequest.MSG_TYPE_NOTIFICATION, in.readInt());
		assertEquals(1, in.readShort());

		// Decryption is the inner wrapper because the body was compressed first and encrypted
		// second, so reading has to undo them in reverse order.
		DataInputStream body = new DataInputStream(new GZIPInputStream(new CipherInputStream(in, Encryptor
				.getDefaultInstance().getDecryptionCipher())));
		assertEquals(4711L, body.readLong());
		assertEquals("practice name", body.readUTF());
		// A result of -1 proves the body holds nothing beyond what writeData wrote.
		assertEquals(-1, body.read());
	}

	@Test
	public void acknowledgementIsTheSingleAckByte() throws IOException {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		new AcknowledgeRequest().write(wire);

		// The acknowledgement has no header and no body; the whole frame is the single byte 0x80.
		assertArrayEquals(new byte[] { (byte) 0x80 }, wire.toByteArray());
	}

	/** Reads an int body and remembers it. */
	private static final class IntResponse extends ServerResponse {
		private final int type;
		int value;

		IntResponse(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		protected ClientRequest processResponse(ClientRequest request, DataInputStream in) throws IOException {
			value = in.readInt();
			// Returning the request it was given lets the test check that process hands the
			// follow-up request straight back.
			return request;
		}
	}

	@Test
	public void responseReadsVersionThenGzipBody() throws IOException {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(wire);
		out.writeShort(3);
		GZIPOutputStream zout = new GZIPOutputStream(out);
		new DataOutputStream(zout).writeInt(99);
		// finish pushes the remaining compressed data and the gzip trailer into wire without
		// closing it; without it the compressed bytes could still sit in the deflater.
		zout.finish();

		IntResponse response = new IntResponse(ClientRequest.MSG_TYPE_NOTIFICATION);
		AcknowledgeRequest followUp = new AcknowledgeRequest();
		assertSame(followUp, response.process(followUp, new ByteArrayInputStream(wire.toByteArray())));
		// version is inherited from ServerResponse and is filled by process from the leading
		// short, 3 here.
		assertEquals(3, response.version);
		assertEquals(99, response.value);
	}

	@Test
	public void errorAndAckResponsesHaveNeitherVersionNorGzip() throws IOException {
		// Four big-endian bytes that readInt turns into 5; if either type still expected a version
		// short and a gzip header, this input would not parse to 5.
		byte[] plain = { 0, 0, 0, 5 };

		IntResponse error = new IntResponse(ClientRequest.MSG_TYPE_ERROR);
		error.process(null, new ByteArrayInputStream(plain));
		assertEquals(5, error.value);

		IntResponse ack = new IntResponse(ClientRequest.MSG_TYPE_NOTIFICATION_ACK);
		ack.process(null, new ByteArrayInputStream(plain));
		assertEquals(5, ack.value);
	}
}
