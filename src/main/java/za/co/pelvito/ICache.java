package za.co.pelvito;

import java.util.Map;

import za.co.pelvito.base.ICube;
import za.co.pelvito.cache.CacheException;
import za.co.pelvito.cache.CacheOutOfSync;
import za.co.pelvito.igraph.IMutableGraph;

/**
 * Model Cache
 */
public interface ICache extends IMutableGraph<IKey>
{
  /**
   * Store modes for assertedNode and getNode: never store, always store, or store only when
   * nothing is cached.
   */
  public static int NO_STORE = 0;
  public static int DO_STORE = 1;
  public static int IF_EMPTY_STORE = 2;
  /**
   *
   * @return boolean
   */
  public boolean isReadOnly();

  /**
   * Get the active Meta
   * @return IMeta
   */
  public IMeta meta();

  /**
   *
   * @return IBase
   */
  public IBase base();

  /**
   * Return a key for this cache that is or was the source
   * @param key IKey
   * @return IKey
   */
  public IKey stickyKey(IKey key);

  /**
   * Cache the ICube
   * @param cube ICube
   */
  public void cache(ICube cube) throws CacheException;

  /**
   * Cache the atom values
   * @param key IKey
   * @param atoms Map<IAtom, Object>
   */
  public void cache(IKey key, Map<IAtom, Object> atoms);

  /**
   *
   * @param key IKey
   * @return Interface
   */
  public Interface iifCachedFace(IKey key);

  /**
   * Get a cached value excluding the Base
   * @param key IKey
   * @param atom IAtom
   * @return Object
   */
  public Object iifCachedAtom(IKey key, IAtom atom);

  /**
   * Get a cached node excluding the Base
   * @param key IKey
   * @return INode
   */
  public INode iifCachedNode(IKey key);

  /**
   * Get a cached value else null
   * @param key IKey
   * @param atom IAtom
   * @return Object
   */
  public Object get(IKey key, IAtom atom);

  /**
   * Get the atom values for key
   * @param key IKey
   * @return Map<IAtom,Object>
   */
  public Map<IAtom, Object> getAtoms(IKey key);

  /**
   * Return the original value and set the value for atom at key
   * @param key IKey
   * @param atom IAtom
   * @param value Object
   */
  public Object set(IKey key, IAtom atom, Object value) throws CacheException;

  /**
   * Update the cache for the atom at key
   * @param key IKey
   * @param atom IAtom
   * @param value Object
   * @return the updated value or null (if no change)
   */
  public Object sync(IKey key, IAtom atom, Object value);

  /**
   * Get cached value else query base
   * @param key IKey
   * @return Interface
   */
  public Interface assertedFace(IKey key) throws CacheOutOfSync, CacheException;

  /**
   * Assert non-null atom map
   * @param key IKey
   * @return Map<IAtom,Object>
   * @throws CacheOutOfSync
   * @throws CacheException
   */
  public Map<IAtom, Object> assertedAtoms(IKey key) throws CacheOutOfSync, CacheException;

  /**
   * Get a cached value else query base. Throw NOT FOUND if value not FOUND
   * @param key IKey
   * @param atom IAtom
   * @return Object
   * @throws CacheOutOfSync
   */
  public Object assertedAtom(IKey key, IAtom atom) throws CacheOutOfSync;
  /**
   * Return the INode at key
   * @param key IKey
   * @return INode
   */
  public INode assertedNode(IKey key) throws CacheOutOfSync;

  /**
   *
   * @param key IKey
   * @param storeMode int
   * @return INode
   * @throws CacheOutOfSync
   */
  public INode assertedNode(IKey key, int storeMode) throws CacheOutOfSync;

  /**
   * Store the selected Nodes
   * @param keys IKey[]
   */
  public void assertedStore(IKey... keys) throws CacheOutOfSync, CacheException;

  /**
   * Get cached value else query base
   * @param key IKey
   * @param name String
   * @return Object
   */
  public Object assertedAttribute(IKey key, String name) throws CacheOutOfSync, CacheException;

  /**
   * Get cached value else query base
   * @param key IKey
   * @param atom IAtom
   * @param name String
   * @return Object
   */
  public Object assertedAttribute(IKey key, IAtom atom, String name) throws CacheOutOfSync, CacheException;

  /**
   * Get cached value else query base
   * @param key IKey
   * @param atom IAtom
   * @return Map<?,?>
   */
  public Map<?,?> assertedAttributes(IKey key, IAtom atom) throws CacheOutOfSync, CacheException;

  /**
   * Get a cached value else null
   * @param key IKey
   * @param name String
   * @return Object
   */
  public Object getAttribute(IKey key, String name);

  /**
   * Get a cached value else null
   * @param key IKey
   * @param atom IAtom
   * @param name String
   * @return Object
   */
  public Object getAttribute(IKey key, IAtom atom, String name);
  /**
   * Get a cached map value else null
   * @param key IKey
   * @return Map<?,?>
   */
  public Map<?,?> getAttributes(IKey key);

  /**
   * Get a cached map value else null
   * @param key IKey
   * @param atom IAtom
   * @return Map<?,?>
   */
  public Map<?,?> getAttributes(IKey key, IAtom atom);
  /**
   * Set a cache value for key
   * @param key IKey
   * @param name String
   * @param value Object
   */
  public Object setAttribute(IKey key, String name, Object value);

  /**
   * Set a cache value for key
   * @param key IKey
   * @param atom IAtom
   * @param name String
   * @param value Object
   */
  public Object setAttribute(IKey key, IAtom atom, String name, Object value);

  /**
   * Set a cache value for key
   * @param key IKey
   * @param map Map<?,?>
   */
  public Object setAttributes(IKey key, Map<?, ?> map);

  /**
   * Set a cache value for key
   * @param key IKey
   * @param atom IAtom
   * @param map Map<?,?>
   */
  public Map<?,?> setAttributes(IKey key, IAtom atom, Map<?, ?> map);

  /**
   *  Get the INode at key
   * @param key IKey
   * @return INode
   */
  public INode getNodeAsIs(IKey key);

  /**
   * Should create if not exists
   * @param key IKey
   * @return INode
   */
  public INode getNodeFresh(IKey key);

  /**
   * Get the Node for storeMode
   * @param key IKey
   * @param storeMode int
   * @return INode
   */
  public INode getNode(IKey key, int storeMode);

  /**
   * Return the Nodes at keys
   * @param keys IKey[]
   * @return INode[]
   */
  public INode[] getNodes(IKey ... keys);

  /**
   * Return the INode at key or null if not exists
   * @param key IKey
   * @return INode
   */
  public INode getNode(IKey key);

  /**
   * Create an unsaved node
   * @param face Interface
   * @return INode
   */
  public INode newNode(Interface face);

  /**
   * Create
   * @param face Interface
   * @param context IContext
   * @param iNodeValues Map<IAtom, Object>
   * @return INode
   */
  public INode newNode(Interface face, IKey.IContext context, Map<IAtom, Object> iNodeValues);

  /**
   * Return the Edge for the iInterface
   * @param face Interface
   * @param endKeys IKey[]
   * @return INode
   */
  public INode newEdge(Interface face, IKey ... endKeys);

  /**
   * Return the Node that is aspect of key identifiedInterface by Interface
   * @param face Interface
   * @param key IKey
   * @return INode
   */
  public INode newAspect(Interface face, IKey key);

  /**
   *
   * @param key IKey
   * @param face Interface
   * @param superKey IKey
   * @param keys IKey[]
   * @param iValues NodeValues
   * @return INode
   */
  public INode newNode(IKey key, Interface face, IKey superKey, IKey[] keys, Map<IAtom, Object> iValues);

  /**
   * Load the bean at key and create a copy
   * @param key IKey
   * @return INode
   */
  public INode editNode(IKey key);

  /**
   * Delete a Node from the cache
   * @param key IKey
   * @return INode
   */
  public INode deleteNode(IKey key);

  /**
   * Returns the from values of any Edge pointing to the Node identifiedInterface by key
   * @param key IKey
   * @return IKey[]
   */
  public IKey[] getReferents(IKey key);

  /**
   * Returns the to values of any Edge pointing from the Node identifiedInterface by key
   * @param key IKey
   * @return IKey[]
   */
  public IKey[] getReferences(IKey key);

  /**
   * Returns keys of referencing aspects
   * @param key IKey
   * @return IKey[]
   */
  public IKey[] getAspects(IKey key);

  /**
   * Returns the aspect identified by key and interface
   * @param key IKey
   * @param face Interface
   * @return INode
   */
  public INode getAspect(IKey key, Interface face);

  /**
   * Returns the to values of any Edge whose from value is the Node identifiedInterface by the key.
   * @param key IKey
   * @return IKey[]
   */
  public IKey[] getEdges(IKey key);

  /**
   * Return a non-null object
   * @param object1 Object
   * @param object2 Object
   * @return Object
   */
  public Object coalesce(Object object1, Object object2);

  /**
   * Return an Integer for the input value
   * @param object Object
   * @return Integer
   */
  public Integer integer(Object object);

  /**
   * Return a String for object
   * @param object Object
   * @return String
   */
  public String string(Object object);

  /**
   * When recursive is true the listener also covers nested caches.
   */
  public void addCacheListener(IListener cacheListener, boolean recursive);

  public void removeCacheListener(IListener cacheListener);
  /**
   * Clear values, but not key/node map
   */
  public void clearAtoms();

  /**
   * Clear all internal collections
   */
  @Override
  public void clear();

  /**
   * Called after a key is created, updated or deleted; deleted passes the node as it was before
   * removal.
   */
  public interface IListener
  {
    void created(IKey key);
    void updated(IKey key);
    void deleted(IKey key, INode previous);
  }


}
