package za.co.pelvito.url;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import za.co.pelvito.IKey;
import za.co.pelvito.net.INet;
import za.co.pelvito.net.Net;

/**
 * Connection for a reactor URL whose path is a net key URI, e.g. "/L00/(25,43408)". Connecting
 * resolves the path to the IKey through the default net context; getContent() returns that key.
 */
public class Connection extends URLConnection {

  private IKey key;

  public Connection(URL url) {
    super(url);
  }

  @Override
  public void connect() throws IOException {
    // A repeat call after a successful connect does nothing, so getContent can call connect every
    // time.
    if (connected)
      return;
    INet.IContext context = Net.GetDefaultContext();
    if (context == null)
      throw new IOException("No reactor net context is registered for: " + url);
    key = context.getINet().getKey(url.getPath());
    if (key == null)
      throw new IOException("No reactor key for: " + url);
    // This is set only once a key is found, so a failed connect is tried again on the next call.
    connected = true;
  }

  @Override
  public Object getContent() throws IOException {
    connect();
    return key;
  }
}
