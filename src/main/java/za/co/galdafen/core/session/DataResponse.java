package za.co.galdafen.core.session;

import java.io.DataInputStream;
import java.io.IOException;

import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.ServerResponse;

/**
 * Response of type 0x10 to a {@link DataRequest}: a length-prefixed payload, laid out as the
 * request's own payload.
 */
public class DataResponse extends ServerResponse {

	private byte[] payload;

	public int getType() {
		return 0x10;
	}

	/**
	 * The body is a 4-byte length and that many bytes, so a length of 0 gives an empty array
	 * rather than null.
	 */
	protected ClientRequest processResponse(ClientRequest request, DataInputStream stream) throws IOException {
		int length = stream.readInt();
		if (length < 0) {
			throw new IOException("Invalid data length received from server: " + length);
		}
		payload = new byte[length];
		// readFully throws EOFException if the stream ends before that many bytes arrive.
		stream.readFully(payload);
		// no follow-up request
		return null;
	}

	/**
	 * @return the payload sent by the server, or null before a response is processed
	 */
	public byte[] getPayload() {
		return payload;
	}
}
