package za.co.galdafen.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.launcher.interfaces.InstructionListener;
import za.co.galdafen.services.TaskService;

/**
 * Local end point through which the tray monitor hands instructions to a running client. It
 * listens on the loopback address (port from the system property <code>galdafen.launcher.port</code>,
 * default {@link #DEFAULT_PORT}; an ephemeral port when that one is taken) on its own daemon
 * thread, and handles each connection as a short task of the task service: it reads one
 * {@link LauncherMessage} line, passes it to the listeners and writes back the response a listener
 * sends for it.
 */
public class LauncherService {

	public static final int DEFAULT_PORT = 56057;

	/** How long a connection may take to send its instruction, in milliseconds. */
	private static final int READ_TIMEOUT = 5000;

	private static final Logger LOG = Logger.getLogger(LauncherService.class.getName());

	private final TaskService taskService;
	private final List<InstructionListener> listeners = new CopyOnWriteArrayList<InstructionListener>();
	/**
	 * Maps an instruction id to the writer of its open connection. Guarded by locking the map
	 * itself. A second connection with the same id replaces the first one's entry, and whichever
	 * finishes first removes it for both.
	 */
	private final Map<String, PrintWriter> pending = new HashMap<String, PrintWriter>();
	private volatile ServerSocket serverSocket;

	public LauncherService(TaskService taskService) {
		this.taskService = taskService;
	}

	public synchronized void start() throws IOException {
		// Calling start again while running does nothing.
		if (serverSocket != null) {
			return;
		}
		int port = Integer.getInteger("galdafen.launcher.port", DEFAULT_PORT).intValue();
		ServerSocket socket = new ServerSocket();
		try {
			// InetAddress.getByName(null) gives the loopback address, so only local processes can
			// connect.
			socket.bind(new InetSocketAddress(InetAddress.getByName(null), port));
		} catch (IOException e) {
			LOG.log(Level.INFO, "Launcher port " + port + " is in use, using another one", e);
			socket.close();
			socket = new ServerSocket();
			// Port 0 lets the system choose a free port. Callers learn it from getPort.
			socket.bind(new InetSocketAddress(InetAddress.getByName(null), 0));
		}
		serverSocket = socket;
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "GaldaFen Launcher Service");
		// Daemon, so the accept thread never keeps the JVM alive.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public synchronized void stop() throws IOException {
		ServerSocket socket = serverSocket;
		// Cleared before closing, so the IOException that accept throws on close is not logged and
		// the loop ends.
		serverSocket = null;
		if (socket != null) {
			socket.close();
		}
	}

	/** The port listened on, or -1 when not started. */
	public int getPort() {
		ServerSocket socket = serverSocket;
		return socket == null ? -1 : socket.getLocalPort();
	}

	public void addInstructionListener(InstructionListener listener) {
		listeners.add(listener);
	}

	public void removeInstructionListener(InstructionListener listener) {
		listeners.remove(listener);
	}

	/** Answers the given instruction; does nothing once its connection is finished. */
	public void sendResponse(LauncherMessage message, LauncherMessage.Type type, String text) {
		PrintWriter out;
		synchronized (pending) {
			// Only the lookup holds the lock. The write happens outside it.
			out = pending.get(message.getId());
		}
		if (out != null) {
			out.println(new LauncherMessage(message.getId(), type, text).toLine());
			out.flush();
		}
	}

	private void acceptLoop() {
		ServerSocket socket;
		while ((socket = serverSocket) != null && !socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				// A client that sends no line in time makes readLine throw. handle logs this and
				// closes the socket.
				client.setSoTimeout(READ_TIMEOUT);
				taskService.submit(new Runnable() {
					public void run() {
						handle(client);
					}
				});
			} catch (IOException e) {
				if (serverSocket != null) {
					LOG.log(Level.WARNING, "Launcher service accept failed", e);
				}
			}
		}
	}

	private void handle(Socket client) {
		LauncherMessage message = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "UTF-8"));
			String line = in.readLine();
			if (line == null) {
				return;
			}
			message = LauncherMessage.parse(line);
			synchronized (pending) {
				// Registered before the listeners run, so a sendResponse made inside
				// messageReceived finds the writer. Responses sent after handle returns are
				// dropped.
				pending.put(message.getId(), out);
			}
			for (InstructionListener listener : listeners) {
				listener.messageReceived(message);
			}
			// The PrintWriter does not flush automatically.
			out.flush();
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Failed to handle launcher instruction", e);
		} finally {
			// Null when reading or parsing failed, in which case nothing was registered.
			if (message != null) {
				synchronized (pending) {
					pending.remove(message.getId());
				}
			}
			try {
				client.close();
			} catch (IOException e) {
				LOG.log(Level.FINEST, "close", e);
			}
		}
	}
}
