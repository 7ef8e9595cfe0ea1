/*
 * Reply that reports a failure: type MSG_TYPE_ERROR, version 0, and a body of an int severity
 * followed by the message written with writeUTF.
 */
package za.co.galdafen.comms.server;

import java.io.DataOutputStream;
import java.io.IOException;

public class ErrorResponse extends ServerResponse {
	private static final int VERSION = 0;
	public static final int TYPE_VALIDATION = 0;
	public static final int TYPE_SEVERE = 1;
	
	/**
	 * Defaults to TYPE_SEVERE, which the no-argument constructor keeps along with an empty
	 * message.
	 */
	private int severity = 1;
	private String message;
	
	public ErrorResponse(int severity, String message){
		this.message = "";
		this.severity = severity;
		this.message = message;
	}
	
	public ErrorResponse(){
		message = "";
	}
	
	
	@Override
	public int getType() {
		return MSG_TYPE_ERROR;
	}

	@Override
	public short getVersion() {
		return VERSION;
	}

	@Override
	protected void writeData(DataOutputStream stream) throws IOException {
		stream.writeInt(severity);
		stream.writeUTF(message);
	}

}
