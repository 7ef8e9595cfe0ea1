/*
 * Fans requests out across a list of registered IBase instances and merges their answers into one
 * CompoundFuture. Key based calls group the keys by the base found in each key's leaf, then send
 * each group only to that base. Query submission sends a clone of the query to every base. save
 * starts every base's task and runs it on that base's executor, then commits all of them or rolls
 * all of them back.
 */
package za.co.pelvito.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import za.co.pelvito.IBase;
import za.co.pelvito.IKey;
import za.co.pelvito.Interface;
import za.co.pelvito.cache.IDelta;
import za.co.pelvito.cache.INodeDelta;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.ipc.IMessage;
import za.co.pelvito.iquery.IQuery;
import za.co.pelvito.net.INet;

/**
 * <p>
 * CompoundBase is an IBase that holds on to several registered IBase instances.
 * <ol><li>Key based requests are sent to the {@link IBase} that owns
 * each key.</li>
 * <li>Other queries are submitted as a broadcast</li></ol>
 * </p>
 */
public class CompoundBase extends Base {

    /**
     * Registered bases in insertion order; addBase skips a base that is already present.
     */
    ArrayList<IBase> bases;

    public CompoundBase() {
        bases = new ArrayList<IBase>();
    }

    @Override
    public int getVersion() {
        // Reports -1 whatever the member bases report.
        return -1;
    }

    public final Iterable<IBase> getBases() {
        return bases;
    }

    public void addBase(IBase base) {
        if (!bases.contains(base)) {
            bases.add(base);
        }
    }

    public void removeBase(IBase base) {
        bases.remove(base);
    }

    protected final IBase getBase(IKey key) {
        // A key is owned by the base found as its leaf, and any other leaf gives null, so
        // getVariant needs the leaf to be an IBase.
        if(key.leaf() instanceof IBase){
            return (IBase) key.leaf();
        }
        return null;
    }

    /**
     * Groups the keys by the IBase that owns them.
     * @param keys
     * @return  
     */
    public HashMap<Object, ArrayList<IKey>> splitKeys(IKey... keys) {
        HashMap<Object, ArrayList<IKey>> map = new HashMap<Object, ArrayList<IKey>>();
        ArrayList<IKey> list;
        for (IKey key : keys) {
            // getBase is called again when a new group starts. Order inside a group follows the
            // input, so keys k1(A), k2(B), k3(A) give A to [k1, k3] and B to [k2]. Keys without an
            // owning base share the null group.
            if ((list = map.get(getBase(key))) == null) {
                map.put(getBase(key), list = new ArrayList<IKey>());
            }
            list.add(key);
        }
        return map;
    }
    
    public HashMap<Object, IKey[]> arrayMap(HashMap<Object, ArrayList<IKey>> map){
        HashMap<Object, IKey[]>result= new HashMap<Object, IKey[]>();
        for(Object base:map.keySet()){
            // Each list becomes an array of exactly its size.
            result.put(base, map.get(base).toArray(new IKey[map.get(base).size()]));
        }
        return result;
        
    }

    @Override
    public Future<ICube> getVariant(IKey key) throws BaseException {
        return getBase(key).getVariant(key);
    }

    @Override
    public Future<ICube> getVariants(IKey... keys) throws BaseException{
        CompoundFuture cf = new CompoundFuture();
        HashMap<Object, IKey[]> map = arrayMap(splitKeys(keys));
        // Only groups whose owner is in the registered list are requested, in registration order,
        // and each owner gets one call carrying all its keys.
        for (IBase base : getBases()) {
            if (map.containsKey(base)) {
                cf.add(base.getVariants(map.get(base)));
            }
        }
        return cf;
    }

    @Override
    public Future<ICube> getIIDs(IKey... keys) throws BaseException{
        CompoundFuture cf = new CompoundFuture();
        HashMap<Object, IKey[]> map = arrayMap(splitKeys(keys));
        // Same grouping and dispatch as getVariants.
        for (IBase base : getBases()) {
            if (map.containsKey(base)) {
                cf.add(base.getIIDs(map.get(base)));
            }
        }
        return cf;
    }

    @Override
    public Future<ICube> getXIDs(IKey... keys) throws BaseException{
        CompoundFuture cf = new CompoundFuture();
        HashMap<Object, IKey[]> map = arrayMap(splitKeys(keys));
        // Same grouping and dispatch as getVariants.
        for (IBase base : getBases()) {
            if (map.containsKey(base)) {
                cf.add(base.getXIDs(map.get(base)));
            }
        }
        return cf;
    }

    @Override
    public Future<ICube> getReferences(IKey... keys) throws BaseException {
        CompoundFuture cf = new CompoundFuture();
        HashMap<Object, IKey[]> map = arrayMap(splitKeys(keys));
        // Same grouping and dispatch as getVariants.
        for (IBase base : getBases()) {
            if (map.containsKey(base)) {
                cf.add(base.getReferences(map.get(base)));
            }
        }
        return cf;
    }

    @Override
    public IKey getNextKey(Interface mSymbol) throws BaseException{
        throw new UnsupportedOperationException("This operation cannot be performed on a CompoundBase!");
    }

    @Override
    public IKey getKey(Object key) throws BaseException{
        throw new UnsupportedOperationException("This operation cannot be performed on a CompoundBase!");
    }

    @Override
    public IKey getKey(Object key, INet.IContext context) {
        throw new UnsupportedOperationException("This operation cannot be performed on a CompoundBase!");
    }

    public IKey parseID(Object value) throws BaseException{
        throw new UnsupportedOperationException("This operation cannot be performed on a CompoundBase!");
    }

    @Override
    public Callable<ICube> prepare(IQuery query, Object... parameters) throws BaseException {
        // submit is overridden and does not call prepare, and the inherited execute goes through
        // that overridden submit.
        throw new BaseException("Not supported", null);
    }

    /**
     * Submits a copy of the query to every registered IBase.
     * @param query
     * @param parameters
     * @return 
     */
    @Override
    public Future<ICube> submit(IQuery query, Object... parameters) {
        CompoundFuture cf = new CompoundFuture();
        for (IBase base : getBases()) {
            // Each base gets its own clone of the query but shares the parameter array. The
            // inherited execute waits on this compound future, so its result merges every base's
            // cube.
            cf.add(base.submit(query.clone(), parameters));
        }
        return cf;
    }

    /**
     * Runs the save task of every registered IBase, commits all of them
     * when they succeed and rolls all of them back otherwise.
     * @param delta
     * @return 
     * @throws BaseException 
     */
    @Override
    public Task save(IDelta delta) throws BaseException{
        ArrayList<Task> list = new ArrayList<Task>();
        CompoundFuture future = new CompoundFuture();
        try {
            for (IBase b : getBases()) {
                // The task is started before it is submitted. The cast to Base requires every
                // registered IBase to extend Base so that its executor can be reached.
                list.add(b.save(delta));
                list.get(list.size() - 1).start();
                future.add(((Base) b).getExecutor().submit((Callable)list.get(list.size() - 1)));
            }
            // Waits for every task in registration order, and the first failure goes to the catch
            // block.
            future.get();
            for (Task t : list) {
                t.commit();
            }
            return null;
        } catch (Exception e) {
            // On failure every part is cancelled and every task already created is rolled back,
            // including tasks that finished. A base whose save was never reached has no task in
            // the list.
            future.cancel(true);
            for (Task t : list) {
                t.rollback();
            }
            throw new BaseException("CompoundBase.save() failure!",e);
        }
    }
    
    @Override
    public INodeDelta getDelta(IMessage message) throws BaseException{
        throw new UnsupportedOperationException("CompoundBase.getDelta() is not supported yet.");
    }

    @Override
    public void shutdown() throws BaseException{
        // Shuts the bases down in order; an exception from one stops the rest.
        for (IBase b : getBases()) {
            b.shutdown();
        }
    }

    @Override
    public boolean isRegistered(IMetaNode metaNode) throws BaseException{
        // True as soon as any registered base reports the node registered.
        for (IBase base : bases) {
            if (base.isRegistered(metaNode)) {
                return true;
            }
        }
        return false;
    }

    public Future<ICube> getAny(String theValue, String theKeyword) throws BaseException{
        throw new UnsupportedOperationException("This operation cannot be performed on a CompoundBase!");
    }
}
