/*
 * Models a tree of named nodes, addressed by slash-separated paths, whose attributes are inherited
 * from their ancestors. Roots are cached per first path segment through soft references, and each
 * node holds its children only through weak references, so a node nobody references can be
 * collected and is later recreated empty by getNode. Setting an attribute fires a
 * PropertyChangeEvent on the node and then on each descendant without its own value for that name.
 * As a Dictionary, lookups, keys and elements merge the node's attributes with its ancestors'.
 */
package za.co.galdafen.oaf.usecase;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import za.co.galdafen.utils.Utils;

public class InteractionNode extends Dictionary<String, Object>
{
	private final static String ATTR_ID = "id";
	/**
	 * Keyed by root id; a cleared soft reference counts as absent, so getRoot then builds a new,
	 * empty root.
	 */
	private static Map<String, SoftReference<InteractionNode>> roots =
			Collections.synchronizedMap(new HashMap<String, SoftReference<InteractionNode>>());

	/**
	 * Equality and hash follow the referent, and InteractionNode keeps Object's identity equals,
	 * so references to the same node are equal; this lets remove find an entry by wrapping the
	 * child anew.
	 */
	private static class NodeReference extends WeakReference<InteractionNode>
	{
		public NodeReference(InteractionNode node)
		{
			super(node);
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			InteractionNode node = get();
			result = prime * result + ((node == null) ? 0 : node.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NodeReference other = (NodeReference) obj;
			InteractionNode node = get();
			InteractionNode otherNode = other.get();
			if (node == null)
			{
				if (otherNode != null)
					return false;
			} else if (!node.equals(otherNode))
				return false;
			return true;
		}

	}

	public static InteractionNode getRoot(String id)
	{
		int index = id.indexOf('/');
		// For "a/b/c" the root id is "a"; an id with no slash is itself the root id, and "/x"
		// gives the empty root id.
		String rootId = index < 0 ? id : id.substring(0, index);
		InteractionNode root = null;
		synchronized (roots)
		{
			SoftReference<InteractionNode> ref = roots.get(rootId);
			root = ref == null ? null : ref.get();
			if (root == null)
			{
				roots.put(rootId, new SoftReference<InteractionNode>(
						root = new InteractionNode(null, rootId)));
			}
		}
		return root;
	}

	/**
	 * With no root given, the first segment of id names the root and the rest is resolved from it,
	 * so "a/b" gives child "b" under root "a" and "a" gives root "a".
	 */
	public static InteractionNode get(InteractionNode root, String id)
	{
		if (root == null)
		{
			root = getRoot(id);
			int index = id.indexOf('/');
			id = index < 0 ? "" : id.substring(index + 1);
		}
		return root.getNode(id);
	}
	
	/**
	 * Only looks for a cached, still-reachable root and never creates one; segments after the
	 * first slash are ignored.
	 */
	private static boolean rootExists(String id)
	{
		int index = id.indexOf('/');
		String rootId = index < 0 ? id : id.substring(0, index);
		InteractionNode root = null;
		synchronized (roots)
		{
			SoftReference<InteractionNode> ref = roots.get(rootId);
			root = ref == null ? null : ref.get();
		}
		return root!=null;
	}

	public static boolean exists(InteractionNode root, String id)
	{
		if (root == null)
			return rootExists(id);
		else
			return root.nodeExists(id);
	}

	
	private InteractionNode parent = null;
	/**
	 * A child stays reachable only while something outside the tree holds it.
	 */
	private Set<NodeReference> children = Collections
			.synchronizedSet(new HashSet<NodeReference>());
	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	private String path;

	private PropertyChangeSupport changeSupport;

	private InteractionNode(InteractionNode parent, String id)
	{
		super();
		this.parent = parent;
		changeSupport = new PropertyChangeSupport(this);
		attributes.put(ATTR_ID, id);
	}

	public String getId()
	{
		return (String) attributes.get(ATTR_ID);
	}

	public String getPath()
	{
		// Built once from the parent's path, so child "b" of root "a" gets "/a/b", and then
		// cached.
		if (path == null)
		{
			StringBuilder path = new StringBuilder();
			if (parent != null)
				path.append(parent.getPath());
			path.append('/').append(getId());
			this.path = path.toString();
		}
		return path;
	}

	@Deprecated
	public Object getAttribute(String name)
	{
		Object attribute =  attributes.get(name);
		// A key mapped to null here also falls through to the parent chain.
		return attribute==null && parent!=null?parent.getAttribute(name):attribute;
	}

	@Deprecated
	public void putAttribute(String name, Object value)
	{
		// The old value is only this node's own, so replacing an inherited value reports null as
		// the old value.
		Object oldValue= attributes.get(name);
		attributes.put(name,value);
		fireHierarchicalPropertyChange(name, oldValue, value);
	}

	private void fireHierarchicalPropertyChange(String name, Object oldValue, Object newValue)
	{
		// Equal old and new values stop here, which also ends the walk down the tree.
		if(Utils.equals(oldValue, newValue)) return;
		changeSupport.firePropertyChange(name, oldValue, newValue);
		
		// children that do not override the attribute inherit the change
		for(InteractionNode.NodeReference childReference : children)
		{
			InteractionNode child=childReference.get();
			if(child!=null && !child.attributes.containsKey(name))
			{
				child.fireHierarchicalPropertyChange(name, oldValue, newValue);
			}
		}
	}
		
	public synchronized boolean nodeExists(String id)
	{
		// Only the first segment is checked against live children, so "b/c" is true when child "b"
		// exists even if it has no child "c"; nothing is created.
		if (id.length()==0 || id.equals("."))
		{
			return true;
		}
		for (NodeReference ref: children)
		{
			InteractionNode node = ref.get();
			if (node != null)
			{
				int index = id.indexOf('/');
				String name = index < 0 ? id : id.substring(0, index);
				if (node.getId().equals(id) || node.getId().equals(name))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates each missing segment on the way: on root "a", "b/c" creates "b", then recurses for
	 * "c". A trailing slash, as in "b/", ends on "b" because the remainder is empty.
	 */
	public synchronized InteractionNode getNode(String id)
	{
		if (id.length()==0 || id.equals("."))
		{
			return this;
		}
		int index = id.indexOf('/');
		String name = index < 0 ? id : id.substring(0, index);
		String remainder = id.substring(index + 1);
		if (name.length()==0)
		{
			// a leading '/' resolves the rest of the path from the root
			return getRoot().getNode(remainder);
		}
		for (InteractionNode.NodeReference ref : children)
		{
			InteractionNode node = ref.get();
			if (node != null)
			{
				if (node.getId().equals(id))
				{
					return node;
				} else if (node.getId().equals(name))
				{
					return node.getNode(remainder);
				}
			}
		}
		// The new child is only weakly held here, so the caller must keep the returned node or it
		// may be collected.
		InteractionNode child = new InteractionNode(this, name);
		children.add(new NodeReference(child));
		if (index > 0)
		{
			return child.getNode(remainder);
		}
		return child;
	}

	private InteractionNode getRoot()
	{
		return parent==null?this:parent.getRoot();
	}

	public void remove(InteractionNode child)
	{
		// Finds the entry because NodeReference compares referents.
		children.remove(new NodeReference(child));
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		changeSupport.removePropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}
	
	public String printTree()
	{
		StringBuilder b=new StringBuilder();
		// Only the direct parent is printed before this node; the private overload does not go
		// further up.
		if(parent!=null) parent.printTree(b);
		printTree(b);
		return b.toString();
	}

	private void printTree(StringBuilder b)
	{
		b.append(getPath()).append('\n');
		
		for(Map.Entry<String, Object> attribute: attributes.entrySet())
		{
			 b.append("    ").append(attribute.getKey()).append(" -> ").append(attribute.getValue()).append('\n');
		}
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("InteractionNode [path=");
		builder.append(getPath());
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int size()
	{
		// A key set both here and in an ancestor is counted once per level, while keys returns it
		// once.
		return attributes.size()+(parent==null?0:parent.size());
	}

	@Override
	public boolean isEmpty()
	{
		return attributes.isEmpty() && (parent==null || parent.isEmpty());
	}

	private void addValues(Set<Object> values)
	{
		values.addAll(attributes.values());
		if(parent!=null) parent.addValues(values);
	}

	private void addKeys(Set<String> keys)
	{
		keys.addAll(attributes.keySet());
		if(parent!=null) parent.addKeys(keys);
	}
	
	@Override
	public Enumeration<String> keys()
	{
		// A HashSet snapshot merges the keys of this node and all its ancestors; the order is
		// unspecified.
		Set<String> keys=new HashSet<>();
		addKeys(keys);
		return Collections.enumeration(keys);
	}

	@Override
	public Enumeration<Object> elements()
	{
		Set<Object> values=new HashSet<>();
		addValues(values);
		return Collections.enumeration(values);
	}

	@Override
	public Object get(Object key)
	{
		return getAttribute((String)key);
	}

	@Override
	public Object put(String key, Object value)
	{
		// Unlike putAttribute, the old value includes inherited ones, so setting a value equal to
		// the inherited one fires nothing, and the returned value may come from an ancestor.
		Object oldValue= get(key);
		attributes.put(key,value);
		fireHierarchicalPropertyChange(key, oldValue, value);
		return oldValue;
	}

	/**
	 * The attribute will be removed from this node only. 
	 */
	@Override
	public Object remove(Object key)
	{
		// No change event is fired; afterwards get returns an ancestor's value for the key, if
		// there is one.
		return attributes.remove(key);
	}	
}
