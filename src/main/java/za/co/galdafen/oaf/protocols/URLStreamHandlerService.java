/*
 * Acts as an OSGi URL stream handler that returns, for each URL, a MedEDIURLConnection bound to
 * this handler's bundle context. Nothing is looked up until connect is called.
 */
package za.co.galdafen.oaf.protocols;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.framework.BundleContext;
import org.osgi.service.url.AbstractURLStreamHandlerService;

import za.co.galdafen.utils.Copyright;

@Copyright(value = "2007 Sample Vendor Ltd")
public class URLStreamHandlerService extends AbstractURLStreamHandlerService {

  private BundleContext context;

  public URLStreamHandlerService(BundleContext context) {
    this.context = context;
  }

  @Override
  public URLConnection openConnection(URL url) throws IOException {
    return new MedEDIURLConnection(context, url);

  }

}
