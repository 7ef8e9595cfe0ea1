/*
 * Gives lazy access to the stored bytes of one atom of a key. The first getBytes asks the key's
 * context, taken as a SQLBase, for the bytes and keeps them; the input stream reads that array,
 * and writing is not supported.
 */
package za.co.pelvito.base.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import za.co.pelvito.IAtom;
import za.co.pelvito.IKey;
import za.co.pelvito.base.IBinary;

public class SQLBinary implements IBinary{
	IKey key;
	IAtom atom;
	byte[] bytes;
	public SQLBinary(IKey key, IAtom atom){ this.key=key; this.atom=atom; }
	@Override
	public byte[] getBytes() {if(bytes==null) bytes=((SQLBase)key.context()).getBytes(key,atom); return bytes;}
	@Override
	public InputStream getInputStream() {return new ByteArrayInputStream(getBytes());}
	@Override
	public OutputStream getOutputStream() {throw new UnsupportedOperationException("Not supported yet.");}
}
