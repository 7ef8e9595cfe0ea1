/*
 * Extends AbstractConfig with static helpers that read JVM system properties (jmalte.* flags,
 * paths, OS checks), user Preferences and a loopback address computed when the class loads. Most
 * flag methods test only whether a property is set, while IsOn, IsOff and IsAvailable compare key
 * + ".status" or key + ".available" with fixed words. The Preferences helpers take their node from
 * the class stored by SetMainClass, and Preferences.userNodeForPackage throws NullPointerException
 * while no class is set. The constructors only forward to AbstractConfig.
 */
package za.co.pelvito.util;

import java.awt.Frame;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.prefs.Preferences;

import za.co.pelvito.IConfig;

public class Config extends AbstractConfig {

  public static final InetAddress LocalHost = GetLocalHost();
  public static String LocalHostIP = LocalHost == null ? "127.0.0.1" :
    LocalHost.getHostAddress();
  public static String LocalHostName = LocalHost == null ? "localhost" :
    LocalHost.getHostName();
  private static Class MainClass = null;
  private static Frame MainFrame = null;

  /**
   * Lists the system properties on standard output when n does not exceed max.
   */
  public static void Stdout(int n, int max) {
    if (n <= max)
      System.getProperties().list(System.out);
  }

  public Config() {
    super();
  }

  public Config(Map<?, ?>... maps) {
    super(maps);
  }

  public Config(IConfig... configs) {
    super(configs);
  }

  /**
   * A null config gives dfltValue without any lookup.
   */
  public static String Get(String key, IConfig config, String dfltValue) {
    return config == null ? dfltValue : config.get(key, dfltValue);
  }

  public static String GetPreference(String ident, String dfltValue) {
    return Preferences.userNodeForPackage(Config.GetMainClass()).get(ident,
        dfltValue);
  }

  /**
   * A null value deletes the preference instead of storing it; the value is returned as given
   * either way.
   */
  public static String SetPreference(String ident, String value) {
    if (value == null)
      Preferences.userNodeForPackage(Config.GetMainClass()).remove(ident);
    else
      Preferences.userNodeForPackage(Config.GetMainClass()).put(ident, value);

    return value;
  }

  public static String GetConfig() {
    // With neither property set, this gives "ReactorWare.config".
    return System.getProperty("jmalte.config", GetDfltIdentifier() + ".config");
  }

  public static InetAddress GetLocalHost() {
    // getByAddress does no name lookup, so it fails only on an address of illegal length. The
    // catch logs and tries the same call once more, and if that fails too it logs again and
    // returns null, a case the static fields above handle.
    try {
      // Hardcoded IPV4 loopback address.
      return InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
    } catch (UnknownHostException e) {
      Log.Error(e);

      try {
        return InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });

      } catch (UnknownHostException e1) { // Give up.
        Log.Error(new Exception("Config.GetLocalHost(): "
            + "Unable to obtain a localhost IPV4/IPV6 " + "address! "
            + "Returning NULL!", e1));

        return null;
      }
    }
  }

  public static void SetMainClass(Class clazz) {
    MainClass = clazz;
  }

  public static Class GetMainClass() {
    return MainClass;
  }

  public static void SetMainFrame(Frame mainFrame) {
    MainFrame = mainFrame;
  }

  public static Frame GetMainFrame() {
    return MainFrame;
  }

  public static String GetDfltIdentifier() {
    return System.getProperty("jmalte.dfltIdentifier", "ReactorWare");
  }

  public static String GetPath() {
    String path = System.getProperty("jmalte.path");

    if (path == null)
      path = ".";

    return path;
  }

  public static String GetHTTPServer() {
    // Without jmalte.httpserver, this calls GetLocalHost again and uses that address.
    return System.getProperty("jmalte.httpserver", Config.GetLocalHost()
        .getHostAddress());
  }

  public static String GetFTPAuthority() {
    // The fallback chain is jmalte.ftpauthority, then jmalte.httpserver, then the loopback
    // address.
    return System.getProperty("jmalte.ftpauthority", GetHTTPServer());
  }

  public static String GetCodebase() {
    return System.getProperty("jmalte.codebase", "file:///"
        + System.getProperty("user.dir"));
  }

  public static String GetTempDir() {
    return System.getProperty("java.io.tmpdir");
  }

  /**
   * Only the property's presence counts, so -Djmalte.debug=false still turns debug on; the Is*
   * flags below follow the same rule.
   */
  public static boolean IsDebug() {
    return System.getProperty("jmalte.debug") != null;
  }

  public static boolean IsProfiling() {
    return System.getProperty("jmalte.profiling") != null;
  }

  public static boolean IsInteractive() {
    return System.getProperty("jmalte.interactive") != null;
  }

  public static boolean IsAutoLogin() {
    return System.getProperty("jmalte.autologin") != null;
  }

  public static boolean IsWebStart() {
    return System.getProperty("javawebstart.version") != null;
  }

  public static boolean IsVogelFrei() {
    return System.getProperty("VogelFrei") != null;
  }

  public static void SetVogelFrei(boolean indicator) {
    // false removes the property rather than setting it to "false", since IsVogelFrei tests only
    // for presence.
    if (indicator == true)
      System.setProperty("VogelFrei", "true");
    else
      System.getProperties().remove("VogelFrei");
  }

  public static boolean IsLinux() {
    // An exact match, so an os.name of "Linux" gives true and "linux" gives false.
    return System.getProperty("os.name").equals("Linux");
  }

  public static boolean IsWindows_NT() {
    return System.getProperty("os.name").equals(
        "Windows NT");
  }

  public static boolean IsUnixFlavour() {
    // Anything that is not Windows counts as a Unix flavour.
    return !Config.IsMickeySoft();
  }

  public static boolean IsMickeySoft() {
    // A case-insensitive prefix test, so any os.name starting with "Windows" matches.
    return System.getProperty("os.name").toLowerCase().startsWith("win");
  }

  public static boolean IsHeadless() {
    // Only an exact "true" counts; an unset property defaults to "false".
    return "true".equals(System.getProperty("java.awt.headless", "false"));
  }

  public static boolean IsOn(String key) {
    // For example, IsOn("x") reads "x.status"; when that property is unset or holds another word,
    // both IsOn and IsOff return false.
    return "on".equals(System.getProperty(key + ".status"));
  }

  public static boolean IsOff(String key) {
    return "off".equals(System.getProperty(key + ".status"));
  }

  public static boolean IsAvailable(String key) {
    return "yes".equals(System.getProperty(key + ".available"));
  }

  public static boolean Warn() {
    return System.getProperty("jmalte.warn") != null;
  }

  public static String GetPassword() {
    return System.getProperty("user.password", "PASSWORD_PLACEHOLDER");
  }

  public static String GetUserName() {
    return System.getProperty("user.name");
  }

  public static String GetUserHome() {
    return System.getProperty("user.home");
  }

  public static String GetUserDir() {
    return System.getProperty("user.dir");
  }

  public static String GetClientEncoding() {
    return System.getProperty("jmalte.clientencoding");
  }

  /**
   * Answer the file separator.
   * 
   * @return the file separator.
   */
  public static String GetFileSep() {
    return System.getProperty("file.separator");
  }

  /**
   * Answer the default file read() & write() method buffer size.
   * 
   * @return the default file buffer size.
   */
  public static int GetFileBufferSize() {
    // The default is 2048, and a non-numeric value throws NumberFormatException.
    return Integer.parseInt(System.getProperty("jmalte.ioBufferSize", "2048"));
  }

  /**
   * Append a path element.
   */
  public static void AddToPath(String key, String path) {
    // If the key is unset, the path element becomes the whole value. The separator is ":" on
    // Unix flavours and ";" on Windows.
    String current = System.getProperties().getProperty(key);
    // For example, with key p set to "/a" on Linux, AddToPath("p", "/b") sets p to "/a:/b".
    System.getProperties().setProperty(
        key,
        current == null ? path : current
            + (Config.IsUnixFlavour() ? ":" : ";") + path);
  }
}
