package za.co.pelvito.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import za.co.pelvito.IBase;
import za.co.pelvito.IKey;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.base.ICube;
import za.co.pelvito.base.Variant;

/**
 * Obtains node data from the base and use the cache to populate the data.
 */
public class Loader  {
	Cache cache;
	IBase base;

	public Loader(Cache cache, IBase base) {
		this.cache = cache;
		this.base = base;
	}


	/**
	 * Retrieves lists of the incoming XIDs or each key.
	 * Only the keys whose XIDs are not cached yet are loaded from the base.
	 */
	protected void loadEdges(IKey... keys) {
		try {
			int b = 0;
			for (IKey key : keys) {
				if (cache.iifCachedXIDs(key) == null) {
					// The keys still to load are compacted to the front of the caller's array,
					// which overwrites its contents.
					keys[b++] = key;
				}
			}
			if (b > 0) {
				// For example, 5 keys with 2 uncached give b = 2 and a two-element copy sent to
				// the base.
				if (b < keys.length) keys = Arrays.copyOf(keys, b);
				loadEdges(keys, base.getXIDs(keys).get());
			}
		} catch (CacheException ex) {
			throw ex;
		} catch (Exception x) {
			throw new CacheException("Unable to load edges from ICube!", x);
		}
	}
	
	
	/**
	 * Retrieves lists of the incoming XIDs or each key.
	 * @param key
	 */
	protected void loadEdges(IKey key) {
		try {
			loadEdges(new IKey[] {key}, base.getXIDs(key).get());
		} catch (Exception x) {
			throw new CacheException("Unable to load edges from ICube!", x);
		}
	}
	
	/**
	 * Load the ICube, analyze the hypers and build the XIDs per vertex.
	 * @param keys
	 * @param hyperSIDHYPSN
	 */
	protected void loadEdges(IKey[] keys, ICube hyperSIDHYPSN) {
		try {
			HashMap<IKey, ArrayList<IKey>> xids = new HashMap<IKey, ArrayList<IKey>>();
			IKey[] cidHyps = null;
			//cache cube (this ensures we have the hyps and nothing needs to be loaded again)
			cache.cache(hyperSIDHYPSN);
			//unempty the lists
			hyperSIDHYPSN.open();
			// Every requested vertex starts with an empty list, so a vertex without edges gets an
			// empty XIDS list rather than null.
			for (IKey key : keys) xids.put(key, new ArrayList<IKey>());
			//run through
			Variant rec = null;
			while ((rec = hyperSIDHYPSN.next()) != null) {
				cidHyps = (IKey[])rec.values()[rec.ordinal(KeyAtom.HYPS)];
				for (IKey vertex : cidHyps) {
					// Edges are collected only for the requested vertices. Other hyper keys in a
					// record are ignored.
					if (xids.containsKey(vertex))
						xids.get(vertex).add(rec.key());
				}
			}
			cache.getNodes(xids.keySet().toArray(new IKey[xids.keySet().size()]));
			//sync lists
			for (IKey vertex : xids.keySet()) {
				cache.syncIIDs(vertex, KeyAtom.XIDS, xids.get(vertex).toArray(new IKey[xids.get(vertex).size()]));
			}
			hyperSIDHYPSN.close();
		} catch (CacheException ex) {
			throw ex;
		} catch (Exception x) {
			throw new CacheException("Unable to load edges from ICube!", x);
		}
	}

	
	/**
	 * Obtains a identifying list of aspect keys, for a specific node and caches that list. 
	 * @param key The node whose aspects to obtain
	 */
	public void loadAspects(IKey key) {
		try {
			ICube cube = base.getIIDs(key).get();
			cache.cache(cube);
			IKey[] aspectKeys;
			//build the keys
			aspectKeys = new IKey[cube.yN()];
			cube.open();
			for (int i = 0; i < aspectKeys.length; i++) {
				aspectKeys[i] = cube.next().key();
			}
			cube.close();
			//sync
			cache.syncIIDs(key, KeyAtom.ASIDS, aspectKeys);
		} catch (Exception ex) {
			throw new CacheException("Unable to load aspects for key: " + key, ex);
		}
	}
	
	/**
	 * Obtains a list of the references in base, for the specific key.
	 * @param referent The key of the node being referenced.
	 * @return The list of referenters.
	 */
	public IKey[] loadReferences(IKey referent) {
		try {
			IKey[] references = null;
			ICube cube = base.getReferences(referent).get();
			cache.cache(cube);
			references = new IKey[cube.yN()]; 
			cube.open();
			for (int i = 0; i < references.length; i++) {
				references[i] = cube.next().key();
			}
			cube.close();
			return references;
		} catch (Exception ex) {
			throw new CacheException("Unable to obtain references for key: " + referent, ex);
		}
	}

}
