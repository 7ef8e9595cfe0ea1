/*
 * Runs a TCP server whose subclasses supply its name, its settings file, its default port and a
 * request object for each command code. startup loads settings, opens the server socket and starts
 * a listener thread that runs run, then calls the initialize hook. run accepts connections and
 * hands each socket to a Worker on a thread pool. shutdown goes the other way: the uninitialize
 * hook, stopping the listener, stopping the pool, saving changed settings, then waiting for
 * workers. The settings, socket and pool are fields shared by the starting thread, the listener
 * thread and the workers.
 */
package za.co.galdafen.comms.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.logging.LogUtils;

@Copyright("2007 Example Vendor")
public abstract class CommsServer implements Runnable, CommsServerMBean{
	private static final String SOCKETSERVER_PORT = "socketserver.port";
	final static Logger LOG = Logger.getLogger(CommsServer.class.getName());
	
	private ServerSocket serverSocket;
	private Thread listenerThread;
	private ThreadPoolExecutor threadPool;
	private Settings settings;
	
	private int listenerPort;
	private int coreThreadPoolSize;
	private int maxThreadPoolSize;
	
	protected CommsServer() {
		super();
	}
	
	public final void startup(){
		LOG.info(String.format("Starting %s",getName()));
		loadConfiguration();
		// initialize runs only after the listener thread has started; a failure to bind the port,
		// such as a port in use, is logged and initialize is skipped.
		try{
			startListener();
			initialize();
		}catch (SocketException e) {
			LOG.severe(e.getMessage());
		} catch (IOException e){
			LOG.severe(e.getMessage());
		}
	}
	
	protected void initialize(){
	}
    
    protected void uninitialize(){
	}

	public abstract ClientRequest createRequest(int commandCode);

	/**
	 * Reads the port and pool sizes from the settings file, falling back to the subclass's default
	 * port, 15 core threads and 200 maximum threads.
	 */
	private void loadConfiguration(){
		try {
			settings = new Settings(getSettingsFileName());
			settings.load();
		} catch (IOException e) {
			LOG.severe("Error loading settings." + e.getMessage());
			LogUtils.logException(e);
		}
		
		listenerPort = settings.getInt(SOCKETSERVER_PORT, getDefaultPort());
		coreThreadPoolSize = settings.getInt("socketserver.coreThreadPoolSize", 15);
		maxThreadPoolSize = settings.getInt("socketserver.maxThreadPoolSize", 200);
		
	}

	private void startListener() throws IOException, SocketException{
		serverSocket = new ServerSocket(listenerPort);
		if (serverSocket != null){
			/* trade off latency (time to establish connections), bandwidth (number of bytes) & connection time */
			serverSocket.setPerformancePreferences(1, 2, 0);
			serverSocket.setReuseAddress(true);
		}
		// The listener thread takes the server's name and runs this object's run method.
		listenerThread = new Thread(this, getName());
		listenerThread.start();
	}
	
	/**
	 * Main Server Listener Loop 
	 * Create a thread pool for processing and accept client connections
	 * until interrupted.
	 */
	public void run() {
		createThreadPool();
		//run till interrupted. 
		while(!Thread.interrupted()){
			LOG.info("Waiting for Connection(s)");
			try {
				LOG.info("Waiting for client connections");
				// accept blocks here; stopListener interrupts this thread and then closes the
				// socket, which makes accept throw, so the loop sees the interrupt and ends.
				Socket socket = serverSocket.accept();
				LOG.info("Client connection accepted");
				
				//Set options for this socket 
				socket.setTcpNoDelay(true);
				// With linger off, close returns at once without waiting for unsent data.
				socket.setSoLinger(false, 0); //TODO LINGER time to config
				// Each client read waits at most this many milliseconds (default 10000); Worker
				// treats the resulting timeout as the end of that connection.
				socket.setSoTimeout(settings.getInt("clientsocket.timeout", 10000));
				
				LOG.fine(String.format("Connection received from %s", socket.getRemoteSocketAddress().toString()));
				startWorker(socket);

			} catch (IOException e) {
				LOG.info(e.getMessage());	
				LogUtils.logException(e);
			}

		}
	}
	
	private void startWorker(Socket socket){
			Worker worker = new Worker(this,socket);
			try{
				// With a SynchronousQueue and AbortPolicy, a connection arriving when all max
				// threads are busy is rejected and its socket is closed.
				getThreadPool().execute(worker);
			}catch(RejectedExecutionException e){
				LOG.severe(e.getMessage());
				LogUtils.logException(e);
				try {
					socket.close();
				} catch (IOException ce) {
					//do nothing on failure to close.
				}
			}
		
	}
	
	public final void shutdown(){
		LOG.info("Stopping " + getName());
		uninitialize();
		stopListener();
		// shutdownNow interrupts the workers, whose loops check the interrupt flag;
		// awaitTermination below then waits up to 60 seconds for them to finish.
		getThreadPool().shutdownNow();
		
		try{
			if((settings != null) && settings.isDirty()){
				settings.save();
			}
			getThreadPool().awaitTermination(60, TimeUnit.SECONDS);
		}catch (InterruptedException e) {
			LOG.severe("Failed to stop all Worker Threads. Forcing exit.");
			LogUtils.logException(e);
		} catch (IOException e) {
			LOG.severe("Error saving settings. " + e.getMessage() );
			LogUtils.logException(e);
		}
	}
	
	private synchronized void stopListener(){
		// The thread check stops a shutdown called on the listener thread from interrupting
		// itself; nulling the fields makes a second call do nothing.
		if ((listenerThread != null) && (listenerThread.getId() != Thread.currentThread().getId())){
			LOG.info("Stopping SaturnServer Listener");
			listenerThread.interrupt();
			try {
				serverSocket.close();
				serverSocket = null;
			} catch (IOException e) {
				//do nothing on failure to close.
			}
			listenerThread = null;
		}
	}

	private synchronized ThreadPoolExecutor getThreadPool(){
		// The pool is created lazily under the lock, so shutdown and startWorker get a pool even
		// if run has not created one yet.
		if (threadPool == null)
			createThreadPool();
		
		return threadPool;
	}
	
	private void createThreadPool(){
		ThreadFactory worker = new ThreadFactory() {
			private ThreadGroup workerGroup;
			private volatile long id = 0; 
			public Thread newThread(Runnable r) {
				if (workerGroup == null){
					workerGroup = new ThreadGroup("Request Worker Threads");
					workerGroup.setDaemon(false);
				}
				// The pre-increment names threads WT-1, WT-2 and so on; the thread group is
				// created on first use.
				Thread t = new Thread(workerGroup, r, "WT-" + ++id){
					@Override
					public void run() {
						LOG.info("Starting Worker thread");
						super.run();
						LOG.info("Stopping Worker thread");
					}
				};
				return t;
			}
		};
		SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();
		// A SynchronousQueue holds no tasks, so each connection needs an idle or new thread, up to
		// the maximum; threads above the core count end after 90 seconds idle.
		threadPool = new ThreadPoolExecutor(coreThreadPoolSize, maxThreadPoolSize, 90, TimeUnit.SECONDS, queue, worker, new ThreadPoolExecutor.AbortPolicy());
		LOG.info("Starting Thread Pool");
		// Core threads start now and wait on the queue, so with the defaults the first 15
		// connections find a thread ready.
		int threadsStarted = threadPool.prestartAllCoreThreads();
		LOG.info(String.format("%d worker threads started", threadsStarted));
	}

}
