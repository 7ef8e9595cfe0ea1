package za.co.galdafen.comms.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherOutputStream;

import za.co.galdafen.comms.MessageTypes;
import za.co.galdafen.utils.Encryptor;

/**
 * Wire format: int type and short version in clear, then the body gzipped and then encrypted.
 */
public abstract class ServerResponse implements MessageTypes{

	public final void write(final OutputStream stream) throws IOException{
		DataOutputStream dataStream = new DataOutputStream(stream);
		//commands response code and version
		dataStream.writeInt(getType());
		dataStream.writeShort(getVersion());
		
		//all data is gzipped & encrypted. 
		CipherOutputStream cipherStream = new CipherOutputStream(dataStream, Encryptor.getDefaultInstance().getEncryptionCipher());
		// Gzip sits inside the cipher, so data is compressed before encryption; the reader must
		// decrypt and then gunzip.
		GZIPOutputStream zipStream = new GZIPOutputStream(cipherStream);
		
		writeData(new DataOutputStream(zipStream));
		
		// finish() writes the gzip trailer and leaves the socket open for the next command; the
		// counter-mode cipher holds back no final block.
		zipStream.finish();
		zipStream.flush();
	}
	
	public abstract int getType();
	public abstract short getVersion();
	
	protected abstract void writeData(DataOutputStream stream) throws IOException;
}
