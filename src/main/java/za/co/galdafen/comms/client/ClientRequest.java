/*
 * A message the client can send: its MessageTypes code, a format version, its own serialization,
 * and a parser that turns a typed reply into a ServerResponse.
 */
package za.co.galdafen.comms.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import za.co.galdafen.comms.MessageTypes;

public interface ClientRequest extends MessageTypes {
	int getType();
	
	short getVersion();
	
	void write(OutputStream out) throws IOException;
	
	ServerResponse readResponse(int type, DataInputStream in) throws IOException;
}
