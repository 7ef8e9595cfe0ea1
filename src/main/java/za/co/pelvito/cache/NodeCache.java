package za.co.pelvito.cache;

import java.util.HashMap;
import java.util.Map;

import za.co.pelvito.IAtom;
import za.co.pelvito.IBase;
import za.co.pelvito.IKey;
import za.co.pelvito.IMeta;
import za.co.pelvito.INode;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.EIDAtom;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.util.Utils;

/**
 * Provides access to nodes and creates new nodes.
 */
public abstract class NodeCache extends InstanceCache
{
	/**
	 * Two nulls keep hyperStart and hyperEnd from failing on nodes that have no hypers.
	 */
	private static final IKey[] NULL_HYPS = new IKey[] {null, null};
	Loader loader = null;

	
	/**
	 * Creates a new instance of Cache
	 */
	public NodeCache(IMeta meta, IBase base) {
		super(meta, base);
		loader = new Loader((Cache) this, base);
	}

	
	/*-------------------------------
	 * READ NODE ATOMS METHODS
	 */
 
	/**
	 * @return As with all iifCached... methods, the return value is NULL when the value has not been cached.
	 */
	protected IKey iifCachedSID(IKey node) {
		return (IKey)iifCachedAtom(node, KeyAtom.SID);
	}

	/**
	 * @return As with all iifCached... methods, the return value is NULL when the value has not been cached.
	 */
	protected IKey[] iifCachedHYPS(IKey node) {
		return (IKey[])iifCachedAtom(node, KeyAtom.HYPS);
	}


	/**
	 * @return As with all iifCached... methods, the return value is NULL when the value has not been cached.
	 */
	protected final IKey[] iifCachedASIDs(IKey key) {
			return (IKey[])iifCachedAtom(key, KeyAtom.ASIDS);
	}

	/**
	 * @return As with all iifCached... methods, the return value is NULL when the value has not been cached.
	 */
	protected final IKey[] iifCachedXIDs(IKey key) {
			return (IKey[])iifCachedAtom(key, KeyAtom.XIDS);
	}
	
	/*-------------------------------
	 * READ NODE ATTRIBUTE METHODS
	 */

	@Override
	public final IKey getSuper(IKey key) {
		return (IKey)get(key, KeyAtom.SID);
	}


	@Override
	public final IKey[] getHyper(IKey key){
		return (IKey[])get(key, KeyAtom.HYPS);
	}

	@Override
	public final IKey getHyperStart(IKey edgeKey) {
		IKey[] hyps = coalesce((IKey[])get(edgeKey, KeyAtom.HYPS), NULL_HYPS);
		return hyps[0];
	}

	@Override
	public final IKey getHyperEnd(IKey edgeKey) {
		IKey[] hyps = coalesce((IKey[])get(edgeKey, KeyAtom.HYPS), NULL_HYPS);
		return hyps[1];
	}
	
	private IKey[] coalesce(IKey[] arr, IKey[] def) {
		return arr==null?def:arr;
	}

	@Override
	public IKey[] getEdges(IKey vertexKey) {
		IKey[] xids = iifCachedXIDs(vertexKey);
		if (xids == null) {
			loader.loadEdges(vertexKey);
			xids = iifCachedXIDs(vertexKey);
		}
		return xids;
	}

	@Override
	public IKey[] getAspects(IKey nodeKey) {
		IKey[] asids = iifCachedASIDs(nodeKey);
		if (asids == null) {
			loader.loadAspects(nodeKey);
			asids = iifCachedASIDs(nodeKey);
		}
		return asids;
	}

	@Override
	public IKey[] getReferents(IKey key) {
		try {
	  	IKey[] refers = new IKey[0];
	  	for (IAtom atom : assertedFace(key).getAtoms()) {
	  		if (atom instanceof EIDAtom) {
	  			// Utils.ArrayAdd returns a new array, so its result is kept in refers.
	  			refers = (IKey[])Utils.ArrayAdd(refers, -1, (IKey)get(key, atom), IKey.class);
	  		}
	  	}
	  	return refers;
	  } catch (Exception ex) {
	  	throw new CacheException("Unable to ontain referents for key: " + key, ex);
	  }
	}

	@Override
	public IKey[] getReferences(IKey key) {
		return loader.loadReferences(key);
	}


	@Override
	public INode newNode(Interface face) {
		return newNode(null, face, null, null, null);
	}

	@Override
	public INode newNode(Interface face, IKey.IContext intoContext, Map<IAtom, Object> atoms) {
		//intoContext is IBase
		IKey key = ((IBase)intoContext.leaf()).getNextKey(face);
		return newNode(key, face, null, null, atoms);
	}
	
	@Override
	public INode newAspect(Interface face, IKey intoNodeKey) {
		return newNode(null, face, intoNodeKey, null, null);
	}
	
	@Override
	public INode newEdge(Interface face, IKey... arrowKeys) {
		return newNode(null, face, null, arrowKeys, null);
	}
	

	@Override
	public INode newNode(IKey node, Interface face, IKey intoNodeKey, IKey[] hyperKeys, Map<IAtom, Object> editAtoms) {
		INode insNode = null;
		//copy atoms
		Map<IAtom, Object> copyEditAtoms = (editAtoms == null ? new HashMap<IAtom, Object>() : new HashMap<IAtom, Object>(editAtoms));
		//key
		if (node == null) {
			// Key source in priority order: the super node's base, then the start vertex's base,
			// then this cache's base.
			if (intoNodeKey != null)
				node = ((IBase)intoNodeKey.leaf()).getNextKey(face);
			else if (hyperKeys != null)
				node = ((IBase)hyperKeys[0].leaf()).getNextKey(face);
			else 
				node = base().getNextKey(face);
		}
		//verify key
		if (intoNodeKey != null && node.context() != intoNodeKey.context() || hyperKeys != null && hyperKeys[0].context() != node.context()) {
			throw new CacheException("Invalid combination of node, super and vertex keys. Aspects must have the same context as the super node. Edges must have the same context as the start vertex.", null);
		}
		//create the incoupled node
		insNode = newNode(node, face);		

		//set the values
		Map.Entry<IAtom,Object> entries[] = (Map.Entry<IAtom,Object>[])copyEditAtoms.entrySet().toArray(new Map.Entry[copyEditAtoms.size()]);
		for (Map.Entry<IAtom,Object> entry : entries) {
			// Key atoms are skipped, because SID and HYPS are set only through assign.
			if (!(entry.getKey() instanceof KeyAtom))
				insNode.setValue(entry.getKey(), entry.getValue());
		}
		//assign
		assign(insNode.getKey(), intoNodeKey, hyperKeys);
		return insNode;
	}
	
	public void assign(IKey node, IKey superKey, IKey[] hypers) {
		// Old links are read from the cache before the sync overwrites them.
		Delta.AssignNode del = new Delta.AssignNode(node, iifCachedSID(node), iifCachedHYPS(node), superKey, hypers); 
		//assign
		sync(node, KeyAtom.SID, superKey);
		sync(node, KeyAtom.HYPS, hypers);
		//set propx and aspect(count)
		onAssignNode(del);
	}
	
	@Override
	protected void onNewNode(Delta.InsertNode del) {
		super.onNewNode(del);
		syncNode(del);
	}
	
	protected void onAssignNode(Delta.AssignNode del) {
		syncNode(del);
	}

	/**
	 * Called when a node is deleted. Removes the node from the cached aspect and edge lists it was in.
	 * @param del
	 */
	@Override
	protected void onDeleteNode(Delta.DeleteNode del) {
		//remove xid from each node
		syncNode(del);
		super.onDeleteNode(del);
	}

	/**
	 * Updates the cached aspect and edge lists for the old and new super and hyper keys of a node.
	 */
	public void syncNode(INodeDelta del) {
		// Moves the node from the old super's aspect list to the new super's.
		syncIID(del.key(), KeyAtom.ASIDS, del.oldsuper(), del.newsuper());
		
		if (del.oldhyper() != null) {
			for (IKey oldxid : del.oldhyper()) {
				syncIID(del.key(), KeyAtom.XIDS, oldxid, null);
			}
		}
		if (del.newhyper() != null) {
			for (IKey newxid : del.newhyper()) {
				syncIID(del.key(), KeyAtom.XIDS, null, newxid);
			}
			// An empty new hyper array clears the node's own XIDS.
			if (del.newhyper().length == 0) {
				syncIIDs(del.key(), KeyAtom.XIDS, null);
			}
		}
	}

	/**
	 * Updates the list of iids on an aspect-list
	 * @param aspectKey
	 * @param listAtom
	 * @param oldKey
	 * @param newKey
	 */
	protected void syncIID(IKey aspectKey, KeyAtom listAtom, IKey oldKey, IKey newKey) {
		int pos = -1;
		IKey[] list = null;
		if (oldKey != null) {
			// Only cached lists are patched. Lists not cached are left to be loaded fresh later.
			list = (IKey[])iifCachedAtom(oldKey, listAtom);
			if (list != null && (pos = Utils.Index(list, aspectKey)) != -1) {
				syncIIDs(oldKey, listAtom, (IKey[])Utils.ArrayDel(list, pos, IKey.class));
			}
		}
		if (newKey != null) {
			list = (IKey[])iifCachedAtom(newKey, listAtom);
			// Added only when absent, so a duplicate entry is never created.
			if (list != null && (pos = Utils.Index(list, aspectKey)) == -1) {
				syncIIDs(newKey, listAtom, (IKey[])Utils.ArrayAdd(list, pos, aspectKey, IKey.class));
			}
		}
	}
	
	/**
	 * By default, IID sync hands off to the {@link Cache#sync(IKey, IAtom, Object)}.
	 * @param node
	 * @param atom
	 * @param meta
	 * @return
	 */
	protected Object syncIIDs(IKey node, KeyAtom atom, IKey[] meta) {
		return sync(node, atom, meta);
	}

	/**
	 * Loads the xids of the nodes from base, examines and caches each edge found.
	 * @param keys
	 */
	public void loadEdges(IKey... keys) {
		loader.loadEdges(keys);
	}

}
