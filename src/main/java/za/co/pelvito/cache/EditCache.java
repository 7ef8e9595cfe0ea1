package za.co.pelvito.cache;

import java.util.ArrayList;

import za.co.pelvito.IAtom;
import za.co.pelvito.IKey;
import za.co.pelvito.ISession;
import za.co.pelvito.Interface;
import za.co.pelvito.util.Utils;

/**
 * A cache that contains just deltas, used when creating, editing or deleting nodes and atoms. Backed by a parent cache where all the lookups happen.
 */
public class EditCache extends DeltaCache 
{
	/**
	 * The session supplies read-only state, the record of done deltas and the edit list; the
	 * parent session's cache is the base for all lookups.
	 */
	ISession session = null;
		
	public EditCache(ISession session) {
		super(session.parent().cache());
		this.session = session;
	}

	@Override
	public boolean isReadOnly() {
		return session.isReadOnly();
	}

	@Override
	public boolean addedLocally(IKey key) {
		return session.deltas().hasDone(key, Delta.InsertNode.class);
	}

	@Override
	public boolean removedLocally(IKey key) {
		return session.deltas().hasDone(key, Delta.DeleteNode.class);
	}

	@Override
	protected void onNewNode(Delta.InsertNode node) {
		super.onNewNode(node);
		// Volatile keys change the cache but are never recorded as session edits.
		if (!node.key().isVolatile()) session.addEdit(node);
	}

	@Override
	protected void onAssignNode(Delta.AssignNode node) {
		super.onAssignNode(node);
		if (!node.key().isVolatile()) session.addEdit(node);
	}

	@Override
	protected void onDeleteNode(Delta.DeleteNode node) {
		super.onDeleteNode(node);
		if (!node.key().isVolatile()) session.addEdit(node);
	}

	@Override
	protected void onSetAtom(Delta.Update update) {
		super.onSetAtom(update);
		// An update whose old and new values are equal is not recorded, so no-op sets leave no
		// edit behind.
		if (!update.key.isVolatile() && !Utils.AreEqual(update.oldValue, update.newValue)) session.addEdit(update);
	}
	
	/**
	 * Overwrites all pending deltas with a refresh of specific data from the base. Throws all changes away!
	 */
	public void discardAllDeltas() {
		// The key set is copied first because entries are removed from the cube while iterating.
		for (IKey key : new ArrayList<IKey>(cube.keySet())) {
			// The face is read before the entry is removed, so the key can be re-cached from the
			// base with the same face.
			Interface face = iifCachedFace(key);
			cube.remove(key);
			cache(key, face);
		}
	}

	/**
	 * Asserts that the atom can be set.
	 * @param key
	 * @param storageAtom
	 * @throws za.co.pelvito.cache.CacheException
	 */
	@Override
	public Object set(IKey key, IAtom storageAtom, Object value)  {
		assertEditability(key);
		return super.set(key, storageAtom, value);
	}

	@Override
	public Object sync(IKey key, IAtom storageAtom, Object value) {
		return super.sync(key, storageAtom, value);
	}

	/**
	 * A key not yet in the cube is editable only if some cached key is one of its hypers, has it
	 * as super, or is one of its referents. The first match returns, and no match throws.
	 */
	protected void assertEditability(IKey key) throws CacheException {
		//exceptions
		if (isReadOnly()) throw new CacheException("Cannot set atoms. This cache is readonly!", null);
		if (!cube.containsKey(key)) {
			for (IKey oKey : cube.keySet()) {
				//hyper
				if (Utils.Contains(getHyper(key), oKey)) {
					return;
				}
				//super
				if (key.equals(getSuper(oKey))) {
					return;
				}
				//referent
				if (Utils.Contains(getReferents(key), oKey)) {
					return;
				}
			}
			throw new CacheException("Cannot propagate editabilty to key: ", null);
		}
	}
}
