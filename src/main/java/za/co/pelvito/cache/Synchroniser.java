/*
 * Receives cache synchronisation messages, applies each node delta to the session's local Cache,
 * and then fires the matching created, updated or deleted notification. Configure connects an
 * instance to a named service through Tendril, but only when the listen flag is set. After that,
 * process is called for each message and hands it to _process, which decodes a delta and branches
 * on the event id. A delta the cache cannot apply because it is out of sync usually leads to the
 * key being removed instead of an error.
 */
package za.co.pelvito.cache;

import za.co.pelvito.IBase;
import za.co.pelvito.IConfig;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.IReactor;
import za.co.pelvito.ISession;
import za.co.pelvito.ipc.IMessage;
import za.co.pelvito.ipc.ISink;
import za.co.pelvito.ipc.Services;
import za.co.pelvito.ipc.Tendril;
import za.co.pelvito.util.ArraySet;
import za.co.pelvito.util.Log;

/**
 * Listen to sync messages on local channel and update local cache to out-of-sync nodes.
 *
 */
public class Synchroniser implements ISink {
  /**
   * Config key whose value is parsed as a boolean and defaults to "False", so listening stays off
   * unless it is set.
   */
  public static final String SYNC_LISTEN = "za.co.pelvito.cacheListen";
  public static final String SYNC_SERVICE = "za.co.pelvito.dataSynchroService";

  protected ISession session = null;

  public static void Configure(IConfig config, IReactor reactor) {
    try {
      if (config != null) {
        if (Boolean.parseBoolean(config.get(SYNC_LISTEN, "False"))) {
          // The service name comes from SYNC_SERVICE and falls back to the value under
          // "DataSynchroService"; when neither is set, nothing is connected.
          String serviceName = config.get(SYNC_SERVICE, config.get("DataSynchroService"));
          if (serviceName != null) {
            Tendril.Connect(Services.Get().getService(serviceName), new Synchroniser(reactor.session()));
          }
        }
      }
    }
    catch (Exception e) {
      throw new RuntimeException("Unable to configure DataSynchronisation for reactor: "+reactor);
    }
  }

  public Synchroniser(ISession session) {
    this.session = session;
  }

  protected Cache cache() { return (Cache)this.session.cache(); }

  public void process(IMessage message) {
    // Any Exception from _process, including the RuntimeException it rethrows, is logged here and
    // not passed to the caller.
    try {
      this._process(message);
    }
    catch (Exception e) {
      Log.Warning("Synchroniser.process() failure : "+this.dumpState(message));
    }
  }

  private void _process(IMessage message) {
    // The IBase object carried in the message under its class name decodes the delta; a null delta
    // means the message is ignored.
    INodeDelta delta = ((IBase)message.get(IBase.class.getName())).getDelta(message);
    if (delta != null) {
      try {
        // atom update
        if (message.getEventID() == 2L) {
          try {
            this.syncOnAtomUpdate(delta);
            this.cache().fireUpdated(delta.key());
          }
          catch (CacheOutOfSync e) {
            Log.Warning("Synchroniser.process() failure : "+this.dumpState(message));
            // The stale entry is removed and no update event fires for it.
            this.cache().removeKey(delta.key());
          }
        }
        // node insert
        else if (message.getEventID() == 4L) {
          try {
            this.syncOnNodeInsert(delta);
            this.cache().fireCreated(delta.key());
          }
          catch (CacheOutOfSync e) {
          }
        }
        // node update
        else if (message.getEventID() == 5L) {
          try {
            this.syncOnNodeUpdate(delta);
            // Super and hyper keys are notified before the node itself, so listeners on related
            // nodes also hear of the change.
            this.fireNodeDelta(delta);
            this.cache().fireUpdated(delta.key());
          }
          catch (CacheOutOfSync e) {
            Log.Warning("Synchroniser.process() failure : "+this.dumpState(message));
            this.cache().removeKey(delta.key());
          }
        }
        // node delete
        else if (message.getEventID() == 6L) {
          // The cached node is read before syncOnNodeDelete removes the key, so fireDeleted can
          // still pass it to listeners.
          INode node = this.cache().iifCachedNode(delta.key());
          this.syncOnNodeDelete(delta);
          this.cache().fireDeleted(delta.key(), node);
        }
      }
      catch (Exception e) {
        Log.Error(this.dumpState(message));
        throw new RuntimeException(this.getClass().getName()+".process() failure!", e);
      }
    }
  }

  protected String dumpState(IMessage message) {
    StringBuilder builder = new StringBuilder();
    builder.append(message.toString());
    return builder.toString();
  }

  protected void fireNodeDelta (INodeDelta delta) {
    // Gathers the old and new super keys and every old and new hyper key, and fires an update for
    // each non-null one; a move from super A to super B notifies both A and B.
    ArraySet<IKey> keys = new ArraySet<IKey>();
    keys.add(null);
    keys.add(delta.oldsuper());
    keys.add(delta.newsuper());
    if (delta.oldhyper() != null) {
      for (IKey key : delta.oldhyper())
        keys.add(key);
    }
    if (delta.newhyper() != null) {
      for (IKey key : delta.newhyper())
        keys.add(key);
    }

    for (IKey key : keys) {
      if (key != null) {
        this.cache().fireUpdated(key);
      }
    }
  }

  protected void syncOnAtomUpdate(INodeDelta delta) throws CacheOutOfSync {
    this.cache().assertedStore(delta.key());
  }

  protected void syncOnNodeInsert(INodeDelta delta) throws CacheOutOfSync {
    this.cache().assertedStore(delta.key());
    this.cache().syncNode(delta);
  }

  protected void syncOnNodeUpdate(INodeDelta delta) throws CacheOutOfSync {
    this.cache().assertedStore(delta.key());
    this.cache().syncNode(delta);
  }

  protected void syncOnNodeDelete(INodeDelta delta) throws CacheOutOfSync {
    this.cache().syncNode(delta);
    this.cache().removeKey(delta.key());
  }

}
