package za.co.pelvito.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import za.co.pelvito.IKey;
import za.co.pelvito.util.Log;

/**
 * This class manages garbage collection of, and a central instance repository for,
 * {@link IKey}s.
 *  Overview
 *  The main aims are to provide the following;
 *  All references to the same instance return the same object instance.
 *  Provide for the weak caching of instances. 
 *  (Hopefully) allow for the collection of stale instances without using
 *  the finalize method or requiring use of a mark and sweep.
 */
public class Collector {

  private final ConcurrentHashMap<IKey, WeakKeyReference> weakKeys = new ConcurrentHashMap(); 
  private       ReferenceQueue<IKey>                      queue    = new ReferenceQueue(); 
  ReentrantReadWriteLock collector = new ReentrantReadWriteLock();
  ReentrantReadWriteLock.ReadLock readLock = collector.readLock();
  ReentrantReadWriteLock.WriteLock writeLock = collector.writeLock();

  private Map cube = null;

  public Collector(Map cube){
    this.cube = cube;
    startCollector();
  }

static class WeakKeyReference extends SoftReference<IKey>{
  
  IKey key = null;//Used to access cube during collection.

  public WeakKeyReference(IKey key, ReferenceQueue q){
    super(key, q);
    this.key = key.clone();
  }
}
  
  /**
   * The <code>IKey</code> returned is not (currently) guaranteed to be the same instance as a previous request 
   * for the same instance. Use this IKey instance to make subsequent calls until it has been collected.
   * @param inUse The IKey to weakly cache.
   * @return a clone of inUse iff not already held else the previously weakly cached IKey.
   */
  public IKey stickyKeyorig(IKey inUse){
    WeakKeyReference weakRef = weakKeys.get(inUse); 
    IKey ref;
    if(weakRef == null){
      // Not atomic: two threads may both put, and the later clone replaces the earlier one.
      weakKeys.put(inUse, new WeakKeyReference(ref = inUse.clone(), queue));
    }
    else{
      ref = weakRef.get();
      if(ref==null)
        weakKeys.put(inUse, new WeakKeyReference(ref = inUse.clone(), queue));
    }
    return ref;    
  }
  
  /**
   * The <code>IKey</code> returned is not (currently) guaranteed to be the same instance as a previous request 
   * for the same instance. Use this IKey instance to make subsequent calls until it has been collected.
   * @param inUse The IKey to weakly cache.
   * @return a clone of inUse iff not already held else the previously weakly cached IKey.
   */
  public IKey stickyKey(IKey inUse){
    WeakKeyReference weakRef = weakKeys.get(inUse); 
    IKey ref;
    // A fresh clone is made when nothing is held or the held referent has been collected.
    if(weakRef == null || (ref = weakRef.get()) == null){
      int i = 0;
      // The read lock lets many callers run together while keeping the collector thread, which
      // takes the write lock, from removing entries mid-insert.
      readLock.lock();
      try{
        ref = inUse.clone();
        WeakKeyReference candidate = new WeakKeyReference(ref, queue);
        // putIfAbsent decides the race: only one candidate becomes the held reference for this
        // key.
        WeakKeyReference replaced = weakKeys.putIfAbsent(inUse, candidate);
        if(replaced == null)
          return ref;
        // Retry a bounded number of times while the held reference keeps being collected.
        while(i++<10){
          IKey held = replaced.get();
          if(held != null)
            return held;
          // Replace only if the stale reference is still the one mapped, so a concurrent winner is
          // not overwritten.
          if(weakKeys.replace(inUse, replaced, candidate))
            return ref;
          replaced = weakKeys.get(inUse);
        }
          // After ten collected-and-replaced rounds the key is given up on rather than looping
          // forever.
          throw new CacheException("The reactor cache collector cannot obtain a sticky key.\n"+ 
                                          "This is probably due to very rapidly collected WeakReferences as a result of extremely limited resource availablity.\n"+
                                          "More memory might help...", null);
        }
      finally{ readLock.unlock(); }
    }
    return ref;    
  }
  
  /**
   * @param inUse The IKey to look up.
   * @return inUse, or a clone of it iff inUse is itself the weakly cached IKey.
   */
  public IKey weakKey(IKey inUse){
    WeakKeyReference ref = weakKeys.get(inUse);
    // Hands out a clone so the caller never holds the cached referent, which would keep it from
    // being collected.
    if(ref!=null && ref.get()==inUse)
      inUse = inUse.clone();
    return inUse;
  }

  /**
   * Remove stale keys (garbage collected keys) and the associated hashtable entries.
   */
  private void removeStaleKeys(){   
    try{
      // remove() blocks until a reference is enqueued, so this loop runs for the life of the
      // daemon thread.
      for (WeakKeyReference weak; (weak = (WeakKeyReference)this.queue.remove()) != null; ) {
        writeLock.lock();
        try{
          // Only remove when the mapping still points at this dead reference; a newer reference
          // for the same key must stay.
          if(weakKeys.get(weak.key) == weak){//sanity
            weakKeys.remove(weak.key);
            // The cube entry is dropped together with the key, so collected keys take their cached
            // state with them.
            cube.remove(weak.key);
          }
          else{
            Log.Trace("Key, "+weak.key+", seems to have been recached after having been garbage collected!");
          }
        }
        finally{
          writeLock.unlock();
        }//end finally
      }//end for
    }//end try
    catch (InterruptedException ex) {
      throw new CacheException("", ex);
    }
  }

  private void startCollector(){
    Thread t = new Thread(){
      @Override
      public void run(){
        removeStaleKeys();
      }
    };
    // Daemon so the blocked collector never keeps the JVM alive.
    t.setDaemon(true);
    t.setPriority(Thread.MIN_PRIORITY+1);//Just above min!
    t.start();
  }
  
  public void clear(){
    weakKeys.clear();
    // The queue is kept, since the running collector thread waits on it; references cleared here
    // that are still enqueued no longer match weakKeys and are skipped by its sanity check.
  }
}//end Collector
