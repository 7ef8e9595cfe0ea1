/*
 * Shares SQLDataSource instances among callers, with an upper bound on how many are created, and
 * offers a lazily built default pool. An idle source sits in two queues at once: poolQueue,
 * holding every idle source, and the queue for its URL in inDataSources; acquire takes it out of
 * both, and release puts it back into both after the source rolls back any open transaction.
 * Acquire prefers an idle source for the requested URL, then a new one while under maxPoolSize,
 * then discards any idle source and builds a new one in its place. poolSize counts created
 * sources, and only remove lowers it.
 */
package za.co.pelvito.base.sql;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import za.co.pelvito.IConfig;
import za.co.pelvito.util.Log;

public class SQLDataSourcePool {

    /**
     * Config key for maxPoolSize; its value is parsed as an integer and defaults to 200.
     */
    public static final String SQLDATASOURCEPOOL_MAXPOOLSIZE = "za.co.pelvito.base.sql.SQLDataSourcePool.maxPoolSize";

    private static final Object Synchro = new Object();
    /**
     * Double-checked lazy singleton: volatile publishes the fully built pool and the lock lets
     * only one be created, so the config of the first call wins and later configs are ignored.
     */
    private static volatile SQLDataSourcePool DefaultPool = null;

    public static SQLDataSourcePool DefaultPool(IConfig config) {
        if (DefaultPool == null)
            synchronized (Synchro) {
                if (DefaultPool == null)
                    DefaultPool = new SQLDataSourcePool(config);
            }
        return DefaultPool;
    }

    protected int maxPoolSize = 200;
    protected AtomicInteger poolSize = new AtomicInteger();
    protected LinkedBlockingQueue<SQLDataSource> poolQueue = new LinkedBlockingQueue<>();
    protected ConcurrentHashMap<Object, ConcurrentLinkedQueue<SQLDataSource>> inDataSources = new ConcurrentHashMap<>();

    /**
     * With a null config the default of 200 stays; a non-numeric configured value makes the
     * Integer constructor throw NumberFormatException.
     */
    public SQLDataSourcePool(IConfig config) {
        if (config != null)
            this.maxPoolSize = new Integer(config.get(SQLDATASOURCEPOOL_MAXPOOLSIZE, Integer.toString(maxPoolSize)));
    }

    public void setMaxPoolSize(int size) {
        // The limit can only grow: a size below the current one is ignored.
        this.maxPoolSize = Math.max(maxPoolSize, size);
    }

    public int getApproximateSize() {
        // Approximate because other threads may add or remove sources between this read and its
        // use.
        return poolSize.get();
    }

    public <T extends SQLDataSource> T acquireThreadLocal(SQLBase base) {
        return acquire(Thread.currentThread(), base);
    }

    /**
     * The loop has no wait: when the pool is full and nothing is idle, all three steps return null
     * and it retries at once until another thread releases a source. The owner is only logged.
     */
    public <T extends SQLDataSource> T acquire(Object owner, SQLBase base) {
        // Reuse an idle source for the same url, else add a new one, else recycle an idle one; repeat until one is found.
        SQLDataSource source = null;
        while (source == null) {
            if ((source = reuseDataSource(owner, base)) == null)
                if ((source = addDataSource(owner, base)) == null)
                    source = recycleDataSource(owner, base);
        }
        Log.Finest("SQLDataSourcePool.ACQUIRE: Owner: " + owner + ", thread: " + Thread.currentThread().getId() + ", dataSource: " + source);
        return (T) source;
    }

    public void releaseThreadLocal(SQLDataSource source) {
        release(Thread.currentThread(), source);
    }

    /**
     * The source is rolled back before it becomes visible in either queue. Releasing the same
     * source twice would put it twice into both queues.
     */
    public void release(Object owner, SQLDataSource source) {
        source.release();
        indexedIn(key(source)).offer(source);
        poolQueue.offer(source);
        Log.Finest("SQLDataSourcePool.RELEASE: Owner: " + owner + ", thread: " + Thread.currentThread().getId() + ", dataSource: " + source);
    }

    /**
     * Forgets a source without closing its connection; poolSize drops by one, so addDataSource may
     * create a replacement.
     */
    public void remove(Object owner, SQLDataSource source) {
        poolQueue.remove(source);
        indexedIn(key(source)).remove(source);
        poolSize.decrementAndGet();
        Log.Finest("SQLDataSourcePool.REMOVE: Owner: " + owner + ", thread: " + Thread.currentThread().getId() + ", dataSource: " + source);
    }

    // ===============================================================>
    // Internal Methods
    // ===============================================================>

    protected <T extends SQLDataSource> T reuseDataSource(Object owner, SQLBase base) {
        SQLDataSource source = null;
        Object key = null;
        // Polling the URL queue is what claims the source; removing it from poolQueue afterwards
        // keeps it out of both idle queues.
        if ((source = indexedIn(key(base)).poll()) != null) {
            poolQueue.remove(source);
            Log.Finest("SQLDataSourcePool.REUSE: Owner: " + owner + ", thread: " + Thread.currentThread().getId() + ", dataSource: " + source);
        }
        return (T) source;
    }

    protected <T extends SQLDataSource> T addDataSource(Object owner, SQLBase base) {
        SQLDataSource source = null;
        // Incrementing before the check keeps concurrent callers from passing the limit together:
        // with maxPoolSize 200 and poolSize 200, a caller sees 201, decrements back to 200 and
        // returns null.
        if (poolSize.incrementAndGet() <= maxPoolSize) {
            source = new SQLDataSource(base.config);
            Log.Finest("SQLDataSourcePool.ADD: Owner: " + owner + ", thread: " + Thread.currentThread().getId() + ", dataSource: " + source);
        } else
            poolSize.decrementAndGet();
        return (T) source;
    }

    /**
     * Returns null when nothing is idle or another thread claimed the polled source first, which
     * sends acquire round its loop again.
     */
    protected <T extends SQLDataSource> T recycleDataSource(Object owner, SQLBase base) {
        SQLDataSource source = null;
        if ((source = poolQueue.poll()) != null) {
            // A concurrent reuse may already have taken this source from its index queue,
            // so it is only recycled if removing it from there succeeds.
            if (!indexedIn(key(source)).remove(source))
                source = null;
            else {
                // The polled source's connection is closed and a fresh source is built for the
                // requested URL; poolSize is unchanged because one replaces the other.
                source.connectionReset();
                source = new SQLDataSource(base.config);
                Log.Finest("SQLDataSourcePool.RECYCLE: Owner " + owner + ", thread: " + Thread.currentThread().getId() + ", dataSource: " + source);
            }
        }
        return (T) source;
    }

    private ConcurrentLinkedQueue<SQLDataSource> indexedIn(Object key) {
        // Creates an empty queue the first time a URL is seen, so the callers here always get a
        // queue back.
        if (!inDataSources.containsKey(key))
            inDataSources.put(key, new ConcurrentLinkedQueue<SQLDataSource>());
        return inDataSources.get(key);
    }

    /**
     * The two key methods must agree for the same database: a request's key comes from the base's
     * config, while a source's key is the URL it was built with.
     */
    private Object key(SQLBase base) {
        return base.config.get(SQLDataSource.SQLBASE_JDBC_URL);
    }

    private Object key(SQLDataSource source) {
        return source.url;
    }
}
