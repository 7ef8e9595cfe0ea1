/*
 * Undoable change to one key, bound to a session and applied; IDeltas also tells whether a key has
 * deltas of given classes.
 */
package za.co.pelvito.cache;

import javax.swing.undo.UndoableEdit;

import za.co.pelvito.IKey;
import za.co.pelvito.ISession;

public interface IDelta extends UndoableEdit
{
	void setSession(ISession session);
	void apply();
	IKey key();
	boolean isNegated();
	boolean inProgress();
	void end();
	
	public interface IDeltas extends IDelta {
		boolean hasDone(IKey key, Class... cidNEdit);
	}
}
