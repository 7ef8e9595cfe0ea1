package za.co.galdafen.datacenter.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import za.co.galdafen.datacenter.MonitorCommand;
import za.co.galdafen.datacenter.client.DataCenterConstants;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.ipc.IMessage;
import za.co.pelvito.ipc.ReactorMessage;

@Copyright("2006 Example Software")
final class MonitorWorker extends Thread {
    
    private static final Logger LOG = Logger.getLogger(MonitorWorker.class.getName());
    private MonitorServerImpl monitorServer;
    private Socket socket;
    private ReentrantReadWriteLock socketLock;
    private int clientType;
    private static volatile int nextWorker = 0;
    private Object shutdownLock = new Object();
    
    public MonitorWorker(MonitorServerImpl monitorServer, ThreadGroup group, Socket socket) {
        super(group, "MON-"+nextWorker++);
        this.monitorServer = monitorServer;
        this.socket = socket;
        this.socketLock = new ReentrantReadWriteLock();
        setDaemon(true);
    }
    
    @Override
    public void run() {
    	if(LOG.isLoggable(Level.INFO)) {
    		LOG.info("Connection established");
    	}
        try {        	
            if(!acceptClient()) {
            	LOG.log(Level.WARNING, String.format("Failed to accept client : address = %s, port = %d", socket.getInetAddress(),
            			socket.getPort()));
                return;
            }
            
            while(!isInterrupted() && socket != null && socket.isConnected() && !socket.isClosed()) {
				ReadLock lock = socketLock.readLock();

				try {
					lock.lockInterruptibly();
				} catch (InterruptedException e1) {
					return;
				}

				try {
					int commandCode = -1;
					try {
	                    commandCode = socket.getInputStream().read();
	                    if(commandCode < 0) {
	                    	if(LOG.isLoggable(Level.INFO)) {
            					LOG.info("Client disconnected");
	                    	}
	                        return;
	                    } else {
	                    	if(LOG.isLoggable(Level.INFO)) {
            					LOG.info("Command Received : " + commandCode + " - " + monitorServer.getCommandDescription(commandCode));
	                    	}
		                    processCommand(commandCode, socket.getInputStream());
	                    }
					} catch (SocketTimeoutException e) {
						continue;
					}
				} finally {
					lock.unlock();
				}
            }
            
        } catch(SocketException e) {
        	if(LOG.isLoggable(Level.INFO)) {
        		LOG.info("Monitor client disconnected");
        	}
        } catch(IOException e) {
            LogUtils.logException(LOG, e);
        } finally {
            stopWork();
        }
    }
    
    /**
     * Waits for the incoming socket to deliver the client type of the connection, and validates it. If the client type
     * is valid, the client is told when connections are not being accepted; otherwise the status is notified to any
     * clients already connected.
     * 
     * @return true if the client type is valid, or false otherwise.
     * @throws IOException
     */
    private boolean acceptClient() throws IOException {
    	int b = 0;

		ReadLock lock = socketLock.readLock();
		boolean locked = false;
		try {
			lock.lockInterruptibly();
			locked = true;

			// Grab the first byte the socket - should be the client type
			b = socket.getInputStream().read();

			if (b < 0) { // Socket may have been closed
				return false;
			}

			clientType = b;
			if(LOG.isLoggable(Level.INFO)) {
				LOG.info("Client Type : " + getClientTypeDescrption(clientType));
			}
			if (!validClientType(clientType)) {
				LOG.warning(String.format("Invalid client type : %d", clientType));
				return false;
			}

			// just sent a message directly
			if (clientType != DataCenterConstants.CLIENT_TYPE_MONITOR && !monitorServer.isClientConnectionsAllowed()) {
				sendClientMessage(DataCenterConstants.STATUS_CLIENTS_DISCONNECTED);
				sendNotify(DataCenterConstants.NOTIFY_ERROR,
						"The DataCenter Service is not accepting connections.\n Please try again later.");
			} else {
				monitorServer.notifyStatus();
			}

			return true;
		} catch (InterruptedException e) {
			return false;
		} finally {
			if (locked) {
				lock.unlock();
			}
		}
    }
    
    /**
     * Determines if a client type is valid.
     * @param clientType    client type
     * @return true if the client type is valid, false otherwise.
     */
    private static boolean validClientType(int clientType) {
        return clientType == DataCenterConstants.CLIENT_TYPE_APPICATION 
            || clientType == DataCenterConstants.CLIENT_TYPE_MONITOR
            || clientType == DataCenterConstants.CLIENT_TYPE_PING ;
    }
    
    /**
     * Processes a command. Depending upon the command code, this method invokes various methods on the
     * MonitorServerImpl or extracts values from the socket.
     * 
     * <p>
     * The method processes the command as follows:
     * <table frame="void" rules="none">
     * <tr>
     * <th align="left">Code</th>
     * <th align="center">-</th>
     * <th align="left">Processing</th>
     * </tr>
     * <tr>
     * <td>1</td>
     * <td align="center">-</td>
     * <td>{@link MonitorServerImpl#shutdownDataCenter()}</td>
     * </tr>
     * <tr>
     * <td>3</td>
     * <td align="center">-</td>
     * <td>{@link MonitorServerImpl#disconnectClients(boolean)}</td>
     * </tr>
     * <tr>
     * <td>4</td>
     * <td align="center">-</td>
     * <td>{@link MonitorServerImpl#setClientConnectionsAllowed(boolean)}</td>
     * </tr>
     * <tr>
     * <td>5</td>
     * <td align="center">-</td>
     * <td>{@link #getProperties()}</td>
     * </tr>
     * <tr>
     * <td>6</td>
     * <td align="center">-</td>
     * <td>{@link #putProperties(InputStream)}</td>
     * </tr>
     * <tr>
     * <td>11</td>
     * <td align="center">-</td>
     * <td>Sends the database list to the client.</td>
     * </tr>
     * <tr>
     * <td>15</td>
     * <td align="center">-</td>
     * <td>Invokes the command on the registered {@link MonitorCommand} instance.</td>
     * </tr>
     * <tr>
     * <td valign="top">All other commands</td>
     * <td align="center" valign="top">-</td>
     * <td>Invokes the command on the registered {@link MonitorCommand} instance.</td>
     * </tr>
     * </table>
     * </p>
     * 
     * @param commandCode
     *            command code
     * @param in
     *            input stream to read any data from.
     * @throws IOException
     */
    private void processCommand(int commandCode, InputStream in) throws IOException {
        try {
            switch (commandCode) {
                case DataCenterConstants.COMMAND_SHUTDOWN: {
                    if (clientType == DataCenterConstants.CLIENT_TYPE_APPICATION) {
                        LOG.warning("Shutdown request ignored from application client " + socket.getInetAddress());
                        break;
                    }
                	if(LOG.isLoggable(Level.INFO)) {
                		LOG.info("A Client has requested a shutdown" + socket.getInetAddress());
                	}
                    monitorServer.shutdownDataCenter();
                    break;
                }
                case DataCenterConstants.COMMAND_DISCONNECT_CLIENTS:
                    if (clientType == DataCenterConstants.CLIENT_TYPE_APPICATION) {
                        LOG.warning("Disconnect request ignored from application client " + socket.getInetAddress());
                        break;
                    }
                    monitorServer.disconnectClients(false);
                    break;
                case DataCenterConstants.COMMAND_RECONNECT_CLIENTS:
                    monitorServer.setClientConnectionsAllowed(true);
                    break;
                case DataCenterConstants.COMMAND_GET_PROPERTIES: { 
                    getProperties();
                    break;
                }
                case DataCenterConstants.COMMAND_PUT_PROPERTIES: 
                    putProperties(in);
                    break;
                case DataCenterConstants.COMMAND_GET_PRAC_LIST: {
                    getDatabaseList(in);
                    break;
                }
                case DataCenterConstants.COMMAND_CUSTOM:  {
                    executeCustomCommand(in);
                    break;
                }
                default: {
                    executeMonitorCommand(commandCode);
                    break;
                }
            }
        } catch(Exception e) {
            LogUtils.logException(LOG, e);
        } finally {
            int bytesAvailable;
            while((bytesAvailable = in.available()) > 0) {
                LOG.warning(String.format("Skipping %d bytes", bytesAvailable));
                in.skip(bytesAvailable);
            }
        }
    }
    
    private synchronized void getDatabaseList(InputStream in) throws Exception {
        DataOutputStream dataOut;
        StringBuffer buffer = new StringBuffer(256);
        String[][] databases = monitorServer.getDatabaseList();

        for(int i=0;i<databases.length;i++) {
	        buffer.append(databases[i][0]);
	        buffer.append('|');
	        buffer.append(databases[i][1]);
	        buffer.append('\n');
        }
        
		dataOut = new DataOutputStream(socket.getOutputStream());

		dataOut.write(DataCenterConstants.COMMAND_GET_PRAC_LIST);
		dataOut.writeUTF(buffer.toString());
		dataOut.flush();
    }
    
    /**
     * Executes the custom command. A custom command needs to be registered with MonitorServerImpl before it can be
     * recognized and executed by the monitor.
     * 
     * @param in input stream
     * @throws IOException if any IO error occurs
     */
    private void executeCustomCommand(InputStream in) throws IOException {
        DataInputStream dataIn = new DataInputStream(in);
        String commandName = dataIn.readUTF();
        
        byte[] data = new byte[dataIn.readInt()];
        dataIn.readFully(data);
        
        MonitorCommand command = monitorServer.getCommand(commandName);
        if(command == null) {
            LOG.severe("Unrecognized custom command received : "+commandName);
        } else {
        	// The reply is sent whole under this worker's lock, so a pushed update cannot split it.
        	ByteArrayOutputStream reply = new ByteArrayOutputStream();
        	command.execute(monitorServer, new ByteArrayInputStream(data), reply);
        	synchronized (this) {
        		socket.getOutputStream().write(reply.toByteArray());
        		socket.getOutputStream().flush();
        	}
        }
    }
    
	/**
	 * Executes a command registered to the monitor.
	 * 
	 * @param commandCode command code
	 * @throws IOException if any IO errors occur.
	 */
    private void executeMonitorCommand(int commandCode) throws IOException {
        MonitorCommand command = monitorServer.getCommand(commandCode);
        if(command != null) {
            command.execute(monitorServer, socket.getInputStream(), socket.getOutputStream());
        }
    }
    
    private static String getClientTypeDescrption(int clientType) {
    	switch(clientType) {
    	case DataCenterConstants.CLIENT_TYPE_MONITOR:
    		return "Monitor";
    	case DataCenterConstants.CLIENT_TYPE_APPICATION:
    		return "Application";
    	default:
    		return "UNKNOWN";
    	}
    }
    
    /**
     * Receives a properties file from the client and writes it to disk.
     * 
     * @param in input stream to read the file name and properties data from.
     * @throws IOException if any IO error occurs.
     */
    synchronized void putProperties(InputStream in) throws IOException {
        boolean writeSuccessful = false;
        
        try {            
            DataInputStream socketIn = new DataInputStream(in);
            String filename = socketIn.readUTF();
            if(LOG.isLoggable(Level.FINE)) {
            	LOG.fine("FileName = " + filename);
            }
            
            boolean isEncrypted = socketIn.readBoolean();
            if(LOG.isLoggable(Level.FINE)) {
            	LOG.fine("encrypted = " + isEncrypted);
            }
            
			File file = new File(filename);
			if (LOG.isLoggable(Level.INFO)) {
				LOG.info("Writing Properties to " + file.getCanonicalPath());
			}

			Properties properties = new Properties();
			byte[] data = null;
			OutputStream out = null;

			try {
				int dataLength = socketIn.readInt();
				data = new byte[dataLength];
				if (LOG.isLoggable(Level.FINEST)) {
					LOG.finest("Length of Properties data = " + dataLength);
				}
				socketIn.readFully(data);
			} catch (IOException e) {
				LogUtils.logException(LOG, e);
				data = null;
			}

			try {
				if (data != null && isInWorkingFolder(file)) {
					if (LOG.isLoggable(Level.FINEST)) {
						LOG.finest("Writing Properties to Disk.");
					}

					properties.load(new ByteArrayInputStream(data));
					FileOutputStream fileOut = new FileOutputStream(file);

					if (isEncrypted) {
						out = new CipherOutputStream(fileOut, Encryptor.getDefaultInstance().getEncryptionCipher());
					} else {
						out = new BufferedOutputStream(fileOut);
					}

					properties.store(out, null);
					writeSuccessful = true;
				}
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					} finally {
						out = null;
					}
				}
			}
            
            DataOutputStream socketOut 
                = new DataOutputStream(socket.getOutputStream());
            
            socketOut.write(DataCenterConstants.COMMAND_PUT_PROPERTIES);
            socketOut.writeBoolean(writeSuccessful);
            socketOut.flush();
            
            if(LOG.isLoggable(Level.FINEST)) {
	            LOG.finest("Put Properties response sent");
            }
        } catch(SocketTimeoutException e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Reads the properties file requested by the client and sends it to the client.
     * 
     * @throws IOException if any IO error occurs.
     */
    synchronized void getProperties() throws IOException {
        if(this.socket == null) { // ignore - socket has been closed
            return;
        }
        
        DataInputStream socketIn = new DataInputStream(socket.getInputStream());
        String filename = socketIn.readUTF();
        boolean isEncrypted = socketIn.readBoolean();
        
        DataOutputStream socketOut 
            = new DataOutputStream(socket.getOutputStream());
        
        socketOut.write(DataCenterConstants.COMMAND_GET_PROPERTIES);

        InputStream in = null;
		File file = new File(filename);
		if (LOG.isLoggable(Level.INFO)) {
			LOG.info("Reading Properties from "+ file.getCanonicalPath());
		}

		try {
			Properties properties = new Properties();

			try {
				if (!isInWorkingFolder(file)) {
					throw new FileNotFoundException(filename);
				}
				FileInputStream fileIn = new FileInputStream(file);

				if (isEncrypted) {
					in = new CipherInputStream(fileIn, Encryptor.getDefaultInstance().getDecryptionCipher());
				} else {
					in = new BufferedInputStream(fileIn);
				}

				properties.load(in);
			} catch (FileNotFoundException e) {
				// a missing file, or one outside the working directory, is sent as empty properties
			}

			ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
			properties.store(data, null);
			socketOut.writeInt(data.size());
			socketOut.write(data.toByteArray());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				} finally {
					in = null;
				}
			}
		}

        socketOut.flush();
    }
    
    /**
     * Properties files are read and written only inside the working directory, where relative
     * names resolve.
     */
    private static boolean isInWorkingFolder(File file) throws IOException {
        return file.getCanonicalPath().startsWith(
                new File(System.getProperty("user.dir")).getCanonicalPath() + File.separator);
    }

    void stopWork() {
    	if(!isInterrupted()) {
    		interrupt();
    	}
    	
    	LOG.info("Closing Socket");
    	synchronized(shutdownLock) {
    		if(socket != null && !socket.isClosed()) {
    			try {
					socket.close();
				} catch (IOException e) {
				}
    		}
    		socket = null;
    	}
    	LOG.info("Socket closed");
    	
    	monitorServer.removeWorker(this);
    }
    
    public void requestClientShutdown() {
    	sendClientMessage(DataCenterConstants.COMMAND_SHUTDOWN);
    }
    
    public void requestClientDisconnect() {
    	sendClientMessage(DataCenterConstants.COMMAND_DISCONNECT_CLIENTS);
    }
    
    /**
     * Sends an codes to  the client. Most codes needs to be handled by the client, but do not provide any type of response or send back any data.
     * 
     * @param code IPC command code
     */
    public synchronized void sendClientMessage(int code) {
        Socket socket = getSocket();
        if(socket != null && !socket.isClosed() && !socket.isOutputShutdown()) {
            try {
                socket.getOutputStream().write(code);
                socket.getOutputStream().flush();
            } catch(IOException e) {
                LogUtils.logException(LOG, e);
            }
        }
    }
    
	/**
	 * Sends an update to the client
	 * 
	 * @param parent
	 *            parent requester as specified on the client.
	 * @param entry
	 *            datacenter entry to send
	 */
    public synchronized void sendDataUpdate(String parent, IMessage entry) {
        Socket socket = getSocket();
        if(!(entry instanceof ReactorMessage)) {
            return;
        }
        
        final ReactorMessage message = (ReactorMessage)entry;
        
        if(socket != null && !socket.isOutputShutdown()) {
            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream(255);
                DataOutputStream messageOut = new DataOutputStream(data);
                messageOut.writeUTF(parent);
                messageOut.writeLong(message.eventid);
                messageOut.writeUTF(Utils.toNonNullString(message.sourceid));
                messageOut.writeLong(message.getID());
                messageOut.writeLong((message.getCID() == null ? 0 : message.getCID().longValue()));
                messageOut.writeUTF(Utils.toNonNullString(message.content));
                messageOut.flush();
                
                DataOutputStream socketOut = new DataOutputStream(socket.getOutputStream());
                socketOut.write(DataCenterConstants.NOTIFY_DATA_UPDATE);
                socketOut.writeInt(data.size());
                socketOut.write(data.toByteArray());
                socketOut.flush();
            } catch(Exception e) {
                LOG.severe(e.getMessage());
                LogUtils.logException(e);
            }
        }
    }
    
    /**
     * Sends a notification message to the client
     * 
     * @param type message type code
     * @param message message to send
     */
    public synchronized void sendNotify(int type, String message) {
        Socket socket = getSocket();
        if(socket != null && !socket.isOutputShutdown()) {
            try {
    	        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
    	        
    	        out.write(type);
    	        out.writeUTF(message);
    	        out.flush();
            } catch(IOException e) {
                LOG.severe(e.getMessage());
                LogUtils.logException(e);
            }
        }
    }
    
    /**
     * Gets the client type as returned by the client as an int.
     * @return  client type
     */
    int getClientType() {
        return clientType;
    }
    
    /**
     * Returns the socket
     * @return  socket
     */
    private synchronized Socket getSocket() {
        return socket;
    }
    
    /**
     * Gets the client's hostname as reported by the underlying socket.
     * 
     * @return client's hostname
     */
    String getClientHost() {
        return socket.getInetAddress().getHostName();
    }
    
    /**
     * Gets the client's IP address as reported by the underlying socket.
     * @return  client's IP Address
     */
    String getClientIPAddress() {
        return socket.getInetAddress().getHostAddress();
    }
    
    /**
     * Gets the client's port as reported by the socket
     * @return  client's port.
     */
    int getClientPort() {
        return socket.getPort();
    }
    
    /**
     * Gets the clients type
     * @return  client type
     */
    public String getTypeName() {
    	return getClientTypeName(clientType);
    }
    
    /**
     * Gets the description of the client type
     * @param clientType    client type
     * @return  client description as a String
     */
    private static final String getClientTypeName(int clientType) {
        switch(clientType) {
        case DataCenterConstants.CLIENT_TYPE_APPICATION: 
            return "Application";
        case DataCenterConstants.CLIENT_TYPE_MONITOR:     
            return "Monitor";
        default:                        
        	return "Unknown";
        }
    }
    
}
