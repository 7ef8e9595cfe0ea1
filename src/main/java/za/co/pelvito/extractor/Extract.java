/*
 * A Cache whose node data lives in the inherited cube map and is written without locking or
 * out-of-sync checks; an Extractor builds its graph here. Root nodes are recorded as walks in
 * insertion order. Keys pass through the sticky and weak reference calls unchanged. set stores
 * immutable copies, while sync stores values as given. Stdout prints each walk together with its
 * edges that lead to nodes held in this extract.
 */
package za.co.pelvito.extractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import za.co.pelvito.IAtom;
import za.co.pelvito.IKey;
import za.co.pelvito.ISession;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.CIDAtom;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.cache.Cache;
import za.co.pelvito.cache.CacheException;
import za.co.pelvito.cache.CacheOutOfSync;

/**
 * Operations on an extract don't apply locking.
 *
 */
public class Extract extends Cache {

  /**
   * Id of the thread that constructed the extract.
   */
  long             threadid = Thread.currentThread().getId();
  ISession         session;
  ArrayList<IKey>  walks    = new ArrayList<IKey>();

  public Extract(ISession session) {
    super(session.meta(), session.base());
    this.session = session;
  }

  public ISession getSession() { return this.session; }

  @Override public boolean isReadOnly() { return false; }

  /*\
  |*| =============================================================================================
  |*| R E F E R E N C E S
  \*/

  @Override
  public IKey stickyKey(IKey key) {
    return key;
  }

  @Override
  public IKey weakKey(IKey key) {
    return key;
  }

  @Override
  public IKey addWalk(IKey key) {
    this.walks.add(key);
    return key;
  }

  @Override
  public Collection<IKey> getWalks() {
    // Callers get a read-only view, in the order addWalk was called; duplicates are kept.
    return Collections.unmodifiableList(this.walks);
  }

  @Override
  public boolean isWalk(IKey key) {
    return this.walks.contains(key);
  }

  public boolean isLocal(IKey key) {
    // Only keys minted for an extract count as local; keys of the session cache do not.
    return key instanceof ExtractKey;
  }

  /*\
  |*| =============================================================================================
  |*| D A T A   A C C E S S
  |*| =============================================================================================
  \*/

  /**
   * Registers the node in the cube with its class and empty super, hyper,
   * XID and ASID entries.
   */
  public IKey addNode (IKey key, Interface face) {
    Map data = new HashMap();
    data.put(CIDAtom.CID, face);
    data.put(KeyAtom.SID, NULL);
    data.put(KeyAtom.HYPS, NULL);
    data.put(KeyAtom.XIDS, new IKey[]{});
    data.put(KeyAtom.ASIDS, new IKey[]{});
    this.cube.put(key, data);
    return key;
  }

  @Override
  public Object assertedAtom(IKey key, IAtom atom) throws CacheOutOfSync {
    return super.assertedAtom(key, atom);
  }

  @Override
  protected Map<IAtom, Object> assertedStore(IKey key) throws CacheOutOfSync, CacheException {
    // Returns the cube entry for the key as it is, with no out-of-sync check.
    return this.cube.get(key);
  }

  @Override
  public Object set(IKey key, IAtom atom, Object value) {
    try {
      // A null value is stored as the NULL marker; anything else is stored as
      // atom.immutable(value) under the atom's storage key.
      return this.cube.get(key).put(atom.storage(), value == null ? NULL : atom.immutable(value));
    }
    catch (Exception e) {
      throw new CacheException("Cannot set() atom(" + atom.getMetaKey() + ") for key(" + key + ")", e);
    }
  }

  @Override
  public Object sync(IKey key, IAtom atom, Object value) {
    try {
      // Same as set, but the value is stored as given, with no immutable copy.
      return this.cube.get(key).put(atom.storage(), value == null ? NULL : value);
    }
    catch (Exception e) {
      throw new CacheException("Cannot sync() atom(" + atom.getMetaKey() + ") for key(" + key + ")", e);
    }
  }

  @Override
  public void Stdout() {
    Set<IKey> keys = this.cube.keySet();
    IKey[] edges;
    System.out.println("Cached nodes: "+keys.size());
    for (IKey key : this.walks) {
      try {
        // Only walk roots are listed, although the count above covers every node in the cube.
        System.out.println("Node: "+this.iifCachedFace(key).id()+" : "+key);
        edges = this.getEdges(key);
        if (edges != null) {
          for (IKey key2 : edges) {
            // Edges to keys that are not held in this extract are skipped.
            if (this.cube.containsKey(key2))
            System.out.println("  Edge: "+this.assertedFace(key2).id()+" : "+key2);
          }
        }
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

//-----------------------------------------------------------------------------
} // Extract
//-----------------------------------------------------------------------------
