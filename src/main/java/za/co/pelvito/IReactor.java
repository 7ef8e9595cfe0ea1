package za.co.pelvito;

import za.co.pelvito.base.Executor;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.net.INet;

/**
 * The top-level runtime object, which owns config, executor, metadata and a default session.
 */
public interface IReactor extends INet.INode {
    /**
     * Get configuration for the {@link Reactor}.
     */
    IConfig config();

    /**
     * Get the {@link Executor} used by the {@link Reactor}.
     */
    Executor executor();

    /**
     * Get the {@link IMeta} for the {@link IReactor}.
     */    
    IMeta meta();

    /**
     * Meta node repository that backs the interfaces.
     */
    IMetaBase metabase();

    IBase base();

    IFactories factories();

    /**
     * Get default {@link ISession} for the {@link Reactor}.
     */
    ISession session();

    /**
     * Initialise the {@link Reactor}.
     */
    void startup() throws Meltdown;

    /**
     * Destroy the {@link Reactor}.
     */
    void shutdown() throws Meltdown;
}
