package za.co.pelvito.base;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import za.co.pelvito.IConfig;

/**
 * <p>
 * The Executor is used by an IBase to execute queries as tasks
 * on a thread pool.
 * </p><p>
 * The pool is configured by the properties {@value #EXECUTOR_COREPOOLSIZE},
 * {@value #EXECUTOR_MAXIMUMPOOLSIZE} and {@value #EXECUTOR_KEEPALIVEMILLIS}.
 * </p><p>
 * The default corePoolSize is 20, the default maximumPoolSize is
 * Integer.MAX_VALUE and the default keep alive time is 30 seconds.
 * Core threads time out as well.
 * </p>
 */
public class Executor {

    /**
     * The core size of the thread pool
     * is set by {@value }.
     */
    public static final String EXECUTOR_COREPOOLSIZE = "za.co.pelvito.base.Executor"
            + ".corePoolSize";
    /**
     * The maximum size of the thread pool
     * is set by {@value }.
     */
    public static final String EXECUTOR_MAXIMUMPOOLSIZE = "za.co.pelvito.base.Executor"
            + ".maximumPoolSize";
    /**
     * The keep alive time of idle threads is set by {@value }.
     */
    public static final String EXECUTOR_KEEPALIVEMILLIS = "za.co.pelvito.base.Executor"
            + ".keepAliveMillis";
    LinkedBlockingQueue queue;
    ThreadPoolExecutor pool;

    /**
     * Create an Executor with properties.
     *
     * @param config
     */
    public Executor(IConfig config) {
        // Config values must parse as ints; a malformed value throws NumberFormatException.
        int corePoolSize = new Integer(
                config.get(EXECUTOR_COREPOOLSIZE, "20"));
        int maximumPoolSize = new Integer(
                config.get(EXECUTOR_MAXIMUMPOOLSIZE,
                Integer.toString(Integer.MAX_VALUE)));
        int keepAliveMillis = new Integer(
                config.get(EXECUTOR_KEEPALIVEMILLIS, "30000"));

        Logger.getLogger(Executor.class.getName()).finest("Executor: corePoolSize: "
                + corePoolSize + ", maximumPoolSize: "
                + maximumPoolSize + ", keepAliveMillis: "
                + keepAliveMillis);
        queue = new LinkedBlockingQueue();
        // With an unbounded queue, the pool never grows past corePoolSize, so the maximumPoolSize
        // setting has no effect.
        pool = new ThreadPoolExecutor(
                corePoolSize, maximumPoolSize,
                keepAliveMillis, TimeUnit.MILLISECONDS, queue);
        // Idle core threads also exit after keepAliveMillis, so an idle pool shrinks to zero
        // threads.
        pool.allowCoreThreadTimeOut(true);
    }

    public Future<ICube> submit(Callable<ICube> task){
        return pool.submit(task);
    }

    public void shutdown(){
        pool.shutdown();
    }
}
