/*
 * Base for one command type: process reads a plain two-byte version from the socket stream, then
 * decrypts everything after it with the shared decryption cipher and passes the version and
 * decrypted stream to the subclass's processRequest, whose result becomes the reply.
 */
package za.co.galdafen.comms.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

import za.co.galdafen.comms.MessageTypes;
import za.co.galdafen.utils.Encryptor;

public abstract class ClientRequest implements MessageTypes{
	 
	public abstract int getType();
	
	protected abstract ServerResponse processRequest(short version, DataInputStream stream) throws IOException;
	
	//All incoming request data after the version is encrypted. 
	public final ServerResponse process(final InputStream stream) throws IOException{
		DataInputStream dStream = new DataInputStream(stream);
		short version = dStream.readShort();
		
		CipherInputStream decCiphStream = new CipherInputStream(dStream, Encryptor.getDefaultInstance().getDecryptionCipher());
		return processRequest(version, new DataInputStream(decCiphStream));
	}
	
}
