/*
 * A meta model node that keeps its own attributes and members and layers them over a super node
 * and a reference node. Merged views are built on demand and cached in sysdata under string keys
 * such as "attributes.all" and "members.all"; put, setSuper, setReference and the member setters
 * drop those entries so the next read rebuilds them. Each cached getter reads under the read lock,
 * then takes the write lock and checks again before computing, because a ReentrantReadWriteLock
 * read lock cannot be upgraded. Members may start as bare names and are resolved through the
 * metabase by id plus "." plus name on first access.
 */
package za.co.pelvito.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.imeta.IMetaInstance;
import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.IMixin;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.util.ArraySet;
import za.co.pelvito.util.Utils;

public class MetaNode implements IMetaNode {

	private String metatype = null;
	private IMetaKey metakey = null;
	private IMetaBase metabase = null;
	
	private IMetaNode supernode = null;
	private IMetaNode reference = null;
	
	private IMetaNode ancestor = null;
	
	/**
	 * Cache of derived values for this node; a missing or null entry means recompute.
	 */
	private Map<String, Object> sysdata = new HashMap();
	private Map<String, Object> attributes = new HashMap();
	
	/**
	 * Names of members not yet resolved, in insertion order; becomes null once members.local is
	 * stored, after which putMember resolves at once.
	 */
	private ArrayList<String> lazymembers = new ArrayList();
	
	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Being reentrant, the write lock can stay held while put calls invalidate or the getters call
	 * putSYS.
	 */
	public Lock readLock = lock.readLock();
	public Lock writeLock = lock.writeLock();
	
	@Override
	public void init() throws MetaException {}
	
	@Override
	public final IMetaBase getMetaBase() { return metabase; }
	
	@Override
	public final IMetaKey getMetaKey() { return metakey; }
	
	@Override
	public void setMetaKey(IMetaKey metakey) {
		this.metakey = metakey;
		this.metabase = metakey.context();
	}

	@Override
	public String id() { return getMetaKey().id(); }

	@Override
	public IMetaBase context() { return getMetaKey().context(); }

	/**
	 * Falls back to the id attribute, not to id(), so it is null when neither attribute is set.
	 */
	@Override
	public String getName() {
		String name = get("name");
		if (name == null) name = get("id");
		return name;
	}
	
	@Override
	public void setName(String name) { put("name", name); }
	
	@Override
	public String getAlias() { return get("alias"); }

	/**
	 * Uses the namespace attribute, then the ancestor chain, then the part of id() before "." +
	 * name: id "a.b.c" and name "c" give "a.b". If id() lacks "." + name, lastIndexOf returns -1
	 * and substring throws StringIndexOutOfBoundsException.
	 */
	@Override
	public String getNamespace() {
		String namespace = get("namespace");
		
		if (namespace == null) {
			if (getAncestor() != null)
				namespace = getAncestor().getNamespace();
			else namespace = id().substring(0, id().lastIndexOf("." + getName())); 
		}
		
		return namespace;
	}

	@Override
	public String getContent() { return getMetaBase().getContent(this); }

	@Override
	public boolean isAssigned(String key) { return get(key) != null; }
	
	/**
	 * Reads the merged map, so inherited and referenced values are visible; the cast is unchecked
	 * and a wrong T fails at the caller.
	 */
	@Override
	public <T> T get(String key) { return (T) getAttributes().get(key); }
	
	@Override
	public <T> T get(String key, T defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : (T) value;
	}
	
	@Override
	public final String getString(String key) { return get(key); }
	
	@Override
	public String getCaption() { return get("caption"); }

	/**
	 * An unknown string makes valueOf throw IllegalArgumentException; caching through put also
	 * clears attributes.all.
	 */
	@Override
	public IMixin.EMixin getMixinMode() {
		Object mode = get("mixin");
		// string values are converted once and cached back as the enum
		if (mode instanceof String) put("mixin", mode = IMixin.EMixin.valueOf(mode.toString().toUpperCase()));
		
		return (IMixin.EMixin) mode; 
	}
	
	@Override
	public final Object put(String key, Object value) {
		writeLock.lock();
		try {
			invalidate("attributes.all");
			return attributes.put(key, value); 
		}
		finally { writeLock.unlock(); }
	}
	
	protected final <T> T getSYS(String key) {
		readLock.lock();
		try { return (T) sysdata.get(key); }
		finally { readLock.unlock(); }
	}

	@Override
	public void invalidate(String key) {
		writeLock.lock();
		try { sysdata.remove(key); }
		finally { writeLock.unlock(); }
	}
	
	protected final <T> T putSYS(String key, Object value) {
		writeLock.lock();
		try { return (T) sysdata.put(key, value); }
		finally { writeLock.unlock(); }
	}

	/**
	 * The result is cached per name and ASSIGNED_NULL is turned back into null; a plain null from
	 * the metabase is not remembered, so that lookup repeats.
	 */
	@Override
	public IMetaNode getExtension(String name) throws MetaException {
		IMetaNode cached = getSYS("extension." + name);
		
		if (cached == null) 
			putSYS("extension." + name, cached = getMetaBase().getExtension(this, name)); 
		
		return cached == ASSIGNED_NULL ? null : cached;
	}

	/**
	 * Any failure while creating or binding the instance is rethrown as MetaException naming the
	 * metakey.
	 */
	@Override
	public IMetaInstance newMetaInstance() throws MetaException {
		try {
			Object type = null;
			Object instance = null;
			
			if (type instanceof Class)
				instance = ((Class) type).newInstance();
		
			if (instance == null) 
				instance = new MetaInstance();
			
			if (instance instanceof IMetaInstance)
				((IMetaInstance) instance).setMetaNode(this);
			
			return (IMetaInstance) instance;
		}
		catch (Exception e) { throw new MetaException("Unable to instantiate a new IMetaInstance. Metakey: " + getMetaKey(), e); }
	}
	
	@Override
	public String getMetaType() { return this.metatype; }
	
	@Override
	public void setMetaType(String metatype) { this.metatype = metatype; }
	
	@Override
	public <T extends IMetaNode> T getSuper() { 
		return (T) this.supernode; 
	}
	
	/**
	 * Both merged views are built from the super, so they are dropped before it changes.
	 */
	@Override
	public void setSuper(IMetaNode supernode) { 
		invalidate("attributes.all");
		invalidate("members.all");
		this.supernode = supernode;
	}
	
	@Override 
	public <T extends IMetaNode> T getReference() { return (T) this.reference; }
	
	@Override 
	public void setReference(IMetaNode reference) { 
		invalidate("attributes.all");
		invalidate("members.all");
		
		this.reference = reference;
	}
	
	@Override 
	public <T extends IMetaNode> T getAncestor() { return (T) ancestor; }
	/**
	 * Returns the nearest ancestor whose class is the given type or a subtype, or null when the
	 * chain ends.
	 */
	@Override
	public <T extends IMetaNode> T getAncestor(Class type) {
		if (getAncestor() != null) {
			if (type.isAssignableFrom(getAncestor().getClass()))
				return getAncestor();
			else return getAncestor().getAncestor(type);
		}
		else return null;
	}
	
	@Override 
	public void setAncestor(IMetaNode ancestor) { this.ancestor = ancestor; }
	
	/**
	 * A node without a super is its own root.
	 */
	@Override 
	public <T extends IMetaNode> T getRoot() throws MetaException { return (T) (getSuper() != null ? getSuper().getRoot() : this); }
	
	@Override
	public IMetaNode getReference(String name) throws MetaException { return getMetaBase().getReference(this, name); }

	@Override
	public String getGroup() throws MetaException { return getMetaBase().getGroup(getMetaKey()); }
	
	@Override
	public Iterable<String> getGroups() throws MetaException {
		ArraySet groups = new ArraySet<>();
		for (IMetaNode member : members()) groups.add(member.getGroup());
		groups.remove(null);
		
		return groups;
	}
	
	@Override
	public <T extends IMetaNode> T getMember(String name) throws MetaException { 
		return (T) getMembers().get(name); 
	}
	
	@Override
	public void putMember(String name) {
		writeLock.lock();
		try {
			// while members are still lazy only the name is recorded
			if (this.lazymembers != null) {
				// Removing before adding moves an existing name to the end instead of listing it
				// twice.
				lazymembers.remove(name);
				lazymembers.add(name);
			}
			else {
				// Resolved by full id: id "app.form" and name "city" give "app.form.city".
				try { putMember(name, getMetaBase().getMetaNode(id() + "." + name)); }
				catch (MetaException e) { throw new MetaRuntimeException("Cannot resolve lazy member", e); }
			}
		}
		finally { writeLock.unlock(); }
	}
	
	@Override
	public void putMember(String name, IMetaNode node) {
		writeLock.lock();
		try {
			invalidate("members.all");
			// getLocalMembers resolves lazy names before the copy, so clearing lazymembers in
			// setLocalMembers loses none. LinkedHashMap.put keeps an existing key's slot, so the
			// remove is what moves a re-added member to the end.
			LinkedHashMap<String, IMetaNode> map = new LinkedHashMap(getLocalMembers());
			map.remove(name);
			map.put(name, node);
			
			setLocalMembers(map);
		}
		finally { writeLock.unlock(); }
	}
	
	/**
	 * Finds the member with this node's name in its ancestor's super: member "x" of form F whose
	 * super is G yields G's "x", or null.
	 */
	@Override
	public <T extends IMetaNode> T getSuperMember() throws MetaException { 
		return getAncestorSuper() != null ? getAncestorSuper().getMember(getName()) : null;
	}
	
	/**
	 * Repeats getSuperMember until none is found, giving the topmost overridden member or this
	 * node.
	 */
	@Override
	public <T extends IMetaNode> T getRootMember() throws MetaException { 
		return (T) (getSuperMember() != null ? getSuperMember().getRootMember() : this);
	}
	private IMetaNode getAncestorSuper() throws MetaException { 
		return getAncestor() != null ? getAncestor().getSuper() : null; 
	}

	/**
	 * The tag attribute is split on commas with any surrounding whitespace, so "a , b" gives ["a",
	 * "b"], and a missing attribute gives an empty array; the result is cached under node.tag.
	 */
	@Override
	public String[] getTags() {
		String[] tags = getSYS("node.tag");
		
		if (tags == null) {
			writeLock.lock();
			try {
				tags = (String[]) sysdata.get("node.tag");
				if (tags == null) {
					String tag = get("tag");
					if (tag != null)
						tags = tag.split("(\\s*,\\s*)");
					else tags = new String[0];
					putSYS("node.tag", tags);
				}
			}
			finally { writeLock.unlock(); }
		}
		
		return tags;
	}
	
	/**
	 * Collects merged members carrying the tag, in merged-member order, and caches the list per
	 * tag name.
	 */
	@Override
	public <T extends IMetaNode> List<T> getTaggedMembers(String name) throws MetaException { 
		List<IMetaNode> tagged = getSYS("taggedMembers." + name);
	
		if (tagged == null) {
			writeLock.lock();
			try { 
				tagged = (List<IMetaNode>) sysdata.get("taggedMembers." + name);
				if (tagged == null) {
					tagged = new ArrayList();
					for (String memberName : getMembers().keySet()) {
						IMetaNode member = getMember(memberName);
						// Only members that carry the tag are added.
						if (member.intersectTags(new String[] { name }))
							tagged.add(member);
					}
					
					putSYS("taggedMembers." + name, tagged);
				}
			}
			finally {writeLock.unlock(); }
		}
		
		return (List<T>) tagged; 
	}
	
	@Override
	public boolean intersectTags(String[] tags) { return Utils.Intersect(getTags(), tags); }
	@Override
	public boolean intersectTags(IMetaNode node) { return Utils.Intersect(getTags(), node.getTags()); }

	
	/**
	 * At most one mixin may match this base and the aspect node: a second throws MetaException and
	 * none makes the metabase create one. The result is cached under the aspect's metakey plus
	 * ".mixin".
	 */
	@Override
	public IMixin getMixin(IMetaNode node) throws MetaException {
		IMixin found = getSYS(node.getMetaKey() + ".mixin");
		
		if (found == null) {
			writeLock.lock();
			try {
				found = (IMixin) sysdata.get(node.getMetaKey() + ".mixin");
				if (found == null) {
					for (IMixin mixin : getMetaBase().getMixins(this, node)) {
						if (found == null)
							found = mixin;
						else throw new MetaException("Multiple mixins for base: " + getMetaKey() + ", aspect: " + node.getMetaKey(), null);
					}
					
					if (found == null) 
						found = getMetaBase().createMixin(this, node);
					
					putSYS(node.getMetaKey() + ".mixin", found);
				}
			}
			finally { writeLock.unlock(); }
		}
		
		return found;
	}
	
	/**
	 * Later layers win: super {a:1, b:1}, reference {b:2}, local {b:3} give {a:1, b:3}. The cached
	 * map itself is returned, so callers must copy it before changing it.
	 */
	@Override
	public Map<String, Object> getAttributes() { 
		Map<String, Object> all = getSYS("attributes.all");
		
		if (all == null) {
			writeLock.lock();
			try {
				all = getSYS("attributes.all");
				if (all == null) {
					// local attributes override referenced ones, which override inherited ones
					if (getSuper() != null) all = new HashMap(getSuper().getAttributes()); else all = new HashMap();
					if (getReference() != null) all.putAll(getReference().getAttributes());
					all.putAll(getLocalAttributes());
					putSYS("attributes.all", all);
				}
			}
			finally { writeLock.unlock(); }
		}
		
		return all;
	}
	
	@Override
	public Map<String, Object> getReferencedAttributes() {
		if (getReference() != null)
			return getReference().getAttributes();
		else return new HashMap();
	}
	
	/**
	 * Returns the live local map; the read lock covers only reading the field.
	 */
	@Override
	public Map<String, Object> getLocalAttributes() { 
		readLock.lock();
		try { return attributes; }
		finally { readLock.unlock(); }
	}
	
	public void setLocalAttributes(Map<String, Object> attributes) { 
		writeLock.lock();
		try { this.attributes = attributes; invalidate("attributes.all"); }
		finally { writeLock.unlock(); }
	}
	
	@Override
	public Map<String, Object> getDefaultAttributes() { return null; }

	@Override
	public <T extends IMetaNode> Iterable<T> members() {
		return (Iterable<T>) getMembers().values();
	}
	
	/**
	 * Combines super, referenced and local members through mixMembers, which keys by each node's
	 * name; a member named like an inherited one replaces it but keeps the inherited position.
	 */
	@Override
	public Map<String, IMetaNode> getMembers() {
		Map<String, IMetaNode> all = getSYS("members.all");
		
		if (all == null) {
			writeLock.lock();
			try {
				all = getSYS("members.all");
				if (all == null) {
					Map<String, IMetaNode> members = null;
					 
					if (getSuper() != null) members = getSuper().getMembers(); else members = new LinkedHashMap();
					if (getReference() != null) members = mixMembers(members, getReference().getMembers());
					
					all = mixMembers(members, getLocalMembers());
					
					putSYS("members.all", all);
				}
			}
			finally { writeLock.unlock(); }
		}
		
		return all;
	}
	
	/**
	 * On first call each lazy name is resolved through the metabase and stored via
	 * setLocalMembers; a failure is rethrown unchecked naming that member.
	 */
	@Override
	public LinkedHashMap<String, IMetaNode> getLocalMembers() {
		LinkedHashMap<String, IMetaNode> local = getSYS("members.local");
		
		if (local == null) {
			writeLock.lock();
			String lazyName = null;
			
			try {
				local = getSYS("members.local");
				if (local == null) {
					try {
						local = new LinkedHashMap();
					
						if (lazymembers != null)
						for (String lazyMember : lazymembers) { lazyName = lazyMember; local.put(lazyMember, getMetaBase().getMetaNode(id() + "." + lazyMember)); }
			
						setLocalMembers(local);
					}
					catch (MetaException e) { throw new MetaRuntimeException("Cannot resolve lazy member: " + lazyName, e); }
				}
			}
			finally { writeLock.unlock(); }
		}
		
		return local;
	}
	
	/**
	 * Storing a map ends lazy mode and drops the merged member cache.
	 */
	public void setLocalMembers(LinkedHashMap<String, IMetaNode> map) {
		writeLock.lock();
		try {
			lazymembers = null;
			
			invalidate("members.all");
			putSYS("members.local", map);
		}
		finally { writeLock.unlock(); }
	}
	
	@Override
	public Map<String, IMetaNode> getReferencedMembers() {
		if (getReference() != null) 
			return getReference().getMembers();
		else return new LinkedHashMap();
	}
	
	/**
	 * Null entries are printed to standard output and skipped; entries are keyed by node.getName()
	 * rather than the source key, and later maps override earlier ones.
	 */
	@Override
	public Map<String, IMetaNode> mixMembers(Map<String, IMetaNode>... maps) {
		LinkedHashMap<String, IMetaNode> map = new LinkedHashMap();
		
		for (Map<String, IMetaNode> source : maps) {
			for (String key : source.keySet()) if (source.get(key) == null) {
				System.out.println(id() + " has null member: " + key);
			}
			for (IMetaNode node : source.values())
				if (node != null) map.put(node.getName(), node);
		}
		
		return map;
	}
	
	@Override
	public Iterable getRawMembers() {
		return getMetaBase().getRawNodes(this);
	}
	
	@Override
	public String toString() { return this.getClass().getName() + "\tmetakey: " + id(); }
	
	/**
	 * A Lock whose methods do nothing; tryLock always succeeds and newCondition returns null.
	 */
	static class NoLock implements Lock {
		@Override public void lock() { }
		@Override public void unlock() { }
		@Override public void lockInterruptibly() throws InterruptedException { }
		@Override public boolean tryLock() { return true; }
		@Override public boolean tryLock(long time, java.util.concurrent.TimeUnit unit) throws InterruptedException { return true; }
		@Override public Condition newCondition() { return null; }
	}
}
