/*
 * Wires the runtime together: the config, the meta model taken from the metabase, the data base,
 * the factories, an executor built from the config, and a session that receives this reactor.
 * startup checks that base, meta and session are present and then starts the cache's stale-key
 * collector, while shutdown stops the executor and then the base. The network handle starts as
 * null until setINet supplies it. The static helpers log to one java.util.logging logger named
 * after the package.
 */
package za.co.pelvito;

import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.pelvito.base.Executor;
import za.co.pelvito.cache.AtomCache;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.net.INet;
import za.co.pelvito.session.Session;

public class Reactor implements IReactor {
    public final static Logger Logger = java.util.logging.Logger.getLogger(Reactor.class
        .getPackage()
        .getName());

    IConfig config = null;
    INet inet = null;
    IBase base = null;
    IMeta meta = null;
    ISession session = null;
    Executor executor = null;
    IFactories factories = null;

    public Reactor(IConfig config, IMetaBase metaBase, IBase base) {
        // Uses a new default Factories when none is given.
        this(config, metaBase, base, new Factories());
    }

    public Reactor(IConfig config, IMetaBase metaBase, IBase base, IFactories factories) {
        this.config = config;
        // Reuses the IMeta already attached to the metabase, or attaches a new one on first use.
        this.meta = Meta.Get(metaBase);
        this.base = base;
        this.factories = factories;
        this.executor = new Executor(config);
        // Built last, after the other fields are set, because it is given this reactor.
        this.session = new Session(this);
    }

    @Override
    public IConfig config() {
        return this.config;
    }

    @Override
    public INet getINet() {
        return this.inet;
    }

    @Override
    public void setINet(INet inet) {
        this.inet = inet;
    }

    @Override
    public IMeta meta() {
        return this.meta;
    }

    @Override
    public IMetaBase metabase() {
        return this.meta.getMetaBase();
    }

    @Override
    public IFactories factories() {
        return this.factories;
    }

    @Override
    public IBase base() {
        return this.base;
    }

    @Override
    public Executor executor() {
        return this.executor;
    }

    @Override
    public ISession session() {
        return this.session;
    }

    @Override
    public void startup() throws Meltdown {
        if (this.base() != null && this.meta() != null && this.session() != null) {
            try {
                ((AtomCache) this.session.cache()).useCollector();
            } catch (Exception e) {
                throw new Meltdown("Cannot start the cache stale key removal thread", null);
            }
        } else {
            // Adds one line for each missing part, so a single Meltdown lists every problem found.
            String err = "Reactor: startup() failure! Invalid configuration.";
            if (this.base() == null) {
                err += "\n  IBase: null - supply a valid IBase instance.";
            }
            if (this.meta() == null) {
                err += "\n  IMeta: null - supply a valid IMeta instance.";
            }
            if (this.session() == null) {
                err += "\n  ISession: null -"
                    + " could not instantiate a default ISession instance.";
            }
            throw new Meltdown(err, null);
        }
    }

    @Override
    public void shutdown() throws Meltdown {
        boolean failures = false;
        try {
            // The executor stops before the base; an exception from the executor skips the base
            // shutdown, and any failure is reported as a Meltdown without its cause.
            this.executor().shutdown();
            this.base().shutdown();
        } catch (Exception e) {
            failures = true;
        }
        if (failures) {
            throw new Meltdown("Reactor: Failure(s) occurred during shutdown().",
                               null);
        }
    }

    public static void Info(String message) {
        Reactor.Logger.info(message);
    }

    public static void Trace(String message) {
        // Trace logs at FINE and Devout logs at FINER, so both are hidden at the logger's default
        // INFO level.
        Reactor.Logger.fine(message);
    }

    public static void Devout(String message) {
        Reactor.Logger.finer(message);
    }

    public static void Error(String message) {
        Reactor.Logger.severe(message);
    }

    public static void Error(Exception e) {
        Reactor.Logger.log(Level.SEVERE, e.getMessage(), e);
    }
}
