/*
 * Serves the payload of a base64 data URL as a stream. The constructor parses the URL path once
 * and keeps the media type and the encoded text. connect decodes that text into bytes, and
 * getInputStream wraps those bytes, calling connect first when the connected flag is not set.
 */
package za.co.galdafen.oaf.protocols.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

/**
 * Connection for data URLs of the form "type/subtype[;parameters];base64,payload"; any other path leaves the
 * content unset and falls back to the superclass stream.
 */
public class DataURLConnection extends URLConnection
{
	private static final Logger logger=Logger.getLogger(DataURLConnection.class.getName());

	/**
	 * The match is case-insensitive, so ";BASE64," also matches; for
	 * "text/plain;charset=utf-8;base64,AAAA" group 1 is "text/plain" and group 2 is "AAAA".
	 */
	private static final Pattern PATTERN = Pattern.compile(
		"([\\w.+\\-]+/[\\w.+\\-]+)(?:;[^;,]+)*;base64,(.*)", Pattern.CASE_INSENSITIVE
	);

	private byte[] decoded;

	private String mimeType;
	private String encoded;

	@Override
	public InputStream getInputStream() throws IOException
	{
		System.out.println("DataURLConnection.getInputStream()");
		if(!connected) connect();
		// With no decoded bytes the call goes to URLConnection, whose default implementation
		// throws UnknownServiceException.
		if(decoded==null) return super.getInputStream();
		else return new ByteArrayInputStream(decoded);
	}

	protected DataURLConnection(URL url)
	{
		super(url);
		Matcher matcher=PATTERN.matcher(url.getPath());
		if(matcher.matches())
		{
			mimeType=matcher.group(1);
			encoded=matcher.group(2);
		}		
	}

	@Override
	public int getContentLength() 
	{
		System.out.println("DataURLConnection.getContentLength()");
		// Counts characters of the encoded text, not decoded bytes.
		return encoded==null?-1:encoded.length();
	}

	@Override
	public void connect() throws IOException 
	{
		System.out.println("DataURLConnection.connect()");
		if(encoded!=null)
		{
			decoded=Base64.decodeBase64(encoded.getBytes());
		}
	}

	@Override
	public String toString() 
	{
		return "DataURLConnection [mimeType=" + mimeType + ", encoded=" + encoded + "]";
	}
}
