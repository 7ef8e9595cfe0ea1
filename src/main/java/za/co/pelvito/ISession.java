/*
 * Declares the contract for a working session over a reactor. It looks up atoms, interfaces and
 * values by name, and gives access to the cache, query builder, base and network. It groups edits
 * into batches of deltas that are saved or cancelled. It creates, edits and deletes nodes
 * addressed by key or interface, and builds filters and key sets. Sessions form a chain through
 * parent(), and newSession() and editSession() return further sessions.
 */
package za.co.pelvito;

import java.util.Collection;

import za.co.pelvito.base.IKeySet;
import za.co.pelvito.cache.IDelta;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.meta.MetaRuntimeException;
import za.co.pelvito.net.INet;
import za.co.pelvito.query.AtomFilter;
import za.co.pelvito.query.Builder;
import za.co.pelvito.query.ClassFilter;

public interface ISession {
    
    IReactor reactor();
    IMeta meta();

    /**
     * MetaRuntimeException is unchecked, so callers resolving a name need no throws clause.
     */
    IAtom atom(String name) throws MetaRuntimeException ;
    Interface face(String name) throws MetaRuntimeException ;
    Value value(String name) throws MetaRuntimeException ;
    ICache cache();
    Builder builder();
    
    IBase base();
    INet inet();
    
    ISession parent();
    boolean isAutoCommit();
    boolean isAutoEndBatchOnSave();
    boolean isReadOnly();
    boolean isModified();

    /**
     * Both methods return another ISession rather than changing this one.
     */
    ISession newSession();
    ISession editSession();
    
    /**
     * Batch control: startBatch() returns the delta that opens a batch, addEdit() adds an edit and
     * endBatch() closes the batch, each reporting success as a boolean.
     */
    IDelta.IDeltas deltas();
    IDelta startBatch();
    /**
     * The autocommit, end-batch-on-save and read-only flags are read through the is-methods above;
     * isModified has no matching setter.
     */
    void setAutoCommit(boolean block);
    void setAutoEndBatchOnSave(boolean block);
    void setReadOnly(boolean readOnly);
    boolean addEdit(IDelta edit);
    boolean endBatch();
    void save();
    void saveAll();
    void cancel();
    void close();
    void clear();
    
    /**
     * Supplies a fresh key from the session, separate from keys passed in by callers.
     */
    IKey nextVolatileKey();

    <T extends INode> T getNode(IKey key);
    
    <T extends INode> T newNode(String facename);
    <T extends INode> T newNode(Interface face);
    <T extends INode> T newNode(String facename, String key);
    <T extends INode> T newNode(String facename, IKey.IContext key);
    <T extends INode> T newNode(Interface face, IKey.IContext key);
    
    <T extends INode> T newAspect(String facename, INode target);
    <T extends INode> T newAspect(Interface face, INode target);
    <T extends INode> T newEdge(String facename, INode source, INode target);
    <T extends INode> T newEdge(Interface face, INode source, INode target);
    
    <T extends INode> T editNode(IKey key);
    <T extends INode> T editNode(INode node);
    
    <T extends INode> T deleteNode(INode node);
    <T extends INode> T deleteAll(INode node);

    /**
     * Filter factories name the interface by string; the two-string form also names the atom to
     * compare with the constant.
     */
    AtomFilter atomFilter(String facename, Object constant);
    AtomFilter atomFilter(String facename, String atom, Object constant);
    ClassFilter classFilter(String ... classes);
    
    /**
     * The overloads build a key set from nothing, explicit keys, a collection of keys, nodes, a
     * collection of nodes or a filter query.
     */
    IKeySet keySet();
    IKeySet keySet(IKey... keys);
    IKeySet keySet(Collection<IKey> keys);
    IKeySet keySet(INode... nodes);
    IKeySet keySetOf(Collection<INode> nodes);
    IKeySet keySet(IFilter query);
    
}
