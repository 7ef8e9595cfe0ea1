package za.co.pelvito.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import za.co.pelvito.IAtom;
import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.base.ICube;
import za.co.pelvito.util.Log;

  public  abstract class DeltaCache extends Cache{

    protected ICache superCache = null;

  public DeltaCache(ICache cache){
    // Shares meta and base with the wrapped cache; sticky and weak keys, node caching and stores
    // are delegated to it.
    super(cache.meta(), cache.base());
    superCache = cache;
    }

  public  Cache superCache(){
    return (Cache)  superCache;
  }

  public boolean addedLocally(IKey key){
    return false;//stub
    }

  public boolean removedLocally(IKey key){
    return false;//stub
    }
  
  @Override
  public IKey stickyKey(IKey key){
    return superCache().stickyKey(key);
  }

  @Override
  public IKey weakKey(IKey key){
    return superCache().weakKey(key);
  }


  @Override
  public void cache(ICube node){
    superCache().cache(node);
  }

  //Falls back to the super cache unless the key was added or removed locally.
  @Override
  public Object iifCachedAtom(IKey key, IAtom atom){
	Map instance = cube.get(key);
	Object value = null;
    // Missing or null values fall through; keys added or removed locally must not inherit
    // the super cache's value.
    if(instance == null || (value = instance.get(atom))==null)
      return addedLocally(key) || removedLocally(key)?null:superCache().iifCachedAtom(key, atom);
    else
	  return value==NULL?null:value;
    }

  /**
   * Returns the locally held value of the atom, else the super cache's value
   * unless the key was added locally.
   */
  @Override
  public Object assertedAtom(IKey key, IAtom atom) throws CacheOutOfSync{
    // A locally removed key fails before any lookup, even when values are still in cube.
    if(removedLocally(key))
      throw new CacheOutOfSync("Cannot assert atom("+key+", "+atom.getMetaKey()+") - has been locally removed in this DeltaCache.");
	Map instance = cube.get(key);
	Object value = instance==null?null:instance.get(atom);
    if(value != null)
      return value==NULL?null:value;
    // A locally added key has no super-cache state to fall back on.
    if(!addedLocally(key))
      return superCache().assertedAtom(key, atom);
    throw new CacheOutOfSync("Unable to obtain the value for atom: "+atom.getMetaKey()+", key: "+key, null);
    }

  /**
   * Return a Map of all the atoms for the given instance.
   * @param key the instance to return all atoms for.
   * @return iif removedLocally throws a CacheException; else return its parent Map with anything overriden in this DeltaCache
   */
  @Override
  public Map<IAtom,Object> assertedAtoms(IKey key) throws CacheOutOfSync, CacheException{
    if(removedLocally(key))
      throw new CacheException("Instance("+key+") is not cached - has been locally removed in this DeltaCache.", null);
    Map<IAtom, Object> newValues = new HashMap();
    // Super-cache values are loaded first so local values in cube override them.
    if(!addedLocally(key))
      newValues.putAll(superCache.assertedAtoms(key));
    newValues.putAll(super.assertedAtoms(key));
    return newValues;
    }

  @Override
  public INode iifCachedNode(IKey key){
    if(removedLocally(key))
      throw new CacheException("Instance("+key+") is not cached - has been locally removed in this DeltaCache.", null);
    INode in = super.iifCachedNode(key);
    if(in == null && !addedLocally(key))
      in = ((Cache)superCache).iifCachedNode(key);
    return in;
    }

  @Override
  public INode assertedNode(IKey key, int depth) throws CacheOutOfSync{
    if(removedLocally(key))
      throw new CacheOutOfSync("Cannot assert instance("+key+") - has been locally removed in this DeltaCache.");
    // Looks only at local nodes; a locally added key missing here throws instead of asking the
    // super cache.
    INode in = super.iifCachedNode(key);
    if(in == null)
      if(addedLocally(key))
        throw new RuntimeException("Cannot assert instance("+key+") - has been removed from this DeltaCache!");
      else
        in =  superCache().assertedNode(key, depth);
    return in;
    }

  @Override
  public void assertedStore(IKey... keys) throws CacheOutOfSync, CacheException{
    superCache.assertedStore(keys);
    }

   /**
    * @return node
    * Assumes checking has been done
    */
  public final INode putObject(INode node){
    // Stored under a weak copy of the key so the map does not keep the node's own key reachable.
    nodes.put(weakKey(node.getKey()), new InstanceCache.INodeReference(node));
    return node;
  }

  @Override
  public IKey[] getAspects(IKey key){
    if(removedLocally(key))
      return null;
    IKey[] XIDs = iifCachedASIDs(key);
    // Null from the local lookup defers to the super cache unless the key was added locally.
    return XIDs==null?(addedLocally(key)?null:superCache().getAspects(key)):XIDs;
  }

  @Override
  public IKey[] getEdges(IKey key){
    if(removedLocally(key))
      return null;
    IKey[] SIDs = iifCachedXIDs(key);
    return SIDs==null?(addedLocally(key)?null:superCache().getEdges(key)):SIDs;
  }

  /**
   * Loads the edges of the given keys through the super cache, skipping locally added keys.
   * @param keys
   */
    @Override
  public void loadEdges(IKey... keys){
    ArrayList<IKey> notRemoved = new ArrayList();
    // Locally added keys are skipped because the super cache has no edges for them.
    for(IKey key:keys)
      if(!addedLocally(key))
        notRemoved.add(key);
    superCache().loadEdges(notRemoved.toArray(new IKey[notRemoved.size()]));
    }

  /**
   * Ensures the edges or aspects of both supplied keys are cached before syncing.
   * @param key
   * @param atom
   * @param newValue
   * @param oldValue
   */
  @Override
  protected void syncIID(IKey key, KeyAtom atom, IKey newValue, IKey oldValue){
    // Loading the related key's edges or aspects first puts it in cube, so the superclass sync can
    // update it.
    if(newValue!=null)//Ensure in cube
      if(atom == KeyAtom.XIDS)
        getEdges(newValue);
      else
        getAspects(newValue);
    if(oldValue!=null)
      if(atom == KeyAtom.XIDS)
        getEdges(oldValue);
      else
        getAspects(oldValue);
    super.syncIID(key, atom, newValue, oldValue);
  }

  @Override
  public Object set(IKey key, IAtom atom, Object newValue){
    if(removedLocally(key))
      throw new CacheException("DeltaCache: trying to set() deleted key: "+key+", atom: "+atom+", value: "+newValue, null);
    // An empty local entry is created so the write lands in this cache, not the super cache.
    cache(key);
    return super.set(key, atom, newValue);
  }

  @Override
  public Object sync(IKey key, IAtom atom, Object newValue){
    // Unlike set, a sync on a removed key is logged and still carried out.
    if(removedLocally(key))
      Log.Error(new CacheException("DeltaCache: trying to sync() deleted key: "+key+", atom: "+atom+", value: "+newValue, null));
    cache(key);
    return super.sync(key, atom, newValue);
  }

  private void cache(IKey key){
    if(!cube.containsKey(key))
      cube.put(key, new  HashMap());
  }

  }//end DeltaCache
