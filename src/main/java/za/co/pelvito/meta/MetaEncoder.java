/*
 * Writes a tree of meta nodes to an IEncoder as nested elements by acting as its own traversal
 * handler. traverse pushes a node, the inherited traversal calls process, and process writes the
 * start element, attributes, members and end element, calling traverse again for each member. Mode
 * bits choose the output: 1 writes a node's super first, 2 queues referenced nodes, 0x10 uses
 * merged rather than local attributes and members, and 0x20 rewrites the root's id. The traversed
 * set skips nodes that were already written.
 */
package za.co.pelvito.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import za.co.pelvito.imeta.IMetaEncoder;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.IMetaTraversal;
import za.co.pelvito.serialize.IEncoder;
import za.co.pelvito.serialize.Traversal;

public class MetaEncoder extends Traversal<IMetaNode, IMetaEncoder> implements IMetaTraversal, IMetaEncoder {

	/**
	 * Nodes queued by addReferent; they are encoded first in, first out once traversal is back at
	 * the root.
	 */
	ArrayList<IMetaNode> pending = new ArrayList();
	
	IEncoder encoder = null;
	
	public MetaEncoder() {
		// Mode 49 sets bits 1, 0x10 and 0x20: supers first, merged content and the root id
		// rewritten, with referents not queued.
		setMode(49);
	}
	
	public MetaEncoder(IEncoder encoder) {
		super();
		
		setMode(49);
		this.encoder = encoder;
		// Registering itself as handler is what makes the inherited traversal call process for
		// each pushed node.
		addHandler(this);
	}
	
	@Override
	public IMetaNode traverse(IMetaNode node) throws MetaRuntimeException {
		try {
			// Supers go before the node itself, so for C whose super is B whose super is A the
			// output order is A, B, C.
			if ((getMode() & 1) == 1 && node.getSuper() != null)
				traverse(node.getSuper());
			
			if (!traversed.contains(node)) {
				traversed.add(node);
				
				super.push(node);
				super.traverse(node);
				super.pop(node);
				
				// back at the root: drain nodes queued as references
				if (peek() == null) while (!pending.isEmpty())
					traverse(pending.remove(0));
			}
			
			return node;
		}
		catch (Exception e) { throw new MetaRuntimeException("Unable to traverse metanode: " + node, e); }
	}

	@Override
	public void push(IMetaTraversal traversal) { 
	}

	@Override
	public void process(IMetaTraversal traversal) throws Exception { 
		IMetaNode node = traversal.peek();
		writeStart(node);
		writeAttributes(node);
		writeMembers(node);
		writeEnd(node);
	}

	@Override
	public void pop(IMetaTraversal traversal) { 
	}

	@Override
	public void addReferent(IMetaNode node) { pending.add(node); }

	@Override
	public void writeStart(IMetaNode node) throws Exception {
		encoder.writeStartElement(node.getMetaType());
	}

	@Override
	public void writeMembers(IMetaNode node) throws Exception {
		if ((getMode() & 0x10) == 16)
			for (IMetaNode member : node.members()) traverse(member);
		else for (IMetaNode member : node.getLocalMembers().values()) traverse(member);
	}

	@Override
	public void writeAttributes(IMetaNode node) throws Exception {
		Map attributes = null;
		
		if ((getMode() & 0x10) == 16) {
			attributes = new LinkedHashMap(node.getReferencedAttributes());
			// getReferencedAttributes returns the referenced node's cached map, so it is copied
			// before this putAll and remove.
			attributes.putAll(node.getLocalAttributes());
			attributes.remove("idref");
		}
		else attributes = node.getLocalAttributes();
		
		for (Object key : attributes.keySet())
			writeAttribute((String) key, node.get((String) key));
	}

	@Override
	public void writeAttribute(String name, Object value) throws Exception {
		if (value instanceof IMetaNode) {
			if ((getMode() & 2) == 2) addReferent((IMetaNode) value);
			value = ((IMetaNode) value).id();
		}
		
		// At depth 1 the id attribute is replaced with the encoded node's own id, so a root that
		// inherits an id keeps its own.
		if (depth() == 1 && "id".equals(name) && (getMode() & 0x20) == 32) value = peek().id();
		
		if (!"xstype".equals(name)) encoder.writeAttribute(name, value);
	}

	@Override
	public void writeEnd(IMetaNode node) { encoder.writeEndElement(); }
}
