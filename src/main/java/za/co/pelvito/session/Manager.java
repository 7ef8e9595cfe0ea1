/*
 * Holds a session's undo stack of deltas as a Swing UndoManager with no size limit, and also
 * indexes every keyed delta by its key so hasDone can answer per key. addEdit binds each delta to
 * the current session before stacking it, and the trimEdits and discardAllEdits overrides keep the
 * key index in step with the stack. Batches are Delta.Batch edits: startBatch pushes one, and
 * endBatch closes the innermost open batch under the last edit. Iteration yields the stacked edits
 * cast to IDelta, so every stacked edit is expected to be an IDelta.
 */
package za.co.pelvito.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import za.co.pelvito.IKey;
import za.co.pelvito.ISession;
import za.co.pelvito.cache.Delta;
import za.co.pelvito.cache.IDelta;
import za.co.pelvito.util.CastingIterator;
import za.co.pelvito.util.Log;
import za.co.pelvito.util.Utils;

public class Manager
extends UndoManager
implements IDelta.IDeltas, Iterable<IDelta>
{
	/**
	 * Every delta added is bound to this session, and setSession rebinds all deltas already
	 * stacked.
	 */
	protected ISession session = null;
	/**
	 * Maps each key to its deltas in the order they were added; deltas with a null key are not
	 * indexed here.
	 */
	protected HashMap<IKey, ArrayList<IDelta>> keyDeltas = new HashMap<>();
	
	// ================================================================================
	//
	//  Constructor Helpters
	//
	// ================================================================================
	
	public Manager(ISession session)
	{
		init(session);
	}
	
	private void init(ISession session)
	{
		setSession(session);
		// A negative limit makes UndoManager skip trimming for size, so edits are kept until
		// discarded.
		setLimit(-1);
	}
	
	@Override
	public void setSession(ISession session)
	{
		this.session = session;
		for (IDelta delta : this)
			delta.setSession(session);
	}

	@Override
	public final IKey key()
	{
		// The manager itself has no key, so it reads as an unkeyed delta.
		return null;
	}

	@Override
	public Iterator<IDelta> iterator()
	{
		return new CastingIterator<>(edits.iterator());
	}
	
	/**
	 * A null from starts at the first edit and a null to runs to the end; otherwise both must be
	 * on the stack. For example, with edits [a,b,c,d], from=b and to=d give b,c, or b,c,d when
	 * inclusive.
	 */
	public Iterator<IDelta> iterator(IDelta from, IDelta to, boolean inclusive)
	{
		int he = from == null ? 0 : edits.indexOf(from);
		int ti = to == null   ? edits.size() : edits.indexOf(to) + (inclusive ? 1 : 0);
		
		return new CastingIterator<>(edits.subList(he, ti).iterator());
	}

	// ================================================================================
	//
	//  Manage Edits
	//
	// ================================================================================
	
	@Override
	public boolean addEdit(UndoableEdit edit)
	{
		Log.Trace("Adding edit: "+edit.getClass().getName());
		// Edits that are not IDelta go straight to the stack without a session or key index entry.
		if (edit instanceof IDelta)
		{
			IDelta delta = (IDelta)edit;
			
			delta.setSession(session);
			
			if (delta.key() != null)
			{
				ArrayList<IDelta> deltas = keyDeltas.get(delta.key());
				
				if (deltas == null)
					keyDeltas.put(delta.key(), deltas = new ArrayList<>());
				
				deltas.add(delta);
			}
		}
		// UndoManager first trims any redoable edits (through the trimEdits override below), then
		// offers the edit to the last edit, so an open batch can take it in, and appends it
		// otherwise.
		return super.addEdit(edit);
	}
	
	public IDelta startBatch()
	{
		addEdit(new Delta.Batch());
		return (IDelta)lastEdit();
	}
	
	public boolean endBatch()
	{
		IDelta deepest = deepest();
		if (deepest != null)
		{
			deepest.end();
			
			// An ended top-level batch with no significant content is dropped, so empty batches
			// never count as a change for isModified.
			int index = edits.indexOf(deepest);
			// indexOf gives -1 when the deepest batch sits inside another batch, so only a
			// top-level batch is trimmed; trimEdits(index, index) removes that one entry and its
			// key index records.
			if (!deepest.isSignificant() && index != -1)
				trimEdits(index, index);
		}
		// False means the last edit is not a batch, so nothing was ended.
		return deepest != null;
	}
	
	public IDelta deepest()
	{
		if (lastEdit() instanceof Delta.Batch)
			return ((Delta.Batch)lastEdit()).deepest();
		return null;
	}
	
	@Override
	public boolean inProgress()
	{
		// One still-open delta anywhere on the stack, such as an unended batch, is enough; this
		// differs from UndoManager's own isInProgress flag.
		for (int i=0 ; i<edits.size() ; i++)
			if (((IDelta)edits.get(i)).inProgress())
				return true;
		return false;
	}
	
	// ================================================================================
	//
	//  Undo / Redo
	//
	// ================================================================================

	public void undoAll()
	{
		while (canUndo())
			undo();
	}
	
	public void redoAll()
	{
		while (canRedo())
			redo();
	}

	@Override
	public void apply()
	{
		super.canUndo();
		
		if (!isInProgress())
			for (IDelta delta : this)
				delta.apply();
		
		throw new UnsupportedOperationException("Cannot apply() an UndoManager!");
	}

	@Override
	public boolean isNegated()
	{
		return false;
	}


	// ================================================================================
	//
	//  Overrides
	//
	// ================================================================================
	
	/**
	 * See {@link UndoManager#trimEdits(int, int)}
	 */
	@Override
	protected void trimEdits(int from, int to)
	{
		// Walks from the highest index down and unindexes each Delta before UndoManager removes
		// the range.
		for (int i=to ; i>=from ; i--)
		{
			IDelta ied = (IDelta)edits.elementAt(i);
			if (ied instanceof Delta)
				keyDeltas.get(ied.key()).remove(ied);
		}
		super.trimEdits(from, to);
	}

	/**
	 * See {@link UndoManager#discardAllEdits()}
	 */
	@Override
	public synchronized void discardAllEdits()
	{
		keyDeltas = new HashMap<>();
		super.discardAllEdits();;
	}
	
	public void discardAllDone()
	{
		// With nothing to redo, every edit is done and all are dropped. Otherwise only the edits
		// below the first redoable one go: with [a,b,c] and c redoable at index 2, trimEdits(0,1)
		// leaves c, and a redo index of 0 trims nothing.
		if (editToBeRedone() == null)
			discardAllEdits();
		else
			trimEdits(0, edits.indexOf(editToBeRedone())-1);

	}
	
	public void discardAllUndone()
	{
		// UndoManager.end drops all undone edits and stops the manager from accepting further
		// edits.
		end();
	}

	/**
	 * See {@link IDelta.IDeltas#hasDone(IKey, Class[])}
	 * 
	 * <p>
	 * Note: Only IDeltas with a non-null key are tracked and will answer truthfully
	 * against this method.
	 */
	@Override
	public boolean hasDone(IKey key, Class[] kinds)
	{
		if (keyDeltas.containsKey(key))
		{
			for (IDelta kv : keyDeltas.get(key))
			{
				// Only deltas still done (undoable) count, and each delta's exact runtime class is
				// looked up in kinds.
				if (kv.canUndo() && Utils.Index(kinds, kv.getClass()) != -1)
					return true;
			}
		}
		return false;
	}



}
