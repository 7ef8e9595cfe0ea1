package za.co.galdafen.comms.client.custom;

/**
 * One custom request for the DataCenter's monitor channel: the request type names the command
 * that serves it (for example "galdafen.checklicense"), and the data is sent after its length.
 */
public class CustomMessage {

	private String requestType;
	private int len;
	private byte[] data;

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public int getLen() {
		return len;
	}

	/**
	 * Sent as a four-byte int ahead of the data; this setter does not check it against the length
	 * of the data array.
	 */
	public void setLen(int len) {
		this.len = len;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
