/*
 * Turns a URL into a call on a NavigationServlet: the URL path picks the servlet, the query string
 * becomes its parameters, and connect() does all of the work. No content is produced, so the
 * length and timeout overrides just report zero.
 */
package za.co.galdafen.protocols.galdafen;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.navigation.NavigationService;
import za.co.galdafen.ui.navigation.NavigationServlet;

public class MedEDIURLConnection extends URLConnection {

	private static final Logger logger = Logger.getLogger(MedEDIURLConnection.class.getName());
	
	protected MedEDIURLConnection(URL url) {
		super(url);
	}

	@Override
	public int getContentLength() {
		return 0;
	}

	@Override
	public int getReadTimeout() {
		return 0;
	}

	@Override
	public void connect() throws IOException {
		logger.finest("Connecting to " + url);
		String query = url.getQuery();
		String path = url.getPath();
		// Only the path chooses the servlet, and the query plays no part in it. An unregistered
		// path fails here, before any parameter parsing.
		final NavigationServlet servlet = GaldaFen.getInstance()
				.getManager(NavigationService.class).getServlet(path);
		if (servlet == null) {
			throw new IOException("Unknown or invalid path : " + path);
		}
		final Hashtable parms = new Hashtable();
		if (query != null) {
			// Pairs are split on commas, not ampersands. Each piece must match key=value in full:
			// "a=1,b,c=x=y" gives a→1 and c→x=y, and skips b. A repeated key keeps its last value.
			String[] ss = query.split(",");
			for (int i = 0; i < ss.length; i++) {
				Matcher matcher = Pattern.compile("(.+?)=(.*?)").matcher(ss[i]);
				if (matcher.matches()) {
					parms.put(matcher.group(1), matcher.group(2));
				}
			}
		}
		// An IOException from the servlet is shown through Application.showException inside the
		// runnable, so connect() itself only throws for an unknown path.
		Application.safeInvokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					servlet.execute(parms);
				} catch (IOException e) {
					Application.showException(e);
				}
			}
		});
	}
	
}
