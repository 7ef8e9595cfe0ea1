/*
 * Tracks node changes as deltas in a Manager and saves them either to the reactor's base or, for a
 * child session, into its parent as one batch. A root session is built from a reactor with a Cache
 * and auto-commit on. Children come from newSession and use an EditCache over themselves; they
 * stay read-only unless created through editSession. Node factories, filters and key sets all work
 * through this session's cache. Edits enter through addEdit and endBatch, which may trigger
 * autoSave, while save and saveAll do the same push on demand.
 */
package za.co.pelvito.session;

import java.util.ArrayList;
import java.util.Collection;

import za.co.pelvito.IAtom;
import za.co.pelvito.IBase;
import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.IMeta;
import za.co.pelvito.INode;
import za.co.pelvito.IReactor;
import za.co.pelvito.ISession;
import za.co.pelvito.Interface;
import za.co.pelvito.Sequence;
import za.co.pelvito.Value;
import za.co.pelvito.base.BaseException;
import za.co.pelvito.base.IKeySet;
import za.co.pelvito.base.KeySet;
import za.co.pelvito.cache.Cache;
import za.co.pelvito.cache.CacheException;
import za.co.pelvito.cache.Delta;
import za.co.pelvito.cache.EditCache;
import za.co.pelvito.cache.IDelta;
import za.co.pelvito.iquery.EOperator;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.meta.MetaRuntimeException;
import za.co.pelvito.net.INet;
import za.co.pelvito.net.Key;
import za.co.pelvito.query.AtomFilter;
import za.co.pelvito.query.Builder;
import za.co.pelvito.query.ClassFilter;

public class Session
implements ISession
{
	/**
	 * Children created by newSession; a child removes itself from this list in close().
	 */
	protected ArrayList<ISession> sessions = new ArrayList<>();
	/**
	 * Undo stack bound to this session; every save and discard goes through it.
	 */
	protected final Manager deltas;
	protected IReactor reactor = null;
	protected ISession parent = null;
	protected ICache cache = null;
	protected Builder builder = null;
	protected boolean autoCommit = false;
	protected boolean autoEndBatchOnSave = false;
	/**
	 * Starts true for every session, root included; only editSession turns it off here.
	 */
	protected boolean readOnly = true;
	
	public Session(IReactor reactor)
	{
		deltas       = new Manager(this);
		this.reactor = reactor;
		cache        = new Cache(reactor.meta(), reactor.base());
		// Only a root session auto-commits; children keep the default of false.
		autoCommit   = true;
	}
	
	private Session(Session parent)
	{
		deltas       = new Manager(this);
		this.parent  = parent;
		// A child shares its parent's reactor, so base and meta are the same objects.
		this.reactor = parent.reactor();
		// A child's cache is built over the child session rather than straight over the base.
		cache        = new EditCache(this);
	}
	
	// ================================================================================
	//
	//  Attributes
	//
	// ================================================================================
	
	@Override
	public ISession newSession()
	{
		sessions.add(new Session(this));
		// Returns the child just appended at the end of the list.
		return sessions.get(sessions.size() -1);
	}
	
	@Override
	public ISession editSession()
	{
		ISession session = newSession();
		session.setReadOnly(false);
		return session;
	}
	
	@Override
	public IReactor reactor()
	{
		return reactor;
	}
	
	@Override
	public IBase base()
	{
		return reactor().base();
	}
	
	@Override
	public IMeta meta()
	{
		return reactor().meta();
	}
	
	@Override
	public IAtom atom(final String path)
	throws MetaRuntimeException 
	{
		return meta().assertedAtom(path);
	}
	
	@Override
	public Interface face(final String path)
	throws MetaRuntimeException
	{
		return meta().assertedInterface(path);
	}
	
	@Override
	public Value value(final String path)
	throws MetaRuntimeException
	{
		return meta().assertedValue(path);
	}
	
	@Override
	public ICache cache()
	{
		return cache;
	}

	@Override
	public Builder builder()
	{
		// Created on first use and reused afterwards.
		return builder == null ? builder = new Builder(this) : builder;
	}
	
	@Override
	public INet inet()
	{
		return reactor().getINet();
	}
	
	@Override
	public IKey nextVolatileKey()
	{
		// Key taken from the sequence's next volatile number and placed in the "/volatile"
		// context.
		return new Key(Sequence.Get("DJOEK-FIX_ME-URGENTLY").nextVolatileKey(), inet().getContext("/volatile"), true);
	}

	// ================================================================================
	//
	//  Node factories
	//
	// ================================================================================

	@Override
	public <T extends INode> T getNode(final IKey key)
	{
		return (T)cache().getNode(key);
	}
	
	@Override
	public <T extends INode> T newNode(final String path)
	{
		return newNode(face(path));
	}
	
	@Override
	public <T extends INode> T newNode(final String path, final String cpath)
	{
		return newNode(face(path), inet().getContext(cpath));
	}
	
	@Override
	public <T extends INode> T newNode(final Interface face)
	{
		return (T)cache().newNode(face);
	}
	
	@Override
	public <T extends INode> T newNode(String path, IKey.IContext context)
	{
		return (T)cache().newNode(face(path), context, null);
	}

	@Override
	public <T extends INode> T newNode(Interface face, IKey.IContext context)
	{
		return (T)cache().newNode(face, context, null);
	}

	@Override
	public <T extends INode> T newAspect(final String path, final INode parent)
	{
		return newAspect(face(path), parent);
	}
	
	@Override
	public <T extends INode> T newAspect(final Interface face, final INode parent)
	{
		// The new aspect is created under the parent node's key.
		return (T)cache().newAspect(face, parent.getKey());
	}
	
	/**
	 * See {@link ISession#newEdge(Interface, INode, INode)}
	 */
	public <T extends INode> T newEdge(final String path, final INode... keys)
	{
		return newEdge(face(path), keys);
	}
	
	/**
	 * See {@link ISession#newEdge(Interface, INode, INode)}
	 */
	public <T extends INode> T newEdge(Interface face, INode... keys)
	{
		// Keys are passed to the cache in the order the nodes were given; two nodes behave like
		// the start/end overload.
		IKey[] refKeys = new IKey[keys.length];
		for (int i=0 ; i<keys.length ; i++)
			refKeys[i] = keys[i].getKey();
		return (T)cache().newEdge(face, refKeys);
	}

	@Override
	public <T extends INode> T newEdge(final String path, final INode start, final INode end)
	{
		return newEdge(face(path), start, end);
	}

	@Override
	public <T extends INode> T newEdge(final Interface face, INode start, INode end)
	{
		final IKey[] keys = new IKey[] { start.getKey(), end.getKey() };
		return (T)cache().newEdge(face, keys);		
	}
	
	@Override
	public <T extends INode> T editNode(final IKey key)
	{
		return (T)cache().editNode(key);
	}
	
	/**
	 * See {@link ISession#editNode(IKey)}
	 */
	@Override
	public <T extends INode> T editNode(final INode node)
	{
		return (T)cache().editNode(node.getKey());
	}

	@Override
	public <T extends INode> T deleteNode(INode node)
	{
		return (T)cache().deleteNode(node.getKey());
	}

	/**
	 * See {@link za.co.pelvito.ISession#deleteNode(INode)}
	 */
	@Override
	public <T extends INode> T deleteAll(INode node)
	{
		final IKey still = node.getKey();
		
		// "starting" holds edges starting at the node; "ending" holds edges ending at it.
		IKeySet starting = keySet(node).edges().startWith(still);
		IKeySet ending   = keySet(node).edges().endWith(still);
		
		// Edges at the node are deleted before the node itself, so neither key set is left
		// pointing at a removed node.
		starting.delete();
		ending.delete();
		
		return (T)cache().deleteNode(node.getKey());
	}
	
	// ================================================================================
	//
	//  Attributes
	//
	// ================================================================================
	
	@Override
	public boolean isReadOnly()
	{
		return readOnly;
	}

	@Override
	public void setReadOnly(boolean state)
	{
		readOnly = state;
	}

	@Override
	public boolean isAutoCommit()
	{
		return autoCommit;
	}
	
	@Override
	public void setAutoCommit(boolean autoCommit)
	{
		this.autoCommit = autoCommit;
	}
	
	@Override
	public boolean isAutoEndBatchOnSave()
	{
		return autoEndBatchOnSave;
	}
	
	@Override
	public void setAutoEndBatchOnSave(boolean autoEndBatchOnSave)
	{
		this.autoEndBatchOnSave = autoEndBatchOnSave;
	}
	
	@Override
	public ISession parent()
	{
		return parent;
	}

	@Override
	public IDelta.IDeltas deltas()
	{
		return deltas;
	}
	
	@Override
	public boolean isModified()
	{
		// Modified means the stack holds something undoable; empty top-level batches are trimmed
		// on end, so they do not count.
		return deltas.canUndo();
	}
	
	public boolean inProgress()
	{
		// True while any stacked delta is still open, such as a batch not yet ended.
		return deltas.inProgress();
	}
	
	public boolean isValid()
	{
		// TODO Implement.
		return true;
	}
	
	// ================================================================================
	//
	//  Manage Deltas
	//
	// ================================================================================
	
	/**
	 * See {@link ISession#addEdit(IDelta)}
	 */
	@Override
	public boolean addEdit(IDelta delta)
	{
		boolean result = deltas.addEdit(delta);
		
		// Auto-save runs only if the manager accepted the delta.
		if (result)
			autoSave();
		
		return result;
	}
	
	@Override
	public void cancel()
	{
		// Unsaved deltas and cached state are dropped, not pushed anywhere.
		clear();
	}

	/**
	 * See {@link za.co.pelvito.ISession#startBatch()}
	 */
	@Override
	public IDelta startBatch()
	{
		IDelta delta = deltas.startBatch();
		
		return delta; 
	}
	
	public IDelta currentBatch()
	{
		return deltas.deepest();
	}

	/**
	 * See {@link za.co.pelvito.ISession#endBatch()}
	 */
	@Override
	public boolean endBatch()
	{
		boolean result = deltas.endBatch();
		
		// Saving is blocked while a batch is open, so closing one is the point where auto-save can
		// run.
		if (result)
			autoSave();
		
		return result; 
	}
	
	protected void autoSave()
	{
		// Requires auto-commit, no open batch and something undoable; children start with
		// auto-commit off, so they save only when asked.
		if (isAutoCommit() && !inProgress() && isModified())
			internalSave();
	}
	
	@Override
	public void save()
	throws SessionException
	{
		// Only the innermost batch is ended; with two nested batches open, the outer one stays
		// open and internalSave throws.
		if (isAutoEndBatchOnSave() && inProgress())
			deltas.endBatch();
		
		internalSave();
	}
	
	@Override
	public void saveAll()
	throws SessionException
	{
		// Repeats until no batch is open, so every nesting level is closed before saving.
		while (isAutoEndBatchOnSave() && inProgress())
			deltas.endBatch();
		
		internalSave();
	}

	/**
	 * Saves the current delta stack to the intended destination.
	 * 
	 * <p>
	 * If the {@link Session} has no {@link #parent} instance then
	 * this method will attempt to save the content of the deltas
	 * stack.
	 * 
	 * <p>
	 * If on the other hand the {@link #parent} instance is not null
	 * then this method simply pops the content of the deltas stack
	 * up into the {@link #parent} instance.
	 * 
	 * @throws SessionException
	 */
	private void internalSave()
	throws SessionException
	{
		// A save with an open batch always fails here, whether it came from save, saveAll or
		// autoSave.
		if (inProgress())
			throw new SessionException("Cannot save the session. It contains an open edit.", null);
		
		// With nothing undoable there is nothing to save and the call returns quietly.
		if (isModified() && isValid())
		{
			try
			{
				if (parent != null)
					popDoneDeltas();
				else
					persistDeltas();
			}
			catch (BaseException baseException)
			{
				// Base failures are rethrown wrapped in CacheException.
				throw new CacheException(baseException);
			}
		}
	}

	/**
	 * Passes the {@link IDelta} stack to the base of the reactor to be saved.
	 * 
	 * <p>
	 * Afterwards all done deltas are discarded from {@link #deltas}.
	 */
	private void persistDeltas()
	{
		// Holds the manager's monitor, which its synchronized UndoManager methods also take,
		// across the base save and the discard of done deltas.
		synchronized (deltas)
		{
			reactor().base().save(deltas);
			
			// Undone deltas remain on the stack and can still be redone.
			deltas.discardAllDone();
		}
	}
	
	
	
	
	
	
	/**
	 * Pass all the done {@link IDelta} instances that are still
	 * contained in {@link #deltas} up into the {@link #parent}.
	 */
	private void popDoneDeltas()
	{
		// The done leaf deltas are gathered into one new batch, which is ended, bound to the
		// parent and applied there. The batch is then added as one edit, so the parent can undo a
		// whole child save in one step.
		final Delta.Batch transaction = new Delta.Batch();
		
		popDoneDeltas(transaction, deltas);
		
		transaction.end();
		transaction.setSession(parent);
		transaction.apply();
		
		// If the parent is a root session with auto-commit on, this addEdit triggers its autoSave,
		// so the batch reaches the base straight away.
		parent.addEdit(transaction);
		
		// Clears the child's cached atoms once they have been handed to the parent.
		cache.clearAtoms();
		
		deltas.discardAllDone();
	}
	
	/**
	 * See {@link #popDoneDeltas()}
	 */
	@SuppressWarnings("unchecked")
	protected void popDoneDeltas(IDelta delta, IDelta source)
	{
		// Skips anything not done. Iterable deltas such as batches or the manager itself are
		// flattened recursively, and each leaf is copied in unless it is negated.
		if (source.canUndo())
		{
			if (source instanceof Iterable)
			{
				for (IDelta kid : (Iterable<IDelta>)source)
					popDoneDeltas(delta, kid);
			}
			else
			{
				if (!source.isNegated())
					delta.addEdit(source);
			}
		}
	}
	
	/**
	 * See {@link ISession#clear()}
	 */
	@Override
	public void clear()
	{
		// Every delta, done or undone, is discarded along with the cache.
		deltas.discardAllEdits();
		cache.clear();
	}
	
	/**
	 * See {@link za.co.pelvito.ISession#close()}
	 */
	@Override
	public void close()
	{
		// Only a child whose parent is a Session unregisters itself; closing a root session does
		// nothing.
		if (parent instanceof Session)
			((Session)parent).close(this);
	}

	private void close(Session session)
	{
		sessions.remove(session);
	}

	// ================================================================================
	//
	//  Filters
	//
	// ================================================================================

	@Override
	public AtomFilter atomFilter(final String name, final Object value)
	{
		// Matches nodes whose atom at that path equals the value.
		return new AtomFilter(atom(name), EOperator.EQ, value);
	}
	
	@Override
	public AtomFilter atomFilter(final String face, final String atom, final Object value)
	{
		return new AtomFilter(face(face).atom(atom), EOperator.EQ, value);
	}
	
	@Override
	public ClassFilter classFilter(final String... faces)
	{
		// Each path is resolved through face, so an unknown interface path raises
		// MetaRuntimeException before any filter is built.
		Interface[] inherits = new Interface[faces.length];
		for (int i=0 ; i<faces.length ; i++)
			inherits[i] = face(faces[i]);

		return new ClassFilter(inherits);
	}

	// ================================================================================
	//
	//  KeySets
	//
	// ================================================================================

	@Override
	public IKeySet keySet()
	{
		// Each call returns a new KeySet over this session's cache, so the key sets see the
		// session's edits.
		return new KeySet(cache()); 
	}

	@Override
	public IKeySet keySet(IKey... keys)
	{
		return new KeySet(cache()).add(keys); 
	}

	@Override
	public IKeySet keySet(Collection<IKey> keys)
	{
		return new KeySet(cache()).add(keys); 
	}

	/**
	 * See {@link ISession#keySet(INode...)}
	 */
	@Override
	public IKeySet keySet(INode... nodes)
	{
		return new KeySet(cache()).add(nodes);
	}

	@Override
	public IKeySet keySetOf(Collection<INode> nodes)
	{
		return new KeySet(cache()).addNodes(nodes);
	}
	
	@Override
	public IKeySet keySet(IFilter filter)
	{
		final IKeySet keys   = new KeySet(cache());

		return keys.add(filter);
	}
}
