/*
 * Serves a URL by looking up a NavigationService in the OSGi registry, choosing the servlet
 * registered for the URL's path and running it with the query's name=value pairs as attributes. If
 * the service is not registered, connect returns without doing anything. An unknown path raises an
 * IOException.
 */
package za.co.galdafen.oaf.protocols;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import za.co.galdafen.oaf.navserver.NavigationService;
import za.co.galdafen.oaf.navserver.NavigationServlet;
import za.co.galdafen.utils.Copyright;

@Copyright(value = "2007 Sample Vendor Ltd")
public class MedEDIURLConnection extends URLConnection {

  private BundleContext context;

  protected MedEDIURLConnection(BundleContext context, URL url) {
    super(url);

    this.context = context;
  }

  @Override
  public void connect() throws IOException {
    ServiceReference serviceReference = context.getServiceReference(NavigationService.class.getName());

    NavigationService service = serviceReference == null ? null : (NavigationService) context.getService(serviceReference);

    if ( service != null ) {
      try {
        String queryString = url.getQuery();
        String path = url.getPath();
        NavigationServlet servlet = service.getServlet(path);

        if ( servlet == null ) {
          throw new IOException("Unknown or invalid path : " + path);
        }

        Hashtable attributes = new Hashtable();

        if ( queryString != null ) {
          // Pairs are split on commas. For example, "a=1,b=2" gives {a=1, b=2}. A part without '='
          // is skipped, and "k=v=w" gives key "k" with value "v=w", because the lazy first group
          // stops at the first '='.
          String[] vars = queryString.split(",");

          for (int i = 0; i < vars.length; i++) {
            Pattern p = Pattern.compile("(.+?)=(.*?)");
            Matcher m = p.matcher(vars[i]);

            if ( m.matches() )
              attributes.put(m.group(1), m.group(2));
          }
        }

        servlet.execute(attributes);
      }
      finally {
        // This runs in finally, so the service reference is released even when the path is unknown
        // or the servlet throws.
        context.ungetService(serviceReference);
      }
    }
  }

}
