/*
 * A read-only view of string settings, with optional defaults, listing to streams and conversion
 * to Properties.
 */
package za.co.pelvito;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Properties;

public interface IConfig
{
  boolean containsKey(String key);

  String get(String key, String def);

  String get(String key);

  boolean isEmpty();

  void list(PrintStream printStream);

  void list(PrintWriter writer);

  java.util.Set<String> keySet();

  int size();

  Properties toProperties();
}
