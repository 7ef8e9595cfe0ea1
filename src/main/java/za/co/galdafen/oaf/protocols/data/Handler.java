/*
 * Creates a DataURLConnection for each URL it opens; parsing happens in that constructor, and
 * decoding waits until connect.
 */
package za.co.galdafen.oaf.protocols.data;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{

	@Override
	protected URLConnection openConnection(URL url) throws IOException 
	{
		return new DataURLConnection(url);
	}
}
