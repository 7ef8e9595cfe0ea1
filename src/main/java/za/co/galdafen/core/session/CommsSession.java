/*
 * Keeps a client connected to the DataCenter. startup reads the host, ports and timeout from a
 * config file, then opens a long-lived monitor socket. A daemon thread reads single command bytes
 * from that socket and passes them to registered listeners. Each request opens its own message
 * socket, sends the encoded request, reads decrypted responses until the chain ends, and closes
 * the socket. Fetching or storing properties and reading the server list each use a short-lived
 * monitor connection with a one-byte command and a reply loop. Host and ports are only set by
 * loadSettings or the setters, so one of these must run before any connection is made.
 */
package za.co.galdafen.core.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.CipherInputStream;

import za.co.galdafen.comms.client.ClientCommsSession;
import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.CommsSessionEvent;
import za.co.galdafen.comms.client.CommsSessionListener;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.datacenter.client.CommsUtils;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Communication Session class for making calls to the DataCenter
 *
 */
@Copyright("2007 Example Vendor")
public final class CommsSession implements CommsSessionMBean, ClientCommsSession {


  /**
   * Settings key for the message port. It and the host and monitor port keys are read in
   * loadSettings and written back by saveSettings. The timeout key is only ever read.
   */
  public static final String DATA_CENTER_PORT = "dataCenter.ProxyPort";

  public static final String DATA_CENTER_MONITOR_PORT = "dataCenter.MonitorPort";

  public static final String DATA_CENTER_HOST = "dataCenter.Host";

  public static final String DATA_CENTER_TIMEOUT = "dataCenter.timeOut";

  public final static Logger LOG = Logger.getLogger(CommsSession.class.getName());

  private final static CommsSession instance = new CommsSession();

  @Deprecated
  public static CommsSession getInstance() {
    return instance;
  }

  /**
   * Body of the monitor thread. It fires the connected event, then handles one command byte at a
   * time until interrupt, end of stream, a processing error, or shutdown clearing monitorSocket.
   * The finally block fires disconnected on every one of those exits.
   */
  private final class Monitor implements Runnable {

    public Monitor() {
    }

    public void run() {
      fireSessionConnected();
      int cmd;
      try {
        // Read blocks until a byte arrives or the socket closes. When shutdown closes the socket
        // the read throws IOException, which ends the loop quietly.
        while( ! Thread.interrupted() && monitorSocket != null ) {
          cmd = monitorSocket.getInputStream().read();
          if( cmd >= 0 ) {
            try {
              processCommand( cmd, monitorSocket.getInputStream() );
            } catch( Exception e ) {
              LogUtils.logException( e );
              break;
            }
          } else {
            break;
          }
        }
      } catch( IOException e ) {
        // the monitor connection was closed
      } finally {
        fireSessionDisconnected();
      }
    }

    /**
     * Only command 0x25 carries a body, which CommsUtils.readDataUpdate reads. Commands 0x00 to
     * 0x0F are passed on with null data. Any other byte is consumed and dropped without telling
     * listeners.
     */
    private void processCommand(int command, InputStream stream) throws IOException {
      byte[] data = null;
      if (command == 0x25) {
        LOG.finer("Update Notification received");
        data = CommsUtils.readDataUpdate(monitorSocket.getInputStream());
      }
      if ((command >= 0x00 && command <= 0x0F) || command == 0x25) {
        fireCommandReceived(command, data);
      }
    }

  }

  /**
   * Guarded by its own lock in add, remove and every fire method, so the list cannot change
   * part-way through a notification. Listeners are called on the monitor thread while that lock is
   * held.
   */
  private Vector<CommsSessionListener> listeners = new Vector<CommsSessionListener>();

  private Thread monitorThread;

  private Settings settings;

  private Socket monitorSocket;

  private String datacenterHost;

  private int monitorPort;

  private int datacenterPort;

  /**
   * Incremented before the message connection is attempted, so a request still in flight already
   * counts as not succeeded.
   */
  private int totalRequests = 0;

  private int totalRequestsSucceeded = 0;

  /**
   * Read timeout in milliseconds for message sockets. It stays at 45000 (45 s) unless the config
   * file gives another value.
   */
  private Integer messageTimeOut = DEFAULT_MSG_TIMEOUT;

  private static final int DEFAULT_MSG_PORT = 55055;

  private static final int DEFAULT_MSG_TIMEOUT = 45000;

  public static final int DEFAULT_MONITOR_PORT = 56056;

  /**
   * Read timeout in milliseconds for the short-lived property connections opened by
   * getRemoteProperties and putRemoteProperties.
   */
  private static final int DEFAULT_MONITOR_TIMEOUT = 10000;

  private String configPath;

  /**
   * Settings must load before connect, since connect uses the host and monitor port they supply. A
   * load failure runs shutdown before wrapping the error, and connect runs shutdown itself on
   * failure.
   */
  public synchronized void startup() throws CommsException {
    try {
      loadSettings();
    } catch( IOException e ) {
      shutdown();
      throw new CommsException( "Failed to load Communication settings", e );
    }
    connect();
  }

  @Deprecated
  public final void connect() throws CommsException {
    LOG.fine( "Connecting to the DataCenter" );
    try {
      // A timeout of 0 makes reads wait without limit, so the monitor thread sits in read until
      // data arrives or the socket is closed.
      monitorSocket = createMonitorConnection( 0 );
      monitorThread = new Thread( new Monitor() );
      monitorThread.setPriority( Thread.MIN_PRIORITY );
      // As a daemon, the monitor thread does not keep the JVM running at exit.
      monitorThread.setDaemon( true );
      monitorThread.start();
    } catch( Exception e ) {
      shutdown();
      throw new CommsException( "Failed to connect to the DataCenter", e );
    }
    LOG.info( "Connected to DataCenter" );
  }

  /**
   * Resolved lazily: a value from setConfigPath wins, otherwise the system property, otherwise
   * comms.cfg in the working directory.
   */
  public String getConfigPath() {
    if( configPath == null ) {
      configPath = System.getProperty( "za.co.galdafen.comms.config.filename", "comms.cfg" );
    }
    return configPath;
  }

  /**
   * The socket is closed first so the monitor's blocking read fails. The thread is then
   * interrupted and given up to 2 s to finish. Both fields are checked for null, so a second call
   * only logs.
   */
  public synchronized void shutdown() {
    LOG.info( "Shutting down the Comms Session" );
    try {
      if( monitorSocket != null ) {
        try {
          monitorSocket.close();
        } catch( IOException e ) {
          LogUtils.logException( e );
        }
        monitorSocket = null;
      }
      if (monitorThread != null) {
        monitorThread.interrupt();
        LOG.info("Waiting for the Monitor to shut down");
        monitorThread.join(2000);
        monitorThread = null;
      }
    } catch( InterruptedException e ) {
      //ignore
    } catch( Exception e2 ) {
      LogUtils.logException(e2);
    }
    LOG.info( "Comms Session shut down" );
  }

  public Settings loadSettings() throws IOException {
    // Only the first successful call reads the file, so later calls return the cached settings even if the
    // config path has changed.
    if( settings == null ) {
      settings = new Settings( getConfigPath() );
      try {
        settings.load();
      } catch( FileNotFoundException e ) {
        // A missing file is tolerated: settings stays set and every value falls back to its
        // default. A file that exists but cannot be opened clears settings, so the next call tries
        // again.
        if( settings.exists() ) {
          settings = null;
          throw new IOException( "Failed to open the config file " + configPath + ". The file may be in use." );
        }
      }
	    // Defaults when a key is absent: host localhost, message port 55055, monitor port 56056,
	    // timeout 45000 ms.
	    messageTimeOut = settings.getInt( DATA_CENTER_TIMEOUT, DEFAULT_MSG_TIMEOUT );
	    datacenterHost = settings.getString( DATA_CENTER_HOST, "localhost" );
	    datacenterPort = settings.getInt( DATA_CENTER_PORT, DEFAULT_MSG_PORT );
	    monitorPort = settings.getInt( DATA_CENTER_MONITOR_PORT, DEFAULT_MONITOR_PORT );
      LOG.config( "Comms Settings Loaded" );
      LOG.config( DATA_CENTER_HOST + " : " + datacenterHost );
      LOG.config( DATA_CENTER_PORT + " : " + datacenterPort );
      LOG.config( DATA_CENTER_MONITOR_PORT + " : " + monitorPort );
    }
    return settings;
  }

  public void addSessionListener( CommsSessionListener listener ) {
    synchronized( listeners ) {
      listeners.add( listener );
    }
  }

  public void removeSessionListener( CommsSessionListener listener ) {
    synchronized( listeners ) {
      listeners.remove( listener );
    }
  }

  /**
   * Connect and disconnect events carry command -1 and no data. Listeners are called from the last
   * registered to the first.
   */
  protected void fireSessionConnected() {
    synchronized( listeners ) {
      if( listeners.size() > 0 ) {
        CommsSessionEvent event = new CommsSessionEvent( this, -1, null, null, null );
        for( int i = listeners.size() - 1; i >= 0; i-- ) {
          listeners.get( i ).sessionConnected( event );
        }
      }
    }
  }

  protected void fireSessionDisconnected() {
    synchronized( listeners ) {
      if( listeners.size() > 0 ) {
        CommsSessionEvent event = new CommsSessionEvent( this, -1, null, null, null );
        for( int i = listeners.size() - 1; i >= 0; i-- ) {
          listeners.get( i ).sessionDisconnected( event );
        }
      }
    }
  }

  /**
   * Passes the command byte and any update body to each listener, newest first.
   */
  protected void fireCommandReceived( int command, byte[] data ) {
    synchronized( listeners ) {
      if( listeners.size() > 0 ) {
        CommsSessionEvent event = new CommsSessionEvent( this, command, null, null, data );
        for( int i = listeners.size() - 1; i >= 0; i-- ) {
          listeners.get( i ).commandReceived( event );
        }
      }
    }
  }

  @SuppressWarnings("PMD.CloseResource")
  private ServerResponse[] sendRequest(Socket socket, ClientRequest request) throws IOException, CommsException {
    LOG.finer( String.format( "Sending Request of Type %d (%s) to %s (IP Addr: %s) on port %d", request.getType(), request.getClass().getSimpleName(), socket.getInetAddress().getHostName(), socket.getInetAddress().getHostAddress(), socket.getPort() ) );
    List<ServerResponse> responses = new ArrayList<ServerResponse>( 1 );
    ServerResponse response;
    int responseType;
    while( request != null ) {
      try {
        {
          // The request is serialised into a buffer first so it reaches the socket in a single
          // write.
          ByteArrayOutputStream baos = new ByteArrayOutputStream( 4096 );
          request.write( baos );
          socket.getOutputStream().write( baos.toByteArray() );
          socket.getOutputStream().flush();
        }
        {
          // A fresh decrypting stream is wrapped around the socket for each response. The first
          // int is the response type, which the shared factory tries before the request's own
          // readResponse.
          CipherInputStream cipherIn = new CipherInputStream( socket.getInputStream(), Encryptor.getDefaultInstance().getDecryptionCipher() );
          DataInputStream in = new DataInputStream( cipherIn );
          response = ServerResponseFactory.DEFAULT_FACTORY.createServerResponse( responseType = in.readInt() );
          if( response == null ) {
            response = request.readResponse( responseType, in );
            if( response == null ) {
              throw new CommsException( "Unrecognised Response received from the DataCenter" );
            }
          }
          request = response.process( request, in );
          if (request != null && request.getType() == ClientRequest.MSG_TYPE_SERVER_ACK) {
            request.write(socket.getOutputStream());
            socket.getOutputStream().flush();
            request = null;
          }
        }
        // Added after process returns, so a response whose processing throws is not included in
        // the result.
        responses.add( response );
      } finally {
        // discard anything left unread from this exchange
        int available;
        // Drains bytes already buffered from this exchange, so the next iteration reads its type
        // from the start of a new response.
        while( ( available = socket.getInputStream().available() ) > 0 ) {
          LOG.finest( String.format( "Skipping %d bytes", available ) );
          socket.getInputStream().skip( available );
        }
      }
    }
    // Reached only when the whole chain finishes without an exception, so any failure shows up in
    // getTotalRequestsFailed.
    totalRequestsSucceeded++;
    return responses.toArray( new ServerResponse[responses.size()] );
  }

  /**
   * Every call opens its own message connection and closes it in finally, whatever the outcome.
   * Requests share no socket.
   */
  public ServerResponse[] sendRequest(ClientRequest request) throws IOException, CommsException {
    totalRequests++;
    Socket socket = createMsgConnection( messageTimeOut );
    try {
      synchronized( this ) {
        if( socket == null || socket.isClosed() ) {
          throw new CommsException( "Connection to the DataCenter failed" );
        }
      }
      return sendRequest( socket, request );
    } finally {
      if( socket != null ) {
        try {
          socket.close();
        } catch( IOException e ) {
          //ignore
        }
        socket = null;
      }
    }
  }

  @SuppressWarnings("PMD.CloseResource")
  public Socket createMonitorConnection(int timeout) throws IOException {
    Socket socket = null;
    socket = new Socket(datacenterHost, monitorPort);
    socket.setTcpNoDelay(true);
    socket.setSoTimeout( timeout );
    socket.getOutputStream().write(0x01);
    int resp = socket.getInputStream().read();
    if (resp < 0) {
      throw new IOException("Failed to connect to the DataCenter");
    }
    if (resp == 0xFF || resp == 0xF5) {
      return socket;
    } else {
      throw new IOException("The DataCenter Server is not accepting Connections");
    }
  }

  @SuppressWarnings("PMD.CloseResource")
  private Socket createMsgConnection(int timeout) throws IOException {
    Socket socket = null;
    LOG.info( "Connecting to " + datacenterHost + " on port " + datacenterPort);
    int tries = 3;
    do {
      try {
        socket = new Socket(datacenterHost, datacenterPort);
      } catch( IOException e ) {
        LogUtils.logThrowable( LOG, Level.WARNING, e );
        LOG.warning( "Retrying connection");
      }
    } while( socket == null && --tries > 0 );
    if (socket == null) {
      //attempt one extra connection.
      socket = new Socket(datacenterHost, datacenterPort);
    }
    socket.setTcpNoDelay(true);
    socket.setSoTimeout( timeout );
    int resp = socket.getInputStream().read();
    if (resp >= 0 && (resp & 0xFF) == 0x80) {
      return socket;
    } else {
      throw new IOException("Failed to Connect to the Central Server. Please check your network settings");
    }
  }

  /**
   * Sends command 0x05 with the part name and system flag, then reads reply bytes. 0x01 ends with
   * a null result, and 0x05 carries a length-prefixed properties block. Other bytes are skipped
   * and reading goes on. End of stream also returns null.
   */
  public Properties getRemoteProperties(String partName, boolean system) throws IOException {
    Properties properties = null;
    Socket socket = null;
    try {
      socket = createMonitorConnection(DEFAULT_MONITOR_TIMEOUT);
      if (socket != null) {
        DataOutputStream stream = new DataOutputStream( socket.getOutputStream() );
        stream.write( 0x5 );
        stream.writeUTF( partName );
        stream.writeBoolean( system );
        stream.flush();
        DataInputStream dataInputStream = new DataInputStream( socket.getInputStream() );
        boolean shouldLoop = true;
        while( shouldLoop ) {
          int cmd = dataInputStream.read();
          if( cmd >= 0 ) {
            switch( cmd ) {
              case 0x01:
                shouldLoop = false;
                break;
              case 0x05: //get properties
                int length = dataInputStream.readInt();
                byte[] bytes = readBytes( dataInputStream, length );
                ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
                properties = new Properties();
                // Properties.load on a byte stream decodes the block as ISO 8859-1 with escapes.
                properties.load( bais );
                shouldLoop = false;
            }
          } else {
            //end of the stream
            break;
          }
        }
      }
    } finally {
      if( socket != null ) {
        try {
          socket.close();
        } catch( IOException e ) {
          LogUtils.logException( e );
        }
        socket = null;
      }
    }
    return properties;
  }

  /**
   * Reads exactly length bytes in pieces of at most 8192, so the buffer size does not follow the
   * declared length. For example, 20000 arrives as 8192, 8192 and 3616. A length of 0 gives an
   * empty array. A short stream makes readFully throw EOFException.
   */
  private static byte[] readBytes( DataInputStream in, int length ) throws IOException {
    if( length < 0 ) {
      throw new IOException( "Invalid data length received: " + length );
    }
    int chunk = Math.min( length, 8192 );
    ByteArrayOutputStream out = new ByteArrayOutputStream( chunk );
    byte[] buffer = new byte[ chunk ];
    int remaining = length;
    while( remaining > 0 ) {
      int n = Math.min( remaining, buffer.length );
      in.readFully( buffer, 0, n );
      out.write( buffer, 0, n );
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Sends command 0x06, the part name, the system flag and the stored properties as a
   * length-prefixed block. The result is true only if a 0x06 reply carries true. A 0x01 reply or
   * end of stream leaves it false.
   */
  public boolean putRemoteProperties( String partName, boolean system, Properties properties, String userName ) throws IOException {
    boolean result = false;
    Socket socket = null;
    try {
      socket = createMonitorConnection( DEFAULT_MONITOR_TIMEOUT );
      if( socket != null ) {
        DataOutputStream stream = new DataOutputStream( socket.getOutputStream() );
        stream.write( 0x6 );
        stream.writeUTF( partName );
        stream.writeBoolean( system );
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        // Properties.store writes a timestamp comment line, and writeInt sends the exact byte
        // count that follows.
        properties.store( bais, null );
        stream.writeInt( bais.size() );
        stream.write( bais.toByteArray() );
        stream.flush();
        DataInputStream dataInputStream = new DataInputStream( socket.getInputStream() );
        boolean shouldLoop = true;
        while( shouldLoop ) {
          int cmd = dataInputStream.read();
          if( cmd >= 0 ) {
            switch( cmd ) {
              case 0x01:
                shouldLoop = false;
                break;
              case 0x06: //put properties result
                result = dataInputStream.readBoolean();
                shouldLoop = false;
            }
          }
          System.out.println( cmd );
          if( cmd < 0 ) {
            //end of the stream
            break;
          }
        }
      }
    } finally {
      if( socket != null ) {
        try {
          socket.close();
        } catch( IOException e ) {
          LogUtils.logException( e );
        }
        socket = null;
      }
    }
    return result;
  }

  public String getDatacenterHost() {
    return datacenterHost;
  }

  /**
   * Host and port setters only affect connections opened afterwards. The running monitor socket
   * keeps its current endpoint.
   */
  public void setDatacenterHost(String datacenterHost) {
    this.datacenterHost = datacenterHost;
  }

  public int getMonitorPort() {
    return monitorPort;
  }

  public void setMonitorPort(int monitorPort) {
    this.monitorPort = monitorPort;
  }

  /**
   * Does nothing unless loadSettings has produced settings. Host and both ports are written back,
   * including values changed by the setters, but not the timeout.
   */
  public void saveSettings() throws IOException {
    if( settings != null ) {
	    settings.putString( DATA_CENTER_HOST, datacenterHost );
	    settings.putInt( DATA_CENTER_PORT, datacenterPort );
	    settings.putInt( DATA_CENTER_MONITOR_PORT, monitorPort );
      settings.save();
    }
  }

  public int getDatacenterPort() {
    return datacenterPort;
  }

  public void setDatacenterPort(int datacenterPort) {
    this.datacenterPort = datacenterPort;
  }

  public int getTotalRequests() {
    return totalRequests;
  }

  public int getTotalRequestsSucceeded() {
    return totalRequestsSucceeded;
  }

  /**
   * For example, 10 requests with 7 succeeded gives 3, which counts requests still in progress as
   * well as real failures.
   */
  public int getTotalRequestsFailed() {
    return totalRequests - totalRequestsSucceeded;
  }


  @Deprecated
  public String[] getServerList() throws IOException {
    Socket socket = null;
    String[] servers = null;
    try {
      socket = createMonitorConnection( 5000 );
      if( socket != null ) {
        socket.getOutputStream().write( 0x0B );
        socket.getOutputStream().flush();
        DataInputStream dataInputStream = new DataInputStream( socket.getInputStream() );
        boolean shouldLoop = true;
        while( shouldLoop ) {
          int cmd = dataInputStream.read();
          if( cmd >= 0 ) {
            switch( cmd ) {
              case 0x01:
                shouldLoop = false;
                break;
              case 0x0B: //server list
                servers = dataInputStream.readUTF().split( "\n" );
                shouldLoop = false;
            }
          } else {
            //end of the stream
            break;
          }
        }
      }
    } finally {
      if( socket != null ) {
        try {
          socket.close();
        } catch( IOException e ) {
          LogUtils.logException( e );
        }
        socket = null;
      }
    }
    return servers;
  }


  /**
   * Returns the first response whose type equals the request's type. If the chain has none, it
   * throws.
   */
  public ServerResponse simpleSendRequest(ClientRequest request) throws CommsException, IOException {
    ServerResponse[] responses = sendRequest( request );
    for( ServerResponse response : responses ) {
      if( response.getType() == request.getType() ) {
        return response;
      }
    }
    throw new CommsException( "Unexpected response type received from server." );
  }

  /**
   * Only takes effect if settings have not been loaded yet, since loadSettings reads the file
   * once.
   */
  public void setConfigPath(String configPath) {
    this.configPath = configPath;
  }

}
