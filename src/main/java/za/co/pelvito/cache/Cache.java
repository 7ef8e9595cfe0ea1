package za.co.pelvito.cache;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import za.co.pelvito.IAtom;
import za.co.pelvito.IBase;
import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.IMeta;
import za.co.pelvito.INode;
import za.co.pelvito.Interface;
import za.co.pelvito.base.KeySet;
import za.co.pelvito.igraph.IFilter;
import za.co.pelvito.util.Utils;

/**
 * The "run-time knowledge/memory" of a client application.
 * 
 * Stores the referenced/un-changed/cached "state-of-the-world" in terms of both 
 * instances and walks.
 */
  public class Cache extends NodeCache{

  /**
   * @param meta The meta-data for the enclosing session.
   * @param base The base - contains definitions for all top-level concept instances.
   * All instances of concepts defined in the base are available to all clients and applications.
   */
    public Cache(IMeta meta, IBase base) {
      super(meta, base);
      }

    /**
     * Retrieve the {@link INode} relative to the interface supplied.
     * This implementation iterates the aspects of the instance 
     * and attempts to match <code>face</code> to the cached interface of each aspect.
     * @param key The node instance.
     * @param face The interface to get the corresponding node for.
     * @return <code>null</code> if no aspect with a cached interface
     * corresponding to the {@link Interface} supplied can be found; else a corresponding {@link INode}.
     */
   @Override
    public INode getAspect(IKey key, Interface face) {
    // A CacheOutOfSync while reading aspects is treated as "no match", so callers see null instead
    // of an exception.
    try{
      IKey[] aspects = getAspects(key);
      // The first aspect whose cached interface equals face wins; later matches are never
      // examined.
      for(IKey aspect:aspects)
        if(face.equals(iifCachedFace(aspect)))
          return assertedNode(aspect);
    }
    catch(CacheOutOfSync disassociated){}
    return null;
    }

   /**
    * {@inheritDoc}
    */
    @Override
    public void addCacheListener(ICache.IListener cl, boolean weak) {
    listeners.add(cl, weak);
    }

   /**
    * {@inheritDoc}
    */
    @Override
    public void removeCacheListener(ICache.IListener cl) {
    listeners.remove(cl);
    }
    
   /**
    * {@inheritDoc}
    * @return true.
    */
    @Override
    public boolean isReadOnly() {
    return true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns a read-only view of the keys of all the instances in this cache.
     */
    @Override
    public Collection<IKey> getWalks() {
    // Walks and nodes are the same view here: both expose the key set of cube, wrapped so callers
    // cannot remove entries through it.
    return Collections.unmodifiableSet(((AbstractMap)cube).keySet());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWalk(IKey cid){
      return cube.containsKey(cid);
    }

   /**
    * {@inheritDoc}
    */
   @Override
    public Collection<IKey> getNodes() {
      return Collections.unmodifiableSet(((AbstractMap)cube).keySet());
      }

   /**
    * {@inheritDoc}
    */
   @Override
    public Collection<IKey> getNodes(IFilter filter) {
      // The filter is cast to the query filter type, so a filter of any other implementation fails
      // with a ClassCastException.
      return new KeySet(this).add(((AbstractMap)cube).keySet()).subset((za.co.pelvito.iquery.IFilter)filter);
    }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isAspect(IKey key){
     return getSuper(key) != null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isEdge(IKey key){
     // An empty hyper array counts as not an edge, same as null.
     return getHyper(key) != null && getHyper(key).length > 0;
   }

 /**
  * Unsupported in implementation.
  * 
  */
   @Override
    public IKey addNode(IKey sid) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

   /**
    * {@inheritDoc}
    */
   @Override
    public IKey removeNode(IKey key) {
    // Throws a NullPointerException if deleteNode returns null for an unknown key.
    return super.deleteNode(key).getKey();
    }

 /**
  * Unsupported in implementation.
  * 
  */
   @Override
    public IKey addWalk(IKey cid) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

 /**
  * {@inheritDoc}
  */
   @Override
    public IKey addAspect(IKey aid, IKey sid) {
    assign(aid, sid, getHyper(aid));
    return aid;
    }

 /**
  * {@inheritDoc}
  */
  @Override
    public IKey updateAspect(IKey aid, IKey sid) {
    assign(aid, sid, getHyper(aid));
    return aid;
    }

 /**
  * {@inheritDoc}
  */
   @Override
    public IKey removeAspect(IKey aid) {
    // Removing an aspect clears only its super key; its hyper keys are kept.
    assign(aid, null, getHyper(aid));
    return aid;
    }

 /**
  * {@inheritDoc}
  */
   @Override
    public IKey addEdge(IKey sid, IKey... hyps){
    assign(sid, getSuper(sid), hyps);
    return sid;
    }

 /**
  * {@inheritDoc}
  */
   @Override
    public IKey removeEdge(IKey xid){
    // Removing an edge clears only its hyper keys; the super key is kept.
    assign(xid, getSuper(xid), null);
    return xid;
    }

 /**
  * {@inheritDoc}
  */
    @Override
    public IKey updateEdge(IKey xid, IKey... hyps){
    assign(xid, getSuper(xid), hyps);
    return xid;
    }

 /**
  * Appends the anchor keys to the hyper keys of <code>sid</code>.
  * @return the resulting hyper keys.
  */
    @Override
    public IKey[] addVertex(IKey sid, IKey... anchor){
    // Passing -1 as the position appends, e.g. hypers [a, b] plus anchor [c] give [a, b, c].
    IKey[] hyps = (IKey[])Utils.ArrayAdd(getHyper(sid), -1, anchor, IKey.class);
    assign(sid, getSuper(sid), hyps);
    return hyps;
    }

   /**
    * Unsupported in implementation.
    * {@inheritDoc}
    */
   @Override
    public Map setAtoms(IKey sid, Map map) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

   /**
    * {@inheritDoc}
    */
   @Override
    public Object setAtom(IKey sid, Object atom, Object value) {
    try{
    // The atom is looked up by the string form of the supplied object on the node's asserted
    // interface.
    IAtom a = assertedFace(sid).getAtom(atom.toString());
    return set(sid, a, value);
    }
    catch(CacheOutOfSync disassociated){throw new RuntimeException(disassociated);}
    }
  
}
