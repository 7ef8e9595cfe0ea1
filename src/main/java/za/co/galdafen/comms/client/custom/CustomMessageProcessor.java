/*
 * Sends a custom request over a new monitor socket and reads the server's replies until one
 * carries a final result. sendMessage writes a command byte, the request type, its length and
 * data, then processResponses dispatches each frame by its first byte. Status bytes may abort the
 * exchange, text notices are logged, data updates go to CommsUtils, and custom responses set
 * resultCode and subCode and notify listeners. completed() tests those two fields, so they are the
 * state shared between the parser and the read loop.
 */
package za.co.galdafen.comms.client.custom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

import za.co.galdafen.comms.client.ClientCommsSession;
import za.co.galdafen.datacenter.client.CommsUtils;
import za.co.galdafen.datacenter.client.DataCenterConstants;
import za.co.galdafen.ioc.Inject;

public class CustomMessageProcessor {
	private final static Logger LOG = Logger
		.getLogger(CustomMessageProcessor.class.getName());
	
	/**
	 * EventListenerList stores class and listener pairs; only CustomMessageListener entries are
	 * added here.
	 */
	protected EventListenerList listenerList = new EventListenerList();

	/**
	 * Zero means no response yet; completed() treats that as unfinished because 0 matches neither
	 * RESULT_CODE_SUCCESS (1) nor RESULT_CODE_FAIL (2).
	 */
	private byte resultCode;
	private int subCode;

	private ClientCommsSession commsSession;

	/**
	 * Built by injection; a session must be supplied.
	 */
	@Inject
	public CustomMessageProcessor(
		@Inject(isRequired=true) ClientCommsSession monitor) {
		this.commsSession = monitor;
	}

	public void addMessageListener(CustomMessageListener l) {
		listenerList.add(CustomMessageListener.class,l);
	}
	
	public void removeMessageListener(CustomMessageListener l) {
		listenerList.remove(CustomMessageListener.class, l);
	}
	
	public void sendMessage(CustomMessage request) throws IOException {
		// The session lock is held for the whole exchange, including waiting for replies, so other
		// code locking the same session waits until it ends.
		synchronized (commsSession) {
			Socket sock = null;
			DataInputStream in = null;
			try {
				// Each message opens its own type 0 connection, which the finally block closes
				// even when sending or parsing throws.
				sock = commsSession.createMonitorConnection(0);
				// custom message command byte
				sock.getOutputStream().write(DataCenterConstants.COMMAND_CUSTOM);
				DataOutputStream out = new DataOutputStream(sock
						.getOutputStream());
				out.writeUTF(request.getRequestType());
				out.writeInt(request.getLen());
				out.write(request.getData());

				// Flush before reading so nothing is held back while this thread blocks waiting
				// for the reply.
				out.flush();
				in = new DataInputStream(sock.getInputStream());
				processResponses(in);
			} finally {
				if (sock != null) {
					sock.close();
				}
			}
		}
	}

	protected final void processResponses(DataInputStream in) throws IOException {
		// The loop ends only when completed() sees the codes set by the last response. Those
		// fields are cleared first, so a finished previous exchange cannot end this loop before
		// anything is read.
		resultCode = 0;
		subCode = 0;
		while (!completed()) {
			// Each frame starts with one unsigned byte; -1 means the server closed before a final
			// result, which becomes an IOException.
			int type = in.read();
			if (type == -1) {
				throw new IOException("Unexpected end of stream");
			}
			// A status byte has all four high bits set: 0xF5 masks to 0xF0 and is a status, 0x23
			// masks to 0x20 and is a message. Since read gives 0 to 255, the byte cast does not
			// change the masked result.
			boolean status = (((byte) type) & 0xF0) == 0xF0;
			if (status) {
				// Status bytes other than the two shutdown codes are ignored and the loop reads
				// on.
				processStatus(type);
			} else {
				processMessage(in, type);
			}
		}
	}

	/**
	 * Dispatches a non-status frame by its type byte; every type handled here reads its own body,
	 * leaving the stream at the next frame.
	 */
	private void processMessage(DataInputStream in, int type) throws IOException {
		switch (type) {
		// custom message response
		case DataCenterConstants.COMMAND_CUSTOM:
			readCustomResponse(in);
			break;

		// data update
		case DataCenterConstants.NOTIFY_DATA_UPDATE:
			CommsUtils.readDataUpdate(in);
			break;

		// informational text messages
		case 3:
		case 7:
		case DataCenterConstants.NOTIFY_ERROR:
		case DataCenterConstants.NOTIFY_WARNING:
		case DataCenterConstants.NOTIFY_INFO:
			String s = in.readUTF();
			if (LOG.isLoggable(Level.INFO)) {
				LOG.info(s);
			}
			break;
		// Frame lengths are not known, so an unknown type cannot be skipped and the whole exchange
		// fails.
		default:
			throw new IOException("Unrecognized message type received : "+ type);
		}
	}
	
	/**
	 * Layout: UTF type, int length, result byte, int line count, that many UTF lines joined with
	 * no separator, then one subcode byte. With 2 lines "ab" and "cd" the text is "abcd"; a count
	 * of zero or less gives "".
	 */
	private void readCustomResponse(DataInputStream din) throws IOException {
		CustomMessageResponse response = new CustomMessageResponse();
		response.setType(din.readUTF());
		response.setLength(din.readInt());
		response.setResultCode(din.readByte());
		int lines = din.readInt();
		StringBuilder b = new StringBuilder();
		for (int i=0; i < lines; ++i) {
			b.append(din.readUTF());
		}
		response.setResultText(b.toString());
		// read() gives 0 to 255, or -1 at end of stream, which is stored as the subcode without an
		// error.
		response.setSubCode(din.read());
		
		processResponse(response);
	}

	/**
	 * Only the shutting-down and stopped statuses throw; any other status byte passes silently.
	 */
	private static void processStatus(int type) throws IOException {
		switch (type) {
		// server shutting down / busy
		case DataCenterConstants.STATUS_SHUTTING_DOWN:
		case DataCenterConstants.STATUS_STOPPED:
			throw new IOException("The datacenter has shut down " +
					"or is busy shutting down. Unable to process command");
		}
	}

	/**
	 * Updates the fields that end the read loop before notifying, so listeners already see the new
	 * value from getResult.
	 */
	public void processResponse(CustomMessageResponse response) {
		this.resultCode = response.getResultCode();
		this.subCode = response.getSubCode();
		fireResponseReceived(resultCode, subCode, response.getResultText());
	}
	
	public byte getResult() {
		return resultCode;
	}

	public void fireResponseReceived(int code, int subCode, String messageText) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		CustomMessageEvent evt = null;		
		// The array alternates class and listener, so the loop steps by two from the last pair and
		// notifies the most recently added listener first. One event is created lazily and shared
		// by all of them.
		for (int i = listeners.length-2; i>=0; i-=2) {
	         if (evt == null) {
	            evt = new CustomMessageEvent(this,code,subCode,messageText);
	         }
	         if (listeners[i]==CustomMessageListener.class) {
	             ((CustomMessageListener)listeners[i+1]).messageUpdated(evt);
	         }	         
		}
	}

	/**
	 * Finished on success with any subcode except COMPLETED_SUB_TASK, or on failure with any
	 * except FAIL_CONTINUING. Result 1 with subcode 4 keeps reading, result 2 with subcode 0x0B
	 * stops, and result 0 or any other code keeps reading.
	 */
	public boolean completed() {
		return (resultCode == CustomMessageResponse.RESULT_CODE_SUCCESS && subCode != CustomMessageResponse.COMPLETED_SUB_TASK)
		|| (resultCode == CustomMessageResponse.RESULT_CODE_FAIL && subCode != CustomMessageResponse.FAIL_CONTINUING);
	}
}
