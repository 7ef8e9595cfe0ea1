/*
 * Writes a temporary comms.cfg with host, port and timeout, loads it into a CommsSession, and runs
 * a one-connection server on a single-thread executor for each test. serve plays the server: it
 * sends the accept byte, decodes the framed request into a Received record, and writes back an
 * encrypted answer whose body an Answer callback supplies. The tests compare what the server
 * decoded, what the session returned or threw, and the session's success and failure counters.
 * serve must be submitted before the request is sent, because the session connects at once.
 */
package za.co.galdafen.core.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.utils.Encryptor;

/**
 * The client side of the message channel: CommsSession, configured from its comms.cfg, opens a
 * connection to a server socket of the test, waits for the accept byte 0x80, writes the request
 * (int type and short version in the clear, then the body gzipped and encrypted) and reads the
 * answer through a decrypt cipher from the int type onward.
 */
public class CommsSessionTest {

	private ServerSocket server;
	private ExecutorService executor;
	private CommsSession session;

	@Before
	public void start() throws IOException {
		// Port 0 gives a free port, which is then written into the config so that the session
		// connects to this socket.
		server = new ServerSocket(0);
		executor = Executors.newSingleThreadExecutor();

		File cfg = File.createTempFile("comms", ".cfg");
		// deleteOnExit removes the file only when the JVM ends, not after each test.
		cfg.deleteOnExit();
		Properties properties = new Properties();
		properties.setProperty(CommsSession.DATA_CENTER_HOST, "127.0.0.1");
		properties.setProperty(CommsSession.DATA_CENTER_PORT, String.valueOf(server.getLocalPort()));
		properties.setProperty(CommsSession.DATA_CENTER_TIMEOUT, "10000");
		OutputStream out = new FileOutputStream(cfg);
		try {
			properties.store(out, null);
		} finally {
			out.close();
		}
		session = new CommsSession();
		session.setConfigPath(cfg.getAbsolutePath());
		// loadSettings reads the path set just before it, so these two calls must stay in this
		// order.
		session.loadSettings();
	}

	@After
	public void stop() throws IOException {
		executor.shutdownNow();
		server.close();
	}

	/** What the test's server read from the client. */
	private static final class Received {
		int type;
		short version;
		long practiceId;
		String subType;
		String action;
		String parameter;
		byte[] payload;
	}

	/** Accepts one connection, reads one data request and answers with the given body writer. */
	private Future<Received> serve(final int answerType, final Answer answer) {
		return executor.submit(new Callable<Received>() {
			public Received call() throws Exception {
				Socket socket = server.accept();
				try {
					// The timeout keeps a read from blocking forever if the client stops writing
					// partway through a frame.
					socket.setSoTimeout(10000);
					// The session waits for this 0x80 before it writes anything; the last test
					// sends 0x7F instead.
					socket.getOutputStream().write(0x80);
					socket.getOutputStream().flush();

					Received received = new Received();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					received.type = in.readInt();
					received.version = in.readShort();
					DataInputStream body = new DataInputStream(new GZIPInputStream(new CipherInputStream(in, Encryptor
							.getDefaultInstance().getDecryptionCipher())));
					// The decoded body is a length-prefixed block holding the practice id, sub
					// type, action, parameter count, name/value pairs and a length-prefixed
					// payload.
					int length = body.readInt();
					byte[] block = new byte[length];
					body.readFully(block);
					DataInputStream fields = new DataInputStream(new ByteArrayInputStream(block));
					received.practiceId = fields.readLong();
					received.subType = fields.readUTF();
					received.action = fields.readUTF();
					int count = fields.readInt();
					StringBuilder parameter = new StringBuilder();
					for (int i = 0; i < count; i++) {
						// The pairs are joined with nothing between them, so the single parameter
						// batch=17 reads back as "batch=17".
						parameter.append(fields.readUTF()).append('=').append(fields.readUTF());
					}
					received.parameter = parameter.toString();
					received.payload = new byte[fields.readInt()];
					fields.readFully(received.payload);

					// The answer type also goes through the cipher, so no part of the answer is
					// sent in the clear.
					CipherOutputStream cout = new CipherOutputStream(socket.getOutputStream(), Encryptor
							.getDefaultInstance().getEncryptionCipher());
					DataOutputStream out = new DataOutputStream(cout);
					out.writeInt(answerType);
					answer.write(out);
					out.flush();
					// Closing the CipherOutputStream writes the final cipher block, which flush
					// alone does not do; without it the session could not decrypt the end of the
					// answer.
					cout.close();
					return received;
				} finally {
					socket.close();
				}
			}
		});
	}

	private interface Answer {
		void write(DataOutputStream out) throws IOException;
	}

	private static DataRequest request() {
		// The practice id, sub type, action, parameter and payload set here are the values the
		// first test expects the server to decode.
		DataRequest request = new DataRequest(4711L, "era_batch_request", DataRequest.Action.POST);
		request.addParameter("batch", "17");
		request.setPayload(new byte[] { 1, 2, 3 });
		return request;
	}

	@Test
	public void dataRequestIsFramedAndItsResponseRead() throws Exception {
		Future<Received> served = serve(0x10, new Answer() {
			public void write(DataOutputStream out) throws IOException {
				out.writeShort(1);
				GZIPOutputStream zout = new GZIPOutputStream(out);
				DataOutputStream body = new DataOutputStream(zout);
				body.writeInt(2);
				body.write(new byte[] { 9, 8 });
				// finish completes the gzip stream inside the cipher stream, which cout.close in
				// serve then finalises.
				zout.finish();
			}
		});

		ServerResponse response = session.simpleSendRequest(request());

		Received received = served.get(10, TimeUnit.SECONDS);
		assertEquals(0x10, received.type);
		// The request goes out as version 2 while this answer carries version 1; the two versions
		// are independent.
		assertEquals(2, received.version);
		assertEquals(4711L, received.practiceId);
		assertEquals("era_batch_request", received.subType);
		assertEquals("POST", received.action);
		assertEquals("batch=17", received.parameter);
		assertArrayEquals(new byte[] { 1, 2, 3 }, received.payload);

		assertTrue(response instanceof DataResponse);
		assertArrayEquals(new byte[] { 9, 8 }, ((DataResponse) response).getPayload());
		assertEquals(1, session.getTotalRequestsSucceeded());
	}

	@Test
	public void errorResponseIsThrownWithItsSeverity() throws Exception {
		// Type -1 marks an error answer; its body is an int error type and a UTF message, with no
		// version short and no gzip.
		serve(-1, new Answer() {
			public void write(DataOutputStream out) throws IOException {
				out.writeInt(ErrorResponse.TYPE_VALIDATION);
				out.writeUTF("Unknown practice");
			}
		});

		try {
			session.sendRequest(request());
			fail("an error response must fail the request");
		} catch (CommsException e) {
			assertEquals("Unknown practice", e.getMessage());
			// The error type TYPE_VALIDATION must come back as SEVERITY_VALIDATION on the thrown
			// CommsException, and the failure counter rises to 1.
			assertEquals(CommsException.SEVERITY_VALIDATION, e.getSeverity());
		}
		assertEquals(1, session.getTotalRequestsFailed());
	}

	@Test
	public void unknownResponseTypeFailsTheRequest() throws Exception {
		serve(0x55, new Answer() {
			public void write(DataOutputStream out) throws IOException {
				out.writeShort(1);
			}
		});

		try {
			session.sendRequest(request());
			fail("a response type neither the factory nor the request knows must fail");
		} catch (CommsException e) {
			assertEquals("Unrecognised Response received from the DataCenter", e.getMessage());
		}
	}

	@Test
	public void connectionNotAcceptedWithAckByteFails() throws Exception {
		executor.submit(new Callable<Void>() {
			public Void call() throws Exception {
				Socket socket = server.accept();
				// A first byte other than 0x80, here 0x7F, must make the request fail with an
				// IOException whose message starts with the connect-failure text.
				socket.getOutputStream().write(0x7F);
				socket.getOutputStream().flush();
				socket.close();
				return null;
			}
		});

		try {
			session.sendRequest(request());
			fail("a NACK must fail the connection");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to Connect to the Central Server"));
		}
	}
}
