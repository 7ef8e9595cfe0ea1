/*
 * Accepts TCP clients on a local port and relays each one to a configured remote server, with two
 * ProxyWorker tasks on a shared thread pool copying bytes in each direction. start reads settings,
 * builds the pool, then startListening binds a listen channel to the wildcard address (a null key)
 * and runs a Listener thread in listenThreadGroup. Each Listener blocks in accept, connects to the
 * remote host, then writes byte 128 to the client on success, or byte 127 before closing it on
 * failure. The volatile stopping flag and the listenChannels and listenThreads maps are shared
 * between the control methods and the listener threads.
 */
package za.co.galdafen.datacenter.proxy.impl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.datacenter.DataCenter;
import za.co.galdafen.datacenter.proxy.ProxyServer;
import za.co.galdafen.services.ScheduledTask;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.logging.LogUtils;

public final class ProxyServerImpl implements ProxyServer {

	/**
	 * Settings keys; each is read only when the matching field is still zero, except the pool
	 * sizes, which are re-read whenever a pool is built.
	 */
	private static final String COMMS_PROXY_PORT = "comms.proxy.port";
	private static final String COMMS_THREADPOOL_MAXSIZE = "comms.threadpool.maxsize";
	private static final String COMMS_THREADPOOL_CORESIZE = "comms.threadpool.coresize";
	protected static final Logger LOG = Logger.getLogger(ProxyServerImpl.class.getName());
	/**
	 * Read timeout in milliseconds, applied to both the client socket and the remote server
	 * socket.
	 */
	private static final int SOCKET_TIMEOUT = 60000;

	/**
	 * Periodic check that starts a new wildcard listener thread when no thread in
	 * listenThreadGroup is alive and no stop is in progress.
	 */
	private final class ListenerPoller extends ScheduledTask {

		public ListenerPoller() {
			super(30000L, 30000L);
		}

		public void doTask() {
			try {
				LOG.finer("Checking listener is running");
				if (! stopping && ! isListening()) {
					startListenThread(null);
				}
			} catch (IOException e) {
				LogUtils.logException(LOG, e);
			}

		}

	}

	/**
	 * Owns one listen channel for one bind address and replaces that channel if its accept loop
	 * ends while the proxy is still meant to run.
	 */
	private final class Listener implements Runnable {

		private ServerSocketChannel listenChannel;
		private InetAddress addr;

		private Listener(InetAddress addr, ServerSocketChannel listenChannel) {
			super();
			this.listenChannel = listenChannel;
			this.addr = addr;
		}

		@Override
		public void run() {
			LOG.fine("Proxy Listener Thread Started");
			try {
				while (!stopping && !Thread.currentThread().isInterrupted()) {
					acceptClients();

					// acceptClients returns on close, interrupt or an accept error; unless this
					// was a requested stop, the dead channel is closed and a new one is bound to
					// the same address, retrying every 5 seconds until a bind succeeds.
					if (!Thread.currentThread().isInterrupted() && !stopping) {
						LOG.warning("The Client Listener stopped unexpectedly. Retrying connection");
						getDataCenter().notifyError("The Client Listener stopped unexpectedly. Retrying connection");
						closeListenChannel(addr, listenChannel);
						while (!Thread.currentThread().isInterrupted() && !stopping) {
							try {
								listenChannel = openListenChannel(addr);
								listenChannels.put(addr, listenChannel);
								break;
							} catch (IOException e) {
								LOG.severe("Failed to restart listener. Will retry in 5 seconds");
								try {
									Thread.sleep(5000L);
								} catch (InterruptedException e1) {
									LOG.info("Retry interupted.");
									break;
								}
							}
						}
					}
				}
			} finally {
				// Runs on every exit path so the bound port is released and its map entry dropped.
				closeListenChannel(addr, listenChannel);
				listenThreads.remove(Thread.currentThread());
			}
		}

		/**
		 * Handles one client per pass; a failed proxy setup closes only that client and the loop
		 * goes back to accept the next one.
		 */
		private void acceptClients() {
			while (!Thread.currentThread().isInterrupted()) {
				SocketChannel clientChannel = null;
				try {
					SocketChannel acceptChannel = null;
					LOG.info("Waiting for Client Connection");
					acceptChannel = listenChannel.accept();

					Socket acceptSocket = acceptChannel.socket();
					LOG.fine(String.format("Connection received from %s on port %d",
							acceptSocket.getInetAddress().getHostAddress(), acceptSocket.getPort()));
					lastConnectedHost = String.format("%s:%d host = %s", acceptSocket.getInetAddress().getHostAddress(),
							acceptSocket.getPort(), acceptSocket.getInetAddress().getHostName());
					clientChannel = acceptChannel;
				} catch (AsynchronousCloseException e) {
					LOG.info("The Client Acceptor was closed");
					break;
				} catch (InterruptedIOException e) {
					LOG.info("Client Acceptor interupted");
					break;
				} catch (IOException e) {
					LOG.severe(e.getMessage());
					LogUtils.logException(e);
					break;
				}

				try {
					startProxyChannels(clientChannel);
				} catch (Exception e) {
					LogUtils.logException(e);
					try {
						getDataCenter().notifyWarning(e.getLocalizedMessage());
					} catch (Exception e1) {
					}
					LOG.severe("Closing client socket");
					try {
						// Byte 127 tells the client the relay could not be set up, as opposed to
						// the 128 sent on success.
						clientChannel.socket().getOutputStream().write(127);
						clientChannel.close();
					} catch (IOException e1) {
						LogUtils.logException(e1);
					}
				}
			}

		}

		/**
		 * Configures the client socket, opens a blocking connection to the remote server, sends
		 * the 128 ready byte, then starts one worker per direction; it returns the remote channel.
		 */
		private SocketChannel startProxyChannels(final SocketChannel clientChannel)
				throws IOException, SocketException, InterruptedException {
			SocketChannel centralServerChannel;
			Socket clientSocket = clientChannel.socket();
			clientChannel.configureBlocking(true);
			// No Nagle delay, linger off, and a 60 second read timeout on the client side.
			clientSocket.setTcpNoDelay(true);
			clientSocket.setSoLinger(false, 0);
			clientSocket.setSoTimeout(SOCKET_TIMEOUT);
			InetSocketAddress centralSrvrAddr = new InetSocketAddress(remoteServerHost, remoteServerPort);
			LOG.fine(String.format("Connecting to Central Server. Server Host = %s, Port = %d", remoteServerHost,
					remoteServerPort));
			centralServerChannel = SocketChannel.open();
			centralServerChannel.socket().setSoLinger(false, 0);
			centralServerChannel.socket().setSoTimeout(SOCKET_TIMEOUT);
			centralServerChannel.configureBlocking(true);
			boolean isConnected = centralServerChannel.connect(centralSrvrAddr);
			// Only entered if connect returned false; in blocking mode connect returns true once
			// connected or throws.
			while (! isConnected) {
				isConnected = centralServerChannel.finishConnect();
				if (isConnected) {
					break;
				}
				Thread.sleep(1);
			}
			LOG.fine("Connected to Central Server. Local Port = " + centralServerChannel.socket().getLocalPort());
			// Sent only after the remote connection is up, so the client can wait for it before
			// sending data.
			clientChannel.socket().getOutputStream().write(128);
			try {
				startClientWorker(clientChannel, centralServerChannel);
				startClientWorker(centralServerChannel, clientChannel);
			} catch (RejectedExecutionException e) {
				centralServerChannel.close();
				throw e;
			}
			return centralServerChannel;
		}
	}

	/**
	 * Both maps are keyed by bind address, with null standing for the wildcard bind; HashMap
	 * accepts a null key.
	 */
	private Map<InetAddress, Thread> listenThreads = Collections.synchronizedMap(new HashMap<InetAddress, Thread>());
	private Map<InetAddress, ServerSocketChannel> listenChannels = Collections
			.synchronizedMap(new HashMap<InetAddress, ServerSocketChannel>());
	private Settings config;
	private int listenPort;
	private int corePoolSize;
	private int maxPoolSize;
	private String remoteServerHost;
	private int remoteServerPort;
	private String lastConnectedHost;
	/**
	 * Volatile so that listener threads see a stop requested from another thread.
	 */
	private volatile boolean stopping = false;
	private ThreadPoolExecutor threadPool;
	private ThreadGroup listenThreadGroup;
	private ArrayList<NetworkInterface> nics = new ArrayList<NetworkInterface>();
	private ListenerPoller poller = new ListenerPoller();
	private DataCenter dataCenter;

	/**
	 * Values set before start, such as setListenerPort(6000), are kept; only a zero port or a null
	 * host is filled in from settings, and both ports default to 55055.
	 */
	public void start() throws Exception {
		try {
			if (config == null)
				config = getDataCenter().getSettings();
		} catch (Exception e) {
			// A failure to get the settings is reported to the DataCenter and rethrown wrapped in
			// an IOException.
			getDataCenter().notifyError(e.getMessage());
			throw new IOException(e);
		}

		if (remoteServerHost == null) {
			remoteServerHost = config.getString("comms.proxy.remoteserver");
		}

		if (remoteServerHost == null) {
			throw new IOException("No remote host specified.");
		}

		if (remoteServerPort == 0) {
			remoteServerPort = config.getInt("comms.proxy.remoteport", 55055);
		}

		LOG.info("Getting Listener Socket");
		if (listenPort == 0) {
			listenPort = config.getInt(COMMS_PROXY_PORT, 55055);
		}

		// Thread pool
		createThreadPool();

		startListening();

	}

	/**
	 * Builds a pool on demand; it locks on this, as shutdownThreadPool does, so a pool is not
	 * rebuilt while another is being discarded.
	 */
	private synchronized ThreadPoolExecutor getThreadPool() {
		if (threadPool == null) {
			createThreadPool();
		}
		return threadPool;
	}

	/**
	 * Needs config to be set, since the core and maximum sizes are read from it each time
	 * (defaults 6 and 50); threads above the core size exit after 90 idle seconds.
	 */
	private void createThreadPool() {
		ThreadFactory threadFactory = new ThreadFactory() {
			private ThreadGroup workerGroup;
			private volatile long id = 0L;

			@Override
			public Thread newThread(final Runnable runnable) {
				// The non-daemon worker group is created on the first thread request; threads are
				// then named WT-1, WT-2 and so on.
				if (workerGroup == null) {
					workerGroup = new ThreadGroup("Request Worker Threads");
					workerGroup.setDaemon(false);
				}

				Thread ret = new Thread(workerGroup, runnable, "WT-" + ++id) {

					@Override
					public void run() {
						LOG.info("Starting Worker thread");
						super.run();
						LOG.info("Stopping Worker thread");
					}

				};

				return ret;
			}
		};
		// A SynchronousQueue holds no tasks, so every execute needs an idle or new thread. Once
		// maxPoolSize threads are busy, AbortPolicy makes execute throw
		// RejectedExecutionException, which startClientWorker logs and rethrows.
		BlockingQueue<Runnable> bq = new SynchronousQueue<Runnable>();
		corePoolSize = config.getInt(COMMS_THREADPOOL_CORESIZE, 6);
		maxPoolSize = config.getInt(COMMS_THREADPOOL_MAXSIZE, 50);
		threadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 90, TimeUnit.SECONDS, bq, threadFactory,
				new ThreadPoolExecutor.AbortPolicy());
		LOG.info("Starting Thread Pool");
		// threadPool is already assigned here, so getThreadPool returns it without calling
		// createThreadPool again.
		int threadsStarted = getThreadPool().prestartAllCoreThreads();
		LOG.info(String.format("%d proxy worker threads started", threadsStarted));
		LOG.fine("Thread Pool created");
	}

	/**
	 * Wraps one copy direction in a ProxyWorker; a rejection is logged and rethrown so the caller
	 * can close its sockets.
	 */
	private void startClientWorker(SocketChannel sourceChannel, SocketChannel destChannel) {
		ProxyWorker worker = new ProxyWorker(sourceChannel, destChannel);
		try {
			getThreadPool().execute(worker);
		} catch (RejectedExecutionException e) {
			LOG.severe(e.getMessage());
			LogUtils.logException(e);
			throw e;
		}
	}

	/**
	 * Closes the listen channels first, so blocked accept calls fail with
	 * AsynchronousCloseException, then drains the pool, then clears listener state.
	 */
	public void stop() {
		LOG.info("Shutting Down the Proxy Service");
		stopping = true;

		if (listenChannels != null) {
			LOG.info("Stopping Listener threads");
			for (Map.Entry<InetAddress, ServerSocketChannel> e : listenChannels.entrySet()) {
				closeListenChannel(e.getKey(), e.getValue());
			}
		}

		shutdownThreadPool();

		stopListening();

		LOG.info("Shut Down Complete");
	}

	/**
	 * A null channel is ignored; a close error is logged and the map entry is still removed.
	 */
	private void closeListenChannel(InetAddress addr, ServerSocketChannel channel) {
		if (channel != null) {

			try {
				channel.close();
			} catch (IOException e) {
				LogUtils.logThrowable(Level.WARNING, e);
			}
			if (listenChannels != null) {
				listenChannels .remove(addr);
			}
		}
	}

	/**
	 * shutdown lets running workers finish but accepts no new ones; after up to 6 seconds the
	 * reference is dropped, so the next getThreadPool builds a fresh pool.
	 */
	private void shutdownThreadPool() {
		synchronized (this) {
			if (threadPool != null) {
				threadPool.shutdown();
				try {
					threadPool.awaitTermination(6, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					LogUtils.logException(LOG, Level.WARNING, e);
				}
				threadPool.purge();
				threadPool = null;
			}
		}
	}

	/**
	 * Resets stopping and creates a fresh thread group and, if stopListening nulled it, a fresh
	 * channel map before opening channels under the lock.
	 */
	@Override
	public void startListening() throws IOException {
		LOG.info("Starting Proxy Listener Thread");
		stopping = false;
		synchronized (this) {
			
			listenThreadGroup = new ThreadGroup("Proxy Listen Threads");
			if (listenChannels == null) {
				listenChannels = Collections.synchronizedMap(new HashMap<InetAddress, ServerSocketChannel>());
			}
			openListenChannels();
		}
		// Loop body: reopen a channel if nothing is listening, connect to the local host on
		// listenPort and read until end of stream; an I/O error waits 3 seconds before the next
		// pass unless the thread is interrupted.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					LOG.finer("Checking listener is running");

					Socket s = null;
					try {
						if (!stopping && !isListening()) {
							openListenChannel(null);
						}
						s = new Socket(InetAddress.getLocalHost(), listenPort);
						while (s.getInputStream().read() >= 0) {
						}
					} catch (UnknownHostException e) {
						LogUtils.logException(LOG, e);
					} catch (IOException e) {
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							break;
						}
					} finally {
						if (s != null && !s.isClosed()) {
							try {
								s.close();
							} catch (IOException e) {
								LogUtils.logException(LOG, e);
							}
						}
					}
				}
			}
		}, "Listener Poller");

		t.setDaemon(true);

	}

	/**
	 * The channel is recorded before the thread starts; the thread name is "PL-" plus the bound
	 * address, which is the wildcard address for a null addr.
	 */
	private void startListenThread(InetAddress addr) throws SocketException, IOException {
		ServerSocketChannel channel = null;
		channel = openListenChannel(addr);
		listenChannels.put(addr, channel);
		Thread listenThread = new Thread(listenThreadGroup, new Listener(addr, channel),
				"PL-" + channel.socket().getInetAddress().getHostAddress());
		listenThread.setDaemon(true);
		listenThread.start();
		listenThreads.put(addr, listenThread);
	}

	/**
	 * Binds the single wildcard listener; on any failure, started threads are interrupted,
	 * channels closed and the map set to null before the error is rethrown.
	 */
	private void openListenChannels() throws IOException {
		try {
			startListenThread(null);
			if (listenChannels.size() == 0) {
				throw new IOException("Cannot find a local address to bind to");
			}
		} catch (IOException e) {

			for (Map.Entry<InetAddress, ServerSocketChannel> e1 : listenChannels.entrySet()) {
				ServerSocketChannel ch = e1.getValue();
				InetAddress addr = e1.getKey();
				if (ch != null) {
					Thread t = listenThreads.get(addr);
					t.interrupt();
					closeListenChannel(addr, ch);
				}
			}
			listenChannels = null;

			throw e;
		}
	}

	/**
	 * A null addr binds every local interface on listenPort; the channel is closed if the bind
	 * fails, so a port clash leaves no open handle.
	 */
	private ServerSocketChannel openListenChannel(InetAddress addr) throws IOException, SocketException {
		LOG.info("Binding Listener to " + addr + " on port " + listenPort);
		ServerSocketChannel channel;
		channel = ServerSocketChannel.open();
		try {
			channel.socket().bind(new InetSocketAddress(addr, listenPort));
			channel.socket().setReuseAddress(true);
		} catch (IOException e) {
			channel.close();
			throw e;
		}
		return channel;
	}

	@Override
	public void stopListening() {
		LOG.info("Stopping Proxy Listener");
		stopping = true;
		poller.cancel();
		synchronized (this) {
			if (listenThreadGroup != null) {
				listenThreadGroup.interrupt();
			}
			listenThreadGroup = null;

			if (listenChannels != null) {
				for (Map.Entry<InetAddress, ServerSocketChannel> e : listenChannels.entrySet()) {
					closeListenChannel(e.getKey(), e.getValue());
				}
				listenChannels = null;
			}
			listenThreads.clear();
			nics.clear();
		}
		LOG.fine("Proxy Listener Stopped");
	}

	/**
	 * Reports the current field values, so ports and pool sizes read as 0 until start or the
	 * setters have filled them.
	 */
	public String[] getConfiguration() {
		return new String[] { COMMS_PROXY_PORT + " = " + listenPort,
				"comms.proxy.remoteserver = " + remoteServerHost,
				"comms.proxy.remoteport = " + remoteServerPort,
				"comms.threadpool.coresize = " + corePoolSize,
				"comms.threadpool.maxsize = " + maxPoolSize };
	}

	@Override
	public int getListenerPort() {
		return listenPort;
	}

	@Override
	public void setListenerPort(int proxyPort) {
		listenPort = proxyPort;
	}

	/**
	 * Without a live pool, the configured sizes are reported; the other pool counters below report
	 * 0 instead.
	 */
	@Override
	public int getThreadPoolCoreSize() {
		return threadPool == null ? corePoolSize : threadPool.getCorePoolSize();
	}

	@Override
	public int getThreadPoolMaxSize() {
		return threadPool == null ? maxPoolSize : threadPool.getMaximumPoolSize();
	}

	@Override
	public int getThreadPoolSize() {
		return threadPool == null ? 0 : threadPool.getPoolSize();
	}

	@Override
	public int getActiveThreadCount() {
		return threadPool == null ? 0 : threadPool.getActiveCount();
	}

	@Override
	public String getLastConnectedHost() {
		return lastConnectedHost;
	}

	@Override
	public long getTaskCount() {
		return threadPool == null ? 0 : threadPool.getTaskCount();
	}

	@Override
	public int getLargestPoolSize() {
		return threadPool == null ? 0 : threadPool.getLargestPoolSize();
	}

	/**
	 * True while at least one thread in the listen group is alive; always false after
	 * stopListening sets the group to null.
	 */
	@Override
	public boolean isListening() {
		return listenThreadGroup != null && listenThreadGroup.activeCount() > 0;
	}

	@Override
	public String getRemoteServerHost() {
		return remoteServerHost;
	}

	@Override
	public int getRemoteServerPort() {
		return remoteServerPort;
	}

	public DataCenter getDataCenter() {
		return dataCenter;
	}

	/**
	 * Must be set before start, because start and the listener threads report errors through
	 * getDataCenter.
	 */
	public void setDataCenter(DataCenter dataCenter) {
		this.dataCenter = dataCenter;
	}

}
