/*
 * Session notification carrying its source, a command code, an optional severity with text, and a
 * raw byte payload.
 */
package za.co.galdafen.comms.client;

import java.util.EventObject;

public class CommsSessionEvent extends EventObject {

	public static enum MessageType {INFO, WARNING, ERROR, FATAL};
	/**
	 * The null default is always replaced by the constructor argument, which may itself be null.
	 */
	private MessageType messageType = null;
	private String message;
	private int command;
	private byte[] data; 

	public CommsSessionEvent(Object source, int command, MessageType messageType, String message, byte[] data) {
		super(source);
		this.command = command;
		this.messageType = messageType;
		this.message = message;
		// The array is stored as passed, not copied, so later changes by the caller show through
		// getData.
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public int getCommand() {
		return command;
	}
	
	public byte[] getData() {
		return data;
	}	
}
