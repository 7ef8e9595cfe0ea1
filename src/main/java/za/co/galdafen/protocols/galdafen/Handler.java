/*
 * Opens every URL of this protocol as a MedEDIURLConnection, which does the real dispatch when
 * connected.
 */
package za.co.galdafen.protocols.galdafen;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new MedEDIURLConnection(url);
	}
	
}
