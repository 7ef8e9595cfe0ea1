package za.co.pelvito;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import za.co.pelvito.base.BaseException;
import za.co.pelvito.base.ICube;
import za.co.pelvito.base.Task;
import za.co.pelvito.cache.IDelta;
import za.co.pelvito.cache.INodeDelta;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.ipc.IMessage;
import za.co.pelvito.iquery.IQuery;
import za.co.pelvito.net.INet;

public interface IBase extends INet.INode, INet.IKeyHandler
{
  /**
   * Sentinel for a version not yet known.
   */
  public static final int VERSION_UNDEFINED = -1;

  /**
   * Shared static registry keyed by name; a plain HashMap, so concurrent writers need outside
   * locking.
   */
  static public final HashMap<String,IBase> Bases = new HashMap<String, IBase>();
  
  /**
   * Get the latest version number
   * @return int
   * @throws BaseException
   */
  public int getVersion() throws BaseException;
  
  /**
   * Get the variant for a single, distinct IKey
   * @param key IKey
   * @return Future<ICube>
   * @throws BaseException
   */
  public Future<ICube> getVariant(IKey key) throws BaseException;

  /**
   * Get the variant list for distinct key(s)
   * @param keys IKey[]
   * @return Future<ICube>
   * @throws BaseException
   */
  public Future<ICube> getVariants(IKey... keys) throws BaseException;

   /**
   * Get the interface IDs for distinct keys
   * @param keys IKey[]
   * @return Future<ICube>
   * @throws BaseException
    */
  public Future<ICube> getIIDs(IKey... keys) throws BaseException;

  /**
   * Get the Interfaces for distinct or random keys
   * @param keys IKey
   * @return Future<ICube>
    */
  public Future<ICube> getXIDs(IKey... keys) throws BaseException;
  /**
   * Get rows referencing any rows identified by the keys
   * @param keys IKey[]
   * @return Future<ICube>
   */
  public Future<ICube> getReferences(IKey... keys) throws BaseException;

  /**
   * Get, or generate, an IKey for the key object
   * @param object Object
   * @return IKey
   */
  public IKey getKey(Object object) throws BaseException;

  /**
   * Generate new IKey for the Interface
   * @param iKey Interface
   * @return IKey
   */
  public IKey getNextKey(Interface iKey) throws BaseException;

  /**
   * Has this MetaNode been registered in the base
   * @param metaNode MetaNode
   * @return boolean
   */
  public boolean isRegistered(IMetaNode metaNode) throws BaseException;

  /**
   * Parse the query
   */
  public Callable<ICube> prepare(IQuery query, Object... args) throws BaseException;

  /**
   * Submit the query to base's queue
   * @param mq IQuery
   * @return Future<ICube>
   * @throws BaseException
   */
  public Future<ICube> submit(IQuery mq, Object... args) throws BaseException;

  /**
   * Execute the query and return Cube
   * @param mq IQuery
   * @return ICube
   * @throws BaseException
   */
  public ICube execute(IQuery mq, Object... args) throws BaseException;

  /**
   *
   * @param delta IDelta
   * @return Task
   */
  public Task save(IDelta delta) throws BaseException;

  /**
   * Build the delta for the message
   * @param message IMessage
   * @return INodeDelta
   * @throws BaseException
   */
  public INodeDelta getDelta(IMessage message) throws BaseException;

  /**
   * Shutdown sequence
   */
  void shutdown() throws BaseException;
}
