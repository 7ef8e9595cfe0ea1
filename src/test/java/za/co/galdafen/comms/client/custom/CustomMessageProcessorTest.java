/*
 * Runs a CustomMessageProcessor against a one-shot loopback ServerSocket whose accept runs on a
 * single-thread executor, so the test thread sends while the listener thread reads and replies.
 * The anonymous ClientCommsSession supports only createMonitorConnection and throws on every other
 * call, so the tests show that the processor needs only that method. The listener stores the
 * request type and bytes in fields that the test thread reads after Future.get, which orders the
 * two threads. events collects each CustomMessageEvent in arrival order. serve has to be called
 * before each sendMessage, because each call accepts exactly one connection.
 */
package za.co.galdafen.comms.client.custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import za.co.galdafen.comms.client.ClientCommsSession;
import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.CommsSessionListener;
import za.co.galdafen.comms.client.ServerResponse;

/**
 * A custom message sent over the monitor channel to a listener on this machine that answers in the
 * DataCenter's custom frames (15, UTF name, int length, result byte, line count, lines, subcode).
 */
public class CustomMessageProcessorTest {

	/** What the listener does with one connection after it has read the request. */
	private interface Reply {
		void write(DataOutputStream out) throws IOException;
	}

	private ServerSocket server;
	private ExecutorService executor;
	private final List<CustomMessageEvent> events = new ArrayList<CustomMessageEvent>();
	private String receivedType;
	private byte[] receivedData;

	@Before
	public void setUp() throws IOException {
		// Port 0 picks a free port, and a backlog of 1 is enough because each serve call accepts a
		// single connection.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		executor = Executors.newSingleThreadExecutor();
	}

	@After
	public void tearDown() throws IOException {
		// shutdownNow interrupts a listener that is still busy, and closing the server socket
		// afterwards also ends an accept that is still waiting.
		executor.shutdownNow();
		server.close();
	}

	private Future<?> serve(final Reply reply) {
		return executor.submit(new java.util.concurrent.Callable<Void>() {
			public Void call() throws Exception {
				Socket socket = server.accept();
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// The request frame starts with type byte 15, the same type that the reply
					// frames below use.
					assertEquals(15, in.read());
					receivedType = in.readUTF();
					receivedData = new byte[in.readInt()];
					in.readFully(receivedData);
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					reply.write(out);
					out.flush();
					// wait for the client to close its end
					in.read();
				} finally {
					socket.close();
				}
				return null;
			}
		});
	}

	private CustomMessageProcessor processor() {
		ClientCommsSession session = new ClientCommsSession() {
			public Socket createMonitorConnection(int connectionType) throws IOException {
				// Each call opens a new socket, so a second sendMessage on the same processor
				// needs a second serve.
				return new Socket(server.getInetAddress(), server.getLocalPort());
			}

			public void addSessionListener(CommsSessionListener l) {
				throw new UnsupportedOperationException();
			}

			public void removeSessionListener(CommsSessionListener l) {
				throw new UnsupportedOperationException();
			}

			public ServerResponse[] sendRequest(ClientRequest request) {
				throw new UnsupportedOperationException();
			}

			public ServerResponse simpleSendRequest(ClientRequest request) {
				throw new UnsupportedOperationException();
			}
		};
		CustomMessageProcessor processor = new CustomMessageProcessor(session);
		processor.addMessageListener(new CustomMessageListener() {
			public void messageUpdated(CustomMessageEvent evt) {
				events.add(evt);
			}
		});
		return processor;
	}

	private static CustomMessage message(String type, byte[] data) {
		CustomMessage message = new CustomMessage();
		message.setRequestType(type);
		// The listener reads the int length and then exactly that many bytes, so len is kept equal
		// to data.length.
		message.setLen(data.length);
		message.setData(data);
		return message;
	}

	/**
	 * Writes one reply frame: type 15, the message name, a zero data length, the result byte, the
	 * line count, each line as UTF, and the subcode as a single byte. For example, the lines "step
	 * " and "one" give a count of 2, and the first test expects the event text "step one", so the
	 * processor joins the lines with nothing between them.
	 */
	private static void frame(DataOutputStream out, int result, int subCode, String... lines) throws IOException {
		out.write(15);
		out.writeUTF("galdafen.checkversion");
		out.writeInt(0);
		out.writeByte(result);
		out.writeInt(lines.length);
		for (String line : lines) {
			out.writeUTF(line);
		}
		out.write(subCode);
	}

	@Test
	public void sendsTheRequestAndReadsRepliesUntilTheTaskCompletes() throws Exception {
		Future<?> served = serve(new Reply() {
			public void write(DataOutputStream out) throws IOException {
				// The stream mixes in bytes the processor must skip or consume: 0xFF, type 34 with
				// a UTF text, and type 37 with an int length and its bytes. Only the two type-15
				// frames become events.
				out.write(0xFF); // status "ready": ignored
				out.write(34);
				out.writeUTF("informational text");
				frame(out, CustomMessageResponse.RESULT_CODE_SUCCESS, CustomMessageResponse.COMPLETED_SUB_TASK, "step ", "one");
				out.write(37); // data update pushed in between
				out.writeInt(3);
				out.write(new byte[] { 1, 2, 3 });
				frame(out, CustomMessageResponse.RESULT_CODE_SUCCESS, CustomMessageResponse.COMPLETED, "done");
			}
		});

		CustomMessageProcessor processor = processor();
		processor.sendMessage(message("galdafen.checkversion", new byte[] { 9, 8, 7 }));
		// get waits for the listener to finish and rethrows its assertion failures wrapped in an
		// ExecutionException, so a wrong request type byte fails the test here.
		served.get(10, TimeUnit.SECONDS);

		assertEquals("galdafen.checkversion", receivedType);
		assertArrayEquals(new byte[] { 9, 8, 7 }, receivedData);
		assertEquals(2, events.size());
		assertEquals(1, events.get(0).getCode());
		assertEquals(CustomMessageResponse.COMPLETED_SUB_TASK, events.get(0).getSubCode());
		assertEquals("step one", events.get(0).getMessageText());
		assertEquals(CustomMessageResponse.COMPLETED, events.get(1).getSubCode());
		assertEquals("done", events.get(1).getMessageText());
		assertEquals(CustomMessageResponse.RESULT_CODE_SUCCESS, processor.getResult());
	}

	@Test
	public void failureEndsTheExchangeUnlessItIsContinuing() throws Exception {
		Future<?> served = serve(new Reply() {
			public void write(DataOutputStream out) throws IOException {
				// The FAIL_CONTINUING frame keeps the processor reading, and only the following
				// FAIL_FATAL frame ends the exchange; both become events and the result ends as
				// RESULT_CODE_FAIL.
				frame(out, CustomMessageResponse.RESULT_CODE_FAIL, CustomMessageResponse.FAIL_CONTINUING, "first failed");
				frame(out, CustomMessageResponse.RESULT_CODE_FAIL, CustomMessageResponse.FAIL_FATAL, "SMS send failed");
			}
		});

		CustomMessageProcessor processor = processor();
		processor.sendMessage(message("messaging.sendsms", new byte[0]));
		served.get(10, TimeUnit.SECONDS);

		assertEquals(2, events.size());
		assertEquals(CustomMessageResponse.FAIL_FATAL, events.get(1).getSubCode());
		assertEquals(CustomMessageResponse.RESULT_CODE_FAIL, processor.getResult());
	}

	@Test
	public void aSecondMessageOnTheSameProcessorReadsItsOwnReply() throws Exception {
		Reply done = new Reply() {
			public void write(DataOutputStream out) throws IOException {
				frame(out, CustomMessageResponse.RESULT_CODE_SUCCESS, CustomMessageResponse.COMPLETED, "done");
			}
		};
		CustomMessageProcessor processor = processor();
		// Reusing one processor checks that the first exchange does not disturb the second; each
		// round adds one event, two in all.
		for (int i = 0; i < 2; i++) {
			Future<?> served = serve(done);
			processor.sendMessage(message("galdafen.checkversion", new byte[] { 1 }));
			served.get(10, TimeUnit.SECONDS);
		}

		assertEquals(2, events.size());
	}

	@Test
	public void shutdownStatusAndUnknownTypesAbortTheExchange() throws Exception {
		// Each value, sent alone as the first reply byte, must make sendMessage throw an
		// IOException and raise no event.
		int[] aborting = { 241, 254, 99 };
		for (final int first : aborting) {
			Future<?> served = serve(new Reply() {
				public void write(DataOutputStream out) throws IOException {
					out.write(first);
				}
			});
			try {
				// A fresh processor for each value keeps one failed exchange from affecting the
				// next.
				processor().sendMessage(message("galdafen.checklicense", new byte[] { 1 }));
				fail("no exception for " + first);
			} catch (IOException expected) {
				// the exchange is given up
			}
			// Collects the listener's outcome, including any failed assertion, before the next
			// round starts its own serve.
			served.get(10, TimeUnit.SECONDS);
		}
		assertEquals(0, events.size());
	}
}
