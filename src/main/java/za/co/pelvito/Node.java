/*
 * Wraps one stored node as a graph element whose edge ends, super, aspects and links are kept in
 * the shared cache inherited from Instance and addressed by this node's id. Reads ask the cache
 * for the start, end and hyper keys; writes go back through cache.assign, newEdge, newAspect and
 * deleteNode. Traversal methods build a fresh KeySet seeded with this node and narrow it by
 * interface or endpoint. String paths are turned into interfaces by face, which reads plain names
 * as members of this node's own interface.
 */
package za.co.pelvito;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.base.IKeySet;
import za.co.pelvito.base.KeySet;
import za.co.pelvito.cache.CacheOutOfSync;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.meta.MetaRuntimeException;
import za.co.pelvito.model.ModelException;
import za.co.pelvito.util.Log;
import za.co.pelvito.util.Utils;

public class Node extends Instance implements INode {

	/**
	 * Constructor
	 */
	public Node() {
	}

	/**
	 * Constructor
	 * 
	 * @param key
	 * @param face
	 */
	protected Node(IKey key, Interface face) {
		super(key, face);
	}

	@Override
	public INode getReferent(String name) {
		// A value that is a key is resolved through the cache, a missing value gives null, and any
		// other value raises ModelException.
		Object target = this.getValue(name);
		if (target instanceof IKey) {
			return cache.getNode((IKey) target);
		} else if (target != null) {
			throw new ModelException("This atom: " + name
					+ " is not a node reference.", null);
		}
		return null;
	}

	@Override
	public IKey superKey() {
		return (IKey) this.getValue(KeyAtom.SID);
	}

	@Override
	public void setSuper(IKey node) {
		this.setValue(KeyAtom.SID, node);
	}

	public IAspect getAspect(Interface face) {
		return this.cache.getAspect(this.id, face);
	}

	@Override
	public boolean isEdge() {
		// A node counts as an edge when the cache holds either a start or an end for it.
		return this.startKey() != null || this.endKey() != null;
	}

	@Override
	public IKey keyOf(Interface face) {
		// Gives the end key when face is this node's own interface, and the start key for any
		// other interface.
		return face.equals(this.getFace()) ? this.endKey() : this.startKey();
	}

	public Interface contextOf(IKey key) {
		return this.getContext(key);
	}

	@Override
	public IKey assignableKey(Interface face) throws CacheOutOfSync {
		// The end vertex is tested before the start, so when both match the given interface the
		// end wins.
		if ((this.endKey() != null)
				&& this.cache.assertedFace(this.endKey())
						.isImplementationOf(face)) {
			return this.endKey();
		} else if ((this.startKey() != null)
				&& this.cache.assertedFace(this.startKey())
						.isImplementationOf(face)) {
			return this.startKey();
		}
		return null;
	}

	@Override
	public INode assignableInstance(Interface face) throws CacheOutOfSync {
		IKey key = this.assignableKey(face);
		// Returns null when neither endpoint fits, and otherwise loads that endpoint as a node,
		// which may raise CacheOutOfSync.
		return (key != null) ? this.cache.assertedNode(key) : null;
	}

	@Override
	public IKey oppositeKey(IKey fromKey) {
		return this.nextKey(fromKey);
	}

	@Override
	public Interface oppositeInterface(IKey fromKey) throws CacheOutOfSync {
		IKey key = this.oppositeKey(fromKey);
		return (key == null) ? null : this.cache.assertedFace(key);
	}

	@Override
	public INode oppositeInstance(IKey fromKey) throws CacheOutOfSync {
		IKey key = this.oppositeKey(fromKey);
		return (key == null) ? null : this.cache.assertedNode(key);
	}

	@Override
	public Interface oppositeContext(IKey fromKey) {
		IKey key = this.oppositeKey(fromKey);
		return (key == null) ? null : this.getContext(key);
	}

	public Interface getContext(IKey fromKey) {
		try {
			// The end key maps to this node's own interface and the start key maps to null; a null
			// fromKey throws NullPointerException, which the catch rethrows as RuntimeException.
			if (fromKey.equals(this.endKey())) {
				return this.getFace();
			} else if (fromKey.equals(this.startKey())) {
				return null;
			}
			return null;
		} catch (Exception e) {
			throw new RuntimeException("FIX THIS!!! Node.getContext()", e);
		}
	}

	@Override
	public IKey[] hyperKeys() {
		// Returns the cache's vertex keys for this node; setSuper passes them back unchanged so
		// that only the super changes.
		return this.cache.getHyper(this.id);
	}

	@Override
	@Deprecated
	public IKey start() {
		return this.startKey();
	}

	@Override
	public IKey startKey() {
		return this.cache.getHyperStart(this.id);
	}

	@Override
	public IKey prevKey(IKey fromKey) {
		// Swaps endpoints: the start gives the end and the end gives the start. The start is
		// tested first, so when start and end are the same key the result is that same key.
		if (Utils.AreEqual(fromKey, this.startKey())) {
			return this.endKey();
		} else if (Utils.AreEqual(fromKey, this.endKey())) {
			return this.startKey();
		}
		return null;
	}

	@Override
	public IKey nextKey(IKey fromKey) {
		// Delegates to prevKey, so for a two-ended edge both directions give the other endpoint.
		return this.prevKey(fromKey);
	}

	@Override
	public INode end() {
		IKey key = this.endKey();
		return (key == null) ? null : this.cache.getNode(key);
	}

	@Override
	public IKey endKey() {
		return this.cache.getHyperEnd(this.id);
	}

	@Override
	public IAspect aspect(String path) {
		return this.aspect(this.meta().getInterface(path));
	}

	@Override
	public IAspect aspect(Interface face) {
		return this.cache.getAspect(this.id, face);
	}

	@Override
	public List<IAspect> aspects() {
		// Loads the aspect nodes for the cache's aspect keys into a raw list, so callers get the
		// nodes as returned by getNodes.
		IKey[] keys = this.cache.getAspects(this.id);
		INode[] nodes = this.cache.getNodes(keys);
		ArrayList list = new ArrayList(nodes.length);
		list.addAll(Arrays.asList(nodes));
		return list;
	}

	@Override
	public List<INode> edges() {
		return this.keySet().edges().nodes();
	}

	@Override
	public List<INode> edges(String path) {
		return this.edges(this.face(path));
	}

	@Override
	public List<INode> edges(Interface edgeContext) {
		return this.keySet().edges(edgeContext).nodes();
	}

	@Override
	public List<INode> edges(String startPath, String endPath) {
		return this.edges(this.face(startPath), this.face(endPath));
	}

	@Override
	public List<INode> edges(Interface start, Interface end) {
		return this.keySet().edges(start).endWith(end).nodes();
	}

	@Override
	public List<INode> inEdges() {
		// Keeps only the edges of this node whose end is this node's key; outEdges does the same
		// for the start.
		return this.keySet().edges().endWith(this.getKey()).nodes();
	}

	@Override
	public List<INode> outEdges() {
		return this.keySet().edges().startWith(this.getKey()).nodes();
	}

	@Override
	@Deprecated
	public INode getEdge(String path) throws ModelException {
		return this.getEdge(this.face(path));
	}

	@Override
	@Deprecated
	public INode getEdge(Interface edgeFace) throws ModelException {
		return this.keySet().edges(edgeFace).getNode();
	}

	@Override
	@Deprecated
	public List<INode> getEdges(String path) {
		return this.getEdges(this.face(path));
	}

	@Override
	@Deprecated
	public List<INode> getEdges(Interface edgeFace) {
		return this.keySet().edges(edgeFace).nodes();
	}

	@Override
	@Deprecated
	public INode getStart() {
		return this.cache.getHyperStart(this.id) != null ? this.cache
				.getNode(this.cache.getHyperStart(this.id)) : null;
	}

	@Override
	@Deprecated
	public INode getEnd() {
		return this.cache.getHyperEnd(this.id) != null ? this.cache
				.getNode(this.cache.getHyperEnd(this.id)) : null;
	}

	@Override
	public List<INode> adjacent() {
		return this.keySet().adjacent().nodes();
	}

	@Override
	public List<INode> adjacent(String path) {
		return this.adjacent(this.face(path));
	}

	@Override
	public List<INode> adjacent(Interface adjFace) {
		return this.keySet().adjacent(adjFace).nodes();
	}

    @Override
    public List<INode> members(String path) {
        return this.members(this.face(path));
    }
    
    @Override
    public List<INode> members(Interface memberFace) {
        // Follows edges with the given interface and returns the nodes at their end.
        return this.keySet().edges(memberFace).end().nodes();
    }
    
    @Override
    public INode member(String path) {
        return this.member(this.face(path));
    }
    
    @Override
    public INode member(Interface memberFace) {
        // Returns the single end node picked by getNode on the same edge selection that members
        // uses.
        return this.keySet().edges(memberFace).end().getNode();
    }

	@Override
	public List<INode> adjacent(String start, String end) {
		return this.adjacent(this.face(start), this.face(end));
	}

	@Override
	public List<INode> adjacent(Interface start, Interface end) {
		// Follows edges with the start interface and keeps only ends that match the end interface.
		return this.keySet().edges(start).end(end).nodes();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends INode> T setValues(Map<String, Object> values)
			throws MetaRuntimeException {
		// Sets each entry in the map's iteration order, so for a HashMap the order of setValue
		// calls is not fixed.
		for (String path : values.keySet()) {
			this.setValue(path, values.get(path));
		}
		return (T) this;
	}

	@Override
	public IAspect addAspect(String path) {
		return this.addAspect(this.meta().getInterface(path));
	}

	@Override
	public IAspect addAspect(Interface face) {
		return this.cache.newAspect(face, this.id);
	}

	@Override
	public INode addEdge(String path, INode... ends) {
		return this.addEdge(this.face(path), ends);
	}

	@Override
	public INode addEdge(Interface context, INode... ends) {
		// Places this node's key first and then the keys of the ends in order. For example, two
		// ends give a three-key array [this, a, b]; passing null gives a one-key array holding
		// only this node.
		IKey[] verts = (ends == null) ? new IKey[1] : new IKey[ends.length + 1];
		verts[0] = this.getKey();
		if (ends != null) {
			for (int i = 0; i < ends.length; i++) {
				verts[i + 1] = ends[i].getKey();
			}
		}
		return this.cache.newEdge(context, verts);
	}

	@Override
	public INode setSuper(INode node) {
		// Keeps the current vertex keys and replaces only the super; a null node clears the super.
		this.cache.assign(this.getKey(), (node == null) ? null : node.getKey(),
				this.hyperKeys());
		return this;
	}

	@Override
	public INode setVerteces(INode... verteces) {
		// A null array is passed on as null, and null entries become null keys at the same
		// position.
		IKey[] vertexKeys = (verteces == null) ? null : new IKey[verteces.length];
		if (vertexKeys != null) {
			for (int i = 0; i < vertexKeys.length; i++) {
				vertexKeys[i] = (verteces[i] == null) ? null : verteces[i].getKey();
			}
		}
		// Keeps the current super and replaces only the vertices.
		this.cache.assign(this.getKey(), this.superKey(), vertexKeys);
		return this;
	}

	@Override
	public INode assign(INode node, INode... args) {
		// Replaces both the super and the vertices in one cache.assign call.
		IKey[] verteces = args == null ? null : new IKey[args.length];
		if (verteces != null) {
			for (int i = 0; i < verteces.length; i++) {
				verteces[i] = args[i] == null ? null : args[i].getKey();
			}
		}
		this.cache.assign(this.getKey(), (node == null) ? null : node.getKey(),
				verteces);
		return this;
	}

	@Override
	public void delete() {
		this.cache.deleteNode(this.getKey());
	}

	@Override
	public void deleteEdges() {
		// Deletes each edge found by edges() one at a time through the cache; this node itself is
		// kept.
		for (INode edge : this.edges()) {
			this.cache.deleteNode(edge.getKey());
		}
	}

	/**
	 * A dotted path goes to meta().getInterface, which gives null for an unknown name instead of
	 * throwing; a failing member lookup for a plain name throws MetaRuntimeException.
	 */
	private Interface face(String path) {
		if (path.indexOf('.') == -1) {
			try {
				// A path without a dot is resolved as a member of this node's interface
				return (Interface) this.getFace().getMember(path);
			} catch (MetaException e) {
				throw new MetaRuntimeException(null, e);
			}
		}
		return meta().getInterface(path);
	}

	@Override
	public String getText() {
		try {
			// Builds "start - self - end", leaving out any missing side; for example, an edge from
			// A to B with text E gives "A - E - B".
			return (this.startKey() != null ? this.getStart().getText() + " - "
					: "") + super.getText()
					+ (this.endKey() != null ? " - " + this.getEnd().getText()
							: "");
		} catch (Exception e) {
			// Any failure while building the text is logged, and "error" is returned in place of
			// the text.
			Log.Error(e);
		}
		return "error";
	}

	@Override
	public IKeySet keySet() {
		// Starts a new KeySet holding only this node on every call, so no narrowing carries over
		// between queries.
		return new KeySet(this.cache).add(this);
	}

	@Override
	public boolean equivalent(INode node) {
		// Compares this node's id with the other node's key; a null node throws
		// NullPointerException.
		return this.id.equals(node.getKey());
	}

	@Override
	public boolean equivalentIn(List<INode> subjects) {
		for (INode other : subjects) {
			// Skips null entries and returns true at the first node with the same key.
			if (other != null && this.id.equals(other.getKey())) {
				return true;
			}
		}
		return false;
	}

}
