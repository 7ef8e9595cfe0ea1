/*
 * A URL stream handler that opens each URL as a new Connection and keeps no state of its own.
 */
package za.co.pelvito;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import za.co.pelvito.url.Connection;

/**
 * Create a new Connection for a URL
 */
public class Handler extends URLStreamHandler
{
  @Override
  protected URLConnection openConnection(URL url) throws IOException
  {
    return new Connection(url);
  }
}
