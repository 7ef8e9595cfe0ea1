/*
 * A layered configuration that also acts as a Map of strings. precedence holds IConfig layers in
 * lookup order, and its first layer is a MapConfig built on the config map, added by the
 * no-argument constructor and restored by clear. Reads scan the layers in order and stop at the
 * first hit, while keySet, size, entrySet, values and toProperties work over the union of keys,
 * each paired with its winning value. put, putAll and remove change only config, so a key removed
 * there can still be found in a later layer.
 */
package za.co.pelvito.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import za.co.pelvito.IConfig;

public class AbstractConfig implements IConfig, Map<String, String> {

  protected HashMap<String, String> config;

  protected ArrayList<IConfig> precedence;

  public AbstractConfig() {
    this.config = new HashMap<String, String>();
    this.precedence = new ArrayList<IConfig>();
    this.precedence.add(new MapConfig(config));
  }

  public AbstractConfig(IConfig... configs) {
    this();
    this.precedence.addAll(Arrays.asList(configs));
  }

  public AbstractConfig(Map<?, ?>... maps) {
    this();

    for (Map<?, ?> m : maps)
      this.precedence.add(new MapConfig(m));
  }

  @Override
  public boolean containsKey(String key) {
    for (IConfig config : precedence)
      if (config.containsKey(key))
        return true;

    return false;
  }

  /**
   * A null from a layer counts as absent. For example, with layers [local, A, B], where local
   * lacks "x", A has x=1 and B has x=2, the result is "1"; if every layer gives null, dfltValue is
   * returned.
   */
  @Override
  public final String get(String key, String dfltValue) {
    String v = null;

    for (IConfig config : precedence)
      if ((v = config.get(key)) != null)
        return v;

    return dfltValue;
  }

  @Override
  public final String get(String key) {
    return this.get(key, null);
  }

  @Override
  public boolean isEmpty() {
    for (IConfig config : precedence)
      if (!config.isEmpty())
        return false;

    return true;
  }

  @Override
  public void list(PrintStream out) {
    toProperties().list(out);
  }

  @Override
  public void list(PrintWriter out) {
    toProperties().list(out);
  }

  /**
   * Keys found in several layers are counted once: local {a} and A {a, b} give 2.
   */
  @Override
  public int size() {
    return this.keySet().size();
  }

  @Override
  public Set<String> keySet() {
    Set<String> set = new HashSet<String>();

    for (IConfig config : precedence)
      set.addAll(config.keySet());

    return set;
  }

  /**
   * Builds a snapshot of the winning values, and both list methods print that snapshot.
   */
  @Override
  public Properties toProperties() {
    Properties p = new Properties();
    for (String key : this.keySet())
      p.put(key, this.get(key));

    return p;
  }

  @Override
  public final String get(Object key) {
    return this.get((String) key, null);
  }

  @Override
  public Set<java.util.Map.Entry<String, String>> entrySet() {
    Set<java.util.Map.Entry<String, String>> set = new HashSet<java.util.Map.Entry<String, String>>();

    for (String key : this.keySet())
      set.add(new AbstractMap.SimpleEntry<String, String>(key, this.get(key)));

    return set;
  }

  @Override
  public Collection<String> values() {
    Collection<String> values = new ArrayList<String>();

    for (String key : this.keySet())
      values.add(this.get(key));

    return values;
  }

  /**
   * Clearing precedence also drops the layers passed to the constructors; the MapConfig is added
   * back so later get and put still have a first layer.
   */
  @Override
  public void clear() {
    precedence.clear();
    config.clear();
    precedence.add(new MapConfig(config));
  }

  @Override
  public void putAll(Map<? extends String, ? extends String> map) {
    config.putAll(map);
  }

  @Override
  public String put(String key, String value) {
    return config.put(key, value);
  }

  /**
   * Affects only the local map, and a key that is not a String throws ClassCastException.
   */
  @Override
  public String remove(Object key) throws UnsupportedOperationException {
    return config.remove((String) key);
  }

  /**
   * Tests only the winning value for each key, so a value hidden by an earlier layer is not found:
   * with local x=1 and A x=2, containsValue("2") is false.
   */
  @Override
  public boolean containsValue(Object value) {
    for (String key : this.keySet()) {
      if (Utils.AreEqual(value, this.get(key)))
        return true;
    }

    return false;
  }

  @Override
  public boolean containsKey(Object key) {
    return this.containsKey((String) key);
  }
}
