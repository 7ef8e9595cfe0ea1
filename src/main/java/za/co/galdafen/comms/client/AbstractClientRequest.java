/*
 * Serializes a request: the type int and version short go out in clear, then the subclass body
 * passes through gzip and a cipher. Subclasses supply only writeData, and may override
 * readResponse.
 */
package za.co.galdafen.comms.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherOutputStream;

import za.co.galdafen.utils.Encryptor;

public abstract class AbstractClientRequest implements ClientRequest {

	public final void write(OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeInt(getType());
		dout.writeShort(getVersion());

		// Data written to datout is gzipped first and then encrypted, after the plain header, so a
		// reader must decrypt before it unzips.
		CipherOutputStream cout = new CipherOutputStream(dout, Encryptor
				.getDefaultInstance().getEncryptionCipher());
		GZIPOutputStream zout = new GZIPOutputStream(cout);
		DataOutputStream datout = new DataOutputStream(zout);

		writeData(datout);

		// finish writes the gzip trailer without closing out, so the caller's stream stays open.
		zout.finish();
		zout.flush();
	}

	protected abstract void writeData(DataOutputStream out) throws IOException;
	
	/**
	 * Returns null for every reply type unless a subclass overrides it.
	 */
	public ServerResponse readResponse(int type, DataInputStream in) throws IOException {
		return null;
	}
}
