/*
 * Base for parsed server replies: process chooses the framing from getType and hands the body to
 * the subclass's processResponse, which returns a ClientRequest.
 */
package za.co.galdafen.comms.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import za.co.galdafen.comms.MessageTypes;

public abstract class ServerResponse implements MessageTypes {
	protected short version;
	
	public abstract int getType();
	
	public ClientRequest process(ClientRequest request, InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		// Error and notification-acknowledgement replies are passed on raw; every other type
		// starts with a short version followed by a gzip body. Replies are not decrypted here.
		if (getType() == MSG_TYPE_ERROR || getType() == MSG_TYPE_NOTIFICATION_ACK) {
			return processResponse(request, new DataInputStream(din));
		} else {					
			// Kept in the field so processResponse can read the version.
			version = din.readShort();
			GZIPInputStream zin = new GZIPInputStream(din);
			DataInputStream datin = new DataInputStream(zin);
			
			return processResponse(request, datin);
		}
	}
	
	protected abstract ClientRequest processResponse(ClientRequest request, DataInputStream in) throws IOException;
}
