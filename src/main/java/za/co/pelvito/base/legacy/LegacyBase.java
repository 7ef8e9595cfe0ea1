/*
 * Lets a legacy SQL store take part in the reactor key space, where a key whose id is a Tuple
 * carries a class id plus the natural key values. The constructor swaps the inherited meta and
 * builder for the legacy MetaData and Builder, which later methods downcast to. Batch lookups keep
 * only local keys, group them by resolved Interface and merge one submitted query per group into a
 * CompoundFuture. getReactorKey and getLegacyKey map between the two key spaces with single-row
 * queries on a borrowed data source, released in finally.
 */
package za.co.pelvito.base.legacy;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import za.co.pelvito.IBase;
import za.co.pelvito.IConfig;
import za.co.pelvito.IContext;
import za.co.pelvito.IKey;
import za.co.pelvito.IReactor;
import za.co.pelvito.Interface;
import za.co.pelvito.base.BaseException;
import za.co.pelvito.base.CompoundBase;
import za.co.pelvito.base.CompoundFuture;
import za.co.pelvito.base.ICube;
import za.co.pelvito.base.sql.SQLBase;
import za.co.pelvito.base.sql.SQLDataSource;
import za.co.pelvito.cache.Delta;
import za.co.pelvito.cache.INodeDelta;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.ipc.IMessage;
import za.co.pelvito.ipc.ReactorMessage;
import za.co.pelvito.iquery.IQuery;
import za.co.pelvito.net.INet;
import za.co.pelvito.net.Key;

/**
 * This Base allows legacy databases to participate in REACTOR context. Natural keys are contained within
 * Tuple keys.
 * @see SQLBase
 */

public class LegacyBase extends SQLBase implements INet.IKeyHandler
{
    /**
     * Matched by object identity in getLegacyBase to find the LegacyBase that wraps a given
     * context leaf.
     */
    public IBase reactorBase = null;
    public LegacyBase(IConfig config, IMetaBase meta, IBase base)
    {
        super(config, meta);
        // Must follow super so that these replace the inherited meta and builder; the casts to
        // MetaData and Builder elsewhere depend on it.
        this.meta = new MetaData(this, meta, "legacy");
        this.builder = new Builder(this);
        reactorBase = base;
    }

    /**
     * Groups keys by their class, keeping input order inside each group; one unresolvable key
     * makes getCID throw and aborts the whole split.
     */
    protected HashMap<Interface, ArrayList<IKey>> splitKeys(IKey... keys)
    {
        HashMap<Interface, ArrayList<IKey>> _keys = new HashMap<Interface, ArrayList<IKey>>();

        for (IKey key : keys) {
            Interface cid = getCID(key);

            ArrayList<IKey> ids = _keys.get(getCID(key));
            if (ids == null)
                _keys.put(cid, ids = new ArrayList<IKey>());

            ids.add(key);
        }

        return _keys;
    }

    /**
     * inScope keeps only keys local to this base and hasLink keeps only Tuple ids, so
     * filterKeys(true, false, k) keeps local keys of any id type; empty input gives an empty
     * array.
     */
    protected IKey[] filterKeys(boolean inScope, boolean hasLink, IKey[] keys)
    {
        ArrayList<IKey> ids = new ArrayList<IKey>();

        for(IKey id : keys)
            if ((!inScope || id.isLocal(this)) && (!hasLink || isTuple(id)))
                ids.add(id);

        return ids.toArray(new IKey[ids.size()]);
    }

    private boolean isTuple(IKey key)
    {
        return key.id() instanceof Tuple;
    }

    private Interface getCID(IKey key) throws BaseException
    {
        try {
            // A Tuple carries its class id, which is looked up in meta; any other key falls back
            // to the interface asserted in the session cache.
            if (isTuple(key))
                return meta.getInterface(((Tuple) key.id()).cid());
            else {
                return getReactor().session().cache().assertedFace(key);
            }
        } catch (Exception e) {
            throw new BaseException("LegacyBase: Unable to get CID for: " + key,e);
        }
    }

    @Override
    public Future<ICube> getVariant(IKey key) throws BaseException
    {
        try {
            // The query is chosen by the key's class and its arguments come from the builder.
            return submit(getQuery(getCID(key)), builder.getKeyArray(key));
        } catch (BaseException e) {
            throw new BaseException("LegacyBase: Unable to obtain instance for key: " + key, e);
        }
    }

    @Override
    public Future<ICube> getVariants(IKey... keys) throws BaseException
    {
        try {
            CompoundFuture future = new CompoundFuture();
            // Only local Tuple keys pass; if none do, the CompoundFuture is returned with no
            // parts.
            HashMap<Interface, ArrayList<IKey>> splits = splitKeys(filterKeys(true, true, keys));

            // One query is submitted per class, each over just that class's keys.
            for(Interface cid : splits.keySet())
                future.add(submit(getQuery(cid), builder.getKeyArray(splits.get(cid).toArray(new IKey[splits.get(cid).size()]))));

            return future;
        } catch (BaseException e) {
            throw new BaseException("LegacyBase: Unable to obtain instances for keys: " + Arrays.toString(keys), e);
        }
    }

    @Override
    public Future<ICube> getIIDs(IKey... keys) throws BaseException
    {
        try {
            // Unlike getVariants, the keys are neither filtered nor split; they all go to one
            // query.
            return submit(getQuery("za.co.pelvito.base.sql.QRY_IIDS"), builder.getKeyArray(keys));
        } catch (BaseException e) {
            throw new BaseException("LegacyBase: Unable to obtain IIDs for keys: " + Arrays.toString(keys), e);
        }
    }

    @Override
    public Future<ICube> getXIDs(IKey... keys) throws BaseException
    {
        try {
            CompoundFuture future = new CompoundFuture();
            // Keys need not be Tuples here, and one query is submitted for each context of a class
            // that carries the legacy extension.
            HashMap<Interface, ArrayList<IKey>> splits = splitKeys(filterKeys(true, false, keys));
            for(Interface cid : splits.keySet())
                if (cid != null)
                    for(IContext context : cid.getContexts()) {
                        if (context.getExtension(((MetaData) meta).getExtension()) != null) {
                            IQuery query = getQuery("za.co.pelvito.base.sql.QRY_XIDS" + context);
                            // The per-context query is given SQL only when the builder has none
                            // for it yet.
                            if (builder.getQuerySQL(query) == null)
                                ((Builder) builder).buildXIDsQuery(query, context);
                            future.add(submit(query, builder.getKeyArray(splits.get(cid).toArray(new IKey[splits.get(cid).size()]))));
                        }
                    }
            return future;
        } catch (Exception e) {
            throw new BaseException("LegacyBase: Unable to obtain XIDs for keys: " + Arrays.toString(keys), e);
        }
    }

    @Override
    public Future<ICube> getReferences(IKey... keys) throws BaseException
    {
        try {
            return submit(getQuery("za.co.pelvito.base.sql.QRY_REFERENCES"), builder.getKeyArray(keys));
        } catch (BaseException e) {
            throw new BaseException("LegacyBase: Unable to obtain Referents for keys: " + Arrays.toString(keys), e);
        }
    }

    @Override
    public IKey getNextKey(Interface cid) throws BaseException
    {
        // Key allocation is not supported; every call throws.
        throw new UnsupportedOperationException("This operation cannot be performed on a CompoundBase!");
    }

    @Override
    public IKey getKey(Object id) throws BaseException
    {
        if (id == null)
            return null;

        try {
            return inet.getKey(id, this);
        } catch (Exception e) {
            throw new BaseException("LegacyBase: Cannot get key: " + id, e);
        }
    }

    @Override
    public IKey getKey(Object key, INet.IContext context)
    {
        return (key==null) ? null : new Key(parseID(key), context, false);
    }

    @Override
    public Tuple parseID(Object key)
    {
        // Accepts a Tuple as is or parses its string form, for example "(7,15)".
        return (Tuple) ((key instanceof Tuple) ? key :  Tuple.Parse(key.toString()));
    }

    @Override
    public Callable<ICube> prepare(IQuery query, Object... args) throws BaseException
    {
        try {
            // LegacyTask turns result sets into legacy Cube instances.
            return new LegacyTask(this, query, args);
        } catch (Exception e) {
            throw new BaseException(null, e);
        }
    }


    public IKey getKey(Interface cid, Object id)
    {
        // Pairs the natural id with the base id asserted for the class.
        return getKey(new Tuple(meta.assertedBaseID(cid), id));
    }

    /**
     * Gets a REACTOR key based on the natural key provided.
     *
     * @param cid      - The type of entity whose key is required
     * @param id       - The natural entity ID
     * @return       a IKey
     * @throws BaseException - If no key can be obtained
     */
    public IKey getReactorKey(Interface cid, long id) throws BaseException
    {
        Long baseid = null;
        Long reactid = null;

        // reactid stays null when the class has no legacy storage, giving a key of Tuple(baseid,
        // null).
        SQLDataSource source = null;;
        try {
            if (((MetaData) meta).getStorage(cid) != null) {
                source = getDataSource();
                PreparedStatement stmt = source.getStatement(((Builder) builder).getReactorKeySQL(cid));

                stmt.setLong(1, id);
                // The result of next() is ignored, so an empty result makes getLong throw, and
                // that is wrapped below. With id 42 and a first column of 1007, the key becomes
                // Tuple(baseid, 1007).
                source.executeQuery(stmt).next();
                reactid = stmt.getResultSet().getLong(1);
                stmt.getResultSet().close();
            }
            baseid = meta.assertedBaseID(cid);
            return getKey(new Tuple(baseid, reactid));
        } catch (Exception e) {
            throw new BaseException("Unable to determine the reactor key for: " + cid.id() + " : " + id, e);
        } finally {
            // No data source is taken when the class has no legacy storage.
            if (source != null) releaseDataSource(source);
        }
    }

    /**
     * Gets a legacy key based on the REACTOR natural key provided.
     *
     * @param ckey      - The REACTOR natural key
     * @return       the entity id
     * @throws BaseException - If no key can be obtained
     */
    public Object getLegacyKey(IKey ckey) throws BaseException
    {
        Object key = null;

        SQLDataSource source = null;;
        try {
            Interface cid = getCID(ckey);
            if (((MetaData) meta).getStorage(cid) != null) {
                source = getDataSource();
                PreparedStatement stmt = source.getStatement(((Builder) builder).getLegacyKeySQL(cid));

                // The key's SQL string must parse as a long; otherwise NumberFormatException is
                // raised and wrapped below.
                stmt.setLong(1, Long.valueOf(builder.toSQLString(ckey)));
                source.executeQuery(stmt).next();
                key = stmt.getResultSet().getObject(1);
                stmt.getResultSet().close();
            }

            // Null when the class has no legacy storage.
            return key;
        } catch (Exception e) {
            throw new BaseException("Unable to determine the legacy key for: " + ckey, e);
        } finally {
            if (source != null)
                releaseDataSource(source);
        }
    }

    /**
     * Returns the context leaf if it is a LegacyBase; otherwise it scans the members of a compound
     * reactor base for one whose reactorBase is that same leaf. It returns null when nothing
     * matches or when the reactor base is not compound.
     */
    public static LegacyBase getLegacyBase(IKey.IContext context)
    {
        IReactor reactor = context.node(IReactor.class);

        Object base = context.leaf();

        if (base instanceof LegacyBase)
            return (LegacyBase) base;
        else
            if (reactor.base() instanceof CompoundBase)
                for(IBase b : ((CompoundBase) reactor.base()).getBases())
                    if (b instanceof LegacyBase)
                        if (((LegacyBase) b).reactorBase == base)
                            return (LegacyBase) b;

        return null;
    }

    public INodeDelta getDelta(IMessage message) throws BaseException
    {
        // Only a ReactorMessage yields a delta, keyed by the message's class id and id; any other
        // message gives null.
        if (message instanceof ReactorMessage) {
            ReactorMessage rm = (ReactorMessage) message;
            return new Delta.SynchroNode(getKey(new Tuple(rm.getCID(), rm.getID())), meta.getInterface(rm.getCID()), null, null, null, new IKey[0]);
        } else
            return null;
    }

}
