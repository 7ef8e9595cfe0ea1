/*
 * Serves one client socket on a pool thread. It reads a four-byte command code, has the server
 * create the matching request, and writes back that request's response or an error. It repeats
 * until the client disconnects, a read times out, the thread is interrupted or an I/O error
 * occurs. Every exit path ends in stopWork, which closes the socket.
 */
package za.co.galdafen.comms.server;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import za.co.galdafen.utils.logging.LogUtils;

public class Worker implements Runnable{
	private static final Logger LOG = Logger.getLogger(Worker.class.getName());
	
	private Socket socket;
	private ReentrantReadWriteLock socketLock;
	private Object shutdownLock = new Object();
	private CommsServer server;
	
	
	public Worker(CommsServer server, Socket socket){
		this.server = server;
		this.socket = socket;
		this.socketLock = new ReentrantReadWriteLock();
	}
	
	public void run() {
		LOG.info("Connection established");
		LOG.finer("Client Address : " + socket.getRemoteSocketAddress().toString());
		try{
			while (!Thread.interrupted() && (socket != null) && socket.isConnected() && !socket.isClosed()){
				
				int command = -1;
				ReentrantReadWriteLock.ReadLock rl = socketLock.readLock();
				try{
					rl.lockInterruptibly();
				}catch (InterruptedException e) {
					return;
				}
				
				// DataInputStream adds no buffering, so a fresh wrapper on each loop loses no
				// bytes; the same stream then goes to the request, which reads the rest of the
				// command.
				DataInputStream inStrm = new DataInputStream(socket.getInputStream());
				try{
					command = inStrm.readInt();
				}catch (SocketTimeoutException e) {
					LogUtils.logException(e);
					return;
				}catch (EOFException e) {
					LOG.info("Client disconnected");
					return;
				}finally{
					rl.unlock();
				}

				if (command < 0){
					LOG.info("Client disconnected");
					return;
				}else{
					LOG.info("Command Received : " + command);
					processCommand(command, inStrm);
				}
			}
		}catch (SocketException e) {
			LOG.info("Client has disconnected");
		}catch (IOException e) {
			LOG.severe(e.getMessage());
			LogUtils.logException(e);
		}finally{
			stopWork();
		}

	}

	private void processCommand(int command, InputStream stream) {
		ServerResponse response = null; 
		try{
			ClientRequest request = server.createRequest(command);
			if (request == null){
				response = new ErrorResponse(ErrorResponse.TYPE_SEVERE, "Invalid or unknown request.");
			}else{
				response = request.process(stream);
			}
			if (response == null)
				response = new ErrorResponse(ErrorResponse.TYPE_SEVERE, "No response available for request.");
		}catch (Exception e) {
			LogUtils.logException(e);
			response = new ErrorResponse(ErrorResponse.TYPE_SEVERE, "");
		}
		try{
			response.write(socket.getOutputStream());
		}catch(IOException e){
			LogUtils.logException(e);
		}
		
	}

	void stopWork(){
		LOG.info("Closing Socket");
		// The lock and the null check make a second call do nothing; shutting down output first
		// sends any pending reply before the socket closes.
		synchronized (shutdownLock) {
			if (socket != null){
				try {
					socket.shutdownOutput();
				} catch (IOException e) {
					//do nothing
				}
				try {
					socket.close();
				} catch (IOException e) {
					//do nothing
				}
			}
			socket = null;	
		}
		LOG.info("Socket closed");
	}
}
