/*
 * Result code, subcode and result text from one custom-message response, handed to
 * CustomMessageListener.
 */
package za.co.galdafen.comms.client.custom;

import java.util.EventObject;

public class CustomMessageEvent extends EventObject {

	private int code = 0;
	private int subcode = 0;
	private String messageText = "";

	public CustomMessageEvent(Object source, int code, int subcode) {
		// The text defaults to an empty string rather than null.
		this(source, code, subcode, "");
	}

	public CustomMessageEvent(Object source, int code, int subcode,
			String messageText) {
		super(source);
		this.code = code;
		this.subcode = subcode;
		this.messageText = messageText;
	}

	public int getCode() {
		return code;
	}

	public int getSubCode() {
		return subcode;
	}

	/**
	 * Replaces the code only; the subcode and text stay unchanged.
	 */
	public void setMessage(int code) {
		this.code = code;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

}
