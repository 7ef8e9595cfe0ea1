/*
 * Acknowledgement sent as a single byte, 0x80, with no type header, encryption or compression, and
 * no parsed reply.
 */
package za.co.galdafen.comms.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AcknowledgeRequest implements ClientRequest {
	private static final int ACK = 0x80;

	public int getType() {
		return MSG_TYPE_SERVER_ACK;
	}

	public short getVersion() {
		return 0;
	}

	public ServerResponse readResponse(int type, DataInputStream in) throws IOException {
		return null;
	}

	public void write(OutputStream out) throws IOException {
		out.write(ACK);
	}
}
