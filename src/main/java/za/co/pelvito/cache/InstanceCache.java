package za.co.pelvito.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import za.co.pelvito.IAtom;
import za.co.pelvito.IBase;
import za.co.pelvito.IKey;
import za.co.pelvito.IMeta;
import za.co.pelvito.INode;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.CIDAtom;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.base.ICube;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.util.Log;

/**
 * A cache that holds node instances
 */
public abstract class InstanceCache extends AtomCache 
{
	/**
	 * Nodes are held softly so the collector may drop them. The map is synchronized because stale
	 * entries are purged on every read.
	 */
	protected Map<IKey, INodeReference> nodes =  Collections.synchronizedMap(new HashMap<IKey, INodeReference>());
	protected ReferenceQueue<INode> queue = new ReferenceQueue<INode>();

	/**
	 * Creates a new instance of Cache
	 */
	public InstanceCache(IMeta meta, IBase parentBase) {
		super(meta, parentBase);
	}
	
	/*-------------------------------
	 * READ NODE METHODS
	 */
	 
	/**
	 * If the node is cached, returns it, otherwise returns null.
	 * @param key
	 * @return
	 */
	@Override
	public INode iifCachedNode(IKey key) {
		removeStaleNodes();
		INodeReference ref = nodes.get(key);
		if (ref != null) return ref.get(); else return null;
	}

	/**
	 * Retrieves a node from the base or cached ICube.
	 * @param key The key of the node to retrieve.
	 * @return The INode of null if the node does not exist.
	 */
	@Override
	public INode getNode(IKey key) {
		// State 2 loads atoms only when they are not cached, state 0 returns what is cached, and
		// state 1 always reloads from the base.
		return getNode(key, 2);
	}

	@Override
	public INode getNodeAsIs(IKey key) {
		return getNode(key, 0);
	}

	@Override	
	public INode getNodeFresh(IKey key) {
		return getNode(key, 1);
	}

	@Override
	public INode getNode(IKey key, int state) {
		try {
			return assertedNode(key, state);
		} catch (CacheOutOfSync ex) {
			// An out-of-sync cache is reported as a missing node (null) rather than an exception.
			return null;
		}
	}
	
	/**
	 * Goes and get the Node Face and Values in one go.
	 */
	@Override
	public INode assertedNode(IKey key) throws CacheOutOfSync, CacheException {
		return assertedNode(key, 2);
	}


	/**
	 * Asserts that the node with the specified key exists in this Cache.
	 * @param key The {@link IKey} of the {@link INode} to cache.
	 * @return The cached {@link INode} object.
	 * @throws za.co.pelvito.cache.CacheOutOfSync
	 */
	@Override
	public INode assertedNode(IKey key, int state) throws CacheOutOfSync, CacheException {
		//clean may-be-gc collected nodes
		removeStaleNodes();
		//get node from cache
		INodeReference ref = nodes.get(key);
		INode node = ref==null?null:ref.get();
		//if in base, check cached missing atoms
		if (state == 1 || state == 2 && !atomsCached(key)) {
			// The store is reloaded before instancing, so a node instance still cached is reused
			// over the refreshed atoms.
			assertedStore(key);
		}
		if (node == null) {
			//create instance
			try {
				Interface face = assertedFace(key);
				node = face.newInstance(this, key);
				// A new instance is created only when no live reference exists. A collected one is
				// rebuilt from the face.
				nodes.put(weakKey(key), new INodeReference(node)); 
			} catch (CacheException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new CacheException("Unable to instantiate a node for key: " + key + "!", ex);
			}
		}
		return node;
	}
	
	/**
	 * {@inheritDoc}
	 * Can be overriden, such to be able to bulk load the nodes
	 * @param keys An array of keys.
	 * @return An array of nodes. Any of the nodes can be NULL (if not found).
	 */
	@Override
	public INode[] getNodes(IKey... keys) {
		return assertedNodes(keys);
	}

	/**
	 * {@inheritDoc}
	 */
	public INode[] assertedNodes(IKey... keys) throws CacheOutOfSync {
		//single key
		if (keys.length == 1) {
			// A single key skips the bulk path and takes the cached state (0).
			return new INode[] {assertedNode(keys[0], 0)}; 
		}
		//cache
		INode[] result = new INode[keys.length];
		ArrayList<Integer> missingAt = new ArrayList<Integer>();
		ArrayList<IKey> missing = new ArrayList<IKey>();
		for (int i = 0; i < keys.length; i++) {
			IKey key = keys[i];
			// Keys that have a cached face and cached atoms are loaded one by one. The
			// rest are fetched together with one getVariants call.
			if (iifCachedFace(key) != null && atomsCached(key)) {
				result[i] = assertedNode(key, 0);
			} else {
				missing.add(key);
				missingAt.add(i);
			}
		}
		//cache missing atoms
		if (!missing.isEmpty()) {
			try {
				cache(base().getVariants(missing.toArray(new IKey[missing.size()])).get());
				for (int i = 0; i < missing.size(); i++) {
					result[missingAt.get(i)] = assertedNode(missing.get(i), 0);
				}
			} catch (Exception ex) {
				throw new CacheOutOfSync(ex);
			}
		}
		// Each node is placed at the position of its key.
		return result;
	}

	
	/*-------------------------------
	 * CREATING NEW NODES
	 */
	 
	/**
	 * Create and cache a new node, with its key atoms and face atoms initialised.
	 * @param key
	 * @param face
	 * @return
	 */
	protected INode newNode(IKey key, Interface face) {
		if (isReadOnly()) throw new CacheException("Cannot create nodes. The session is not editable!", null);
		try {
			//inject atoms
			Map<IAtom, Object> atomValues = new HashMap<IAtom, Object>();
			// Key atoms are seeded first, so face atoms sharing a storage atom keep these values
			// rather than null.
			atomValues.put(CIDAtom.CID, face);
			atomValues.put(KeyAtom.SID, null);
			atomValues.put(KeyAtom.HYPS, null);
			atomValues.put(KeyAtom.XIDS, new IKey[0]);
			atomValues.put(KeyAtom.ASIDS, new IKey[0]);
			
			// set default face atoms
			try {
				for (IAtom atom : face.getAtoms()) {
					if (!atomValues.containsKey(atom.storage())) {
						atomValues.put(atom.storage(), null);
					}
				}
			} catch (MetaException ex) {
				throw new RuntimeException(ex);
			}
			cache(key, atomValues);
	
			// create a new instance
			INode node = face.newInstance(this, key);
			node.setCache(this);
			nodes.put(weakKey(key), new INodeReference(node)); 

			// notify
			onNewNode(new Delta.InsertNode(node, cube.get(node.getKey())));
			return node;
		} catch (Exception ex) {
			throw new CacheException("Unable to create new node, key: " + key + ", cid: " + face, ex);
		}
	}
	
	protected void onNewNode(Delta.InsertNode node) {
	}
	
	
	/*-------------------------------
	 * EDITING/DELETING NODES
	 */
	 
	/**
	 * Prepares the node for editing. If the node belongs to another cache, it is cloned into this cache.
	 * @param key
	 * @return
	 */
	public final INode editNode(IKey key) {
		if (isReadOnly()) throw new CacheException("Cannot edit nodes. The session is not editable!", null);
		try {
			INode editnode = assertedNode(key);
			// A node owned by another cache is cloned into this one, and its face cached first, so
			// edits never touch the parent's copy.
			if (editnode.getCache() != this) {
				cache(key, editnode.getFace());
				editnode = (INode)  editnode.clone(this);
				nodes.put(weakKey(key), new INodeReference(editnode)); 
			}
			onEditObject(editnode);
			return editnode;
		} catch (Exception x) {
			throw new CacheException("Cannot edit node, key: " + key, x);
		}
	}
	
	protected void onEditObject(INode editnode) {
	}
	
	/**
	 * Marks the node as deleted and removes it from this cache.
	 * @param key
	 * @return 
	 */
	public final INode deleteNode(IKey key) {
		if (isReadOnly()) throw new CacheException("Cannot delete nodes. The session is not editable!", null);
		INode editnode = null;
		try {
			// clone
			editnode = assertedNode(key);
			if (editnode.getCache() != this) {
				cache(key, editnode.getFace());
				editnode = (INode)  editnode.clone(this);
				nodes.put(weakKey(key), new INodeReference(editnode));
			}
			// record super and hyper keys
			sync(editnode.getKey(), KeyAtom.SID, editnode.getValue(KeyAtom.SID));
			sync(editnode.getKey(), KeyAtom.HYPS, editnode.getValue(KeyAtom.HYPS));
			// delete node
			onDeleteNode(new Delta.DeleteNode(editnode, cube.get(editnode.getKey())));
			// delete content
			removeKey(editnode.getKey());
			return editnode;
		} catch (Exception x) {
			throw new CacheException("Cannot delete node(" + editnode + ")", x);
		}
	}

	/**
	 * Called when a node is deleted. Does nothing by default.
	 * @param del
	 */
	protected void onDeleteNode(Delta.DeleteNode del) {
		
	}

	/**
	 * Removes all cached data
	 */
	public void clear() {
		nodes.clear();
		super.clear();
	}

	private void setDefaults(INode node, Map<IAtom, Object> atoms) {
		IKey key = null;
		try {
			Interface face = node.getFace();
			key = node.getKey();
			IAtom[] faceAtoms = face.getAtoms();
			Object value = null;
			for (IAtom atom : faceAtoms) {
				//default value, with placeholders replaced
				if ((value = atom.getDefault(key)) != null) {
					value = value.toString()
						.replace("$CID.REF", face.getMetaKey().id())
						.toString()
						.replace("$CID.LABEL", face.getText())
						.toString()
						.replace("$KEY", key.toString());
				}
				sync(key, atom, null);
				set(key, atom, value);
			}
		} catch (Exception x) {
			throw new CacheException("Unable to set defaults for key: " + key, x);
		}
	}

	@Override
	public void removeKey(IKey key) {
		try {
			super.removeKey(key);
			nodes.remove(key);
			Log.Devout("Uncached node, key: " + key);
		} catch (Exception ex) {
			throw new CacheException("Unable to uncache node, key: " + key, ex);
		}
	}
	
	/**
	 * Removes all references, for which the node has been garbage collected.
	 */
	protected void removeStaleNodes() {
		Reference x = null;
		while ((x = queue.poll()) != null) {
			// An entry is removed only if it still holds this exact reference. A key re-cached
			// after collection keeps its new entry.
			if (nodes.get(((INodeReference)x).key) == x) //same reference, and not a reloaded key
				nodes.remove(((INodeReference)x).key);
			else
				Log.Trace("Node, " + ((INodeReference)x).key + ", seems to have been reloaded after having been garbage collected!");
		}
	}
	
	protected class INodeReference extends SoftReference<INode> 
	{
		IKey key = null;
		/**
		 * Creates a node reference. Creates a weak key for the INode's key 
		 * @param node
		 */
		public INodeReference(INode node) {
			// Registered with the queue so removeStaleNodes can find the key once the node is
			// collected.
			super(node, queue);
			this.key = weakKey(node.getKey());
		}
		
	}

	@Override
	public void Stdout() {
		super.Stdout();
		System.out.println("Cached nodes: " + nodes.keySet().size());
	}

}
