/*
 * A registry of factories keyed first by a context class and then by a dotted path. Lookups fall
 * back to shorter prefixes of the path.
 */
package za.co.pelvito;

import java.util.HashMap;

public class Factories implements IFactories
{
  /**
   * The outer key is the context class; the inner map is keyed by the exact dotted path given to
   * setFactory.
   */
  protected HashMap<Class, HashMap<String, IFactory>> factories = new HashMap<Class, HashMap<String, IFactory>>();

  @Override
  public IFactory getFactory(Class context, String path)
  {
    if (factories.containsKey(context))
    {
      HashMap<String, IFactory> map = factories.get(context);
      IFactory factory = null;
      // Walk up the dotted path until a factory is registered
      while (factory == null && path.length() > 0)
      {
        factory = map.get(path);
        if( factory == null)
        {
          // Drops the last segment: "a.b.c" becomes "a.b", then "a". With no dot left, lastIndexOf
          // gives -1, which is clamped to 0, so the path becomes "" and the loop ends.
          path = path.substring(0, Math.max(path.lastIndexOf("."), 0));
        }
      }
      // Re-reads the map using the final path. When no prefix matched, the path is "" and a
      // factory registered under the empty path is returned, if there is one.
      return factories.get(context).get(path);
    }
    return null;
  }

  @Override
  public IFactory setFactory(Class context, String path, IFactory value)
  {
    if (!factories.containsKey(context))
    {
      // The inner map is created on the first registration for a class; put returns any factory it
      // replaces.
      factories.put(context, new HashMap<String, IFactory>());
    }
    return factories.get(context).put(path, value);
  }

  @Override
  public IFactory removeFactory(Class context, String path)
  {
    if (factories.containsKey(context))
    {
      return factories.get(context).remove(path);
    }
    return null;
  }
}
