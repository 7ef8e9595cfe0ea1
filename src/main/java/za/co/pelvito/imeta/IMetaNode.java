package za.co.pelvito.imeta;

import java.util.List;
import java.util.Map;

import za.co.pelvito.meta.MetaNode;

/**
 * 
 * Meta node that resolves core specifics lazily.
 * This construct does no resolution itself and can only be accessed from its parent framework instance.
 * The last thing that happens when a framework instance is reset is the resolve method
 * is invoked on the framework.
 * this will cause cascading calls to each of the nodes being resolved to
 * allow resolution to take place.
 *
 */
public interface IMetaNode {

    /**
     * Shared marker for a value that was assigned null on purpose, unlike one that was never set.
     */
    public static IMetaNode ASSIGNED_NULL = new MetaNode();

    /**
     * Prepares the node after creation; resolution happens later, from the framework.
     */
    public void init() throws MetaException;

    /**
     * Owner. This may be different from context if node is cross-domain reference.
     */
    public IMetaBase getMetaBase();

    /**
     * Local context in which node lives. This differs from base when used in ns domain (extension). This
     * should be used when resolving hierarchy and requires a cast (unchecked) to the correct context type.
     */
    public IMetaBase context();

    /**
     * Unique locator for this node.
     */
    public IMetaKey getMetaKey();

    /**
     * Changing the key changes how the node is found in its context.
     */
    public void setMetaKey(IMetaKey key);

    /**
     * Local id, as given by its meta key.
     */
    public String id();

    /**
     * Fast-access name value.
     */
    public String getName();

    public void setName(String name);

    /**
     * Optional alias may be specified.
     */
    public String getAlias();

    /**
     * Display caption, apart from the name.
     */
    public String getCaption();

    /**
     * Namespace for this node. This differs from context when used in ns domain (extension).
     */
    public String getNamespace();

    /**
     * Literal text content of the node.
     */
    public String getContent();

    /**
     * True only if the attribute was set, so a null value is not read as unset.
     */
    public boolean isAssigned(String name);

    /**
     * Resolved attribute value; the two-argument form returns def instead.
     */
    public <T>T get(String name);

    /**
     * Returns def when the attribute gives no value.
     */
    public <T>T get(String name, T def);

    /**
     * Sets an attribute and returns the previous value.
     */
    public Object put(String name, Object val);

    // instance services
    /**
     * Uses the c8nImplementation system for locating Java class. Also invokes the
     * setFramework method on the instance if it implements INode.
     */
    IMetaInstance newMetaInstance() throws MetaException;

    /**
     * The type for this node as per c8n#type.
     */
    String getMetaType();

    /**
     * Changing the meta type changes which handler and defaults apply.
     */
    void setMetaType(String metaType);

    /**
     * Attribute read as a string.
     */
    String getString(String name);

    /**
     * Follows reference set on this node.
     */
    public <T extends IMetaNode> T getReference(String name) throws MetaException;

    /**
     * Member found by path below this node.
     */
    public <T extends IMetaNode> T getMember(String path) throws MetaException;

    /**
     * Same member taken from the super node.
     */
    public <T extends IMetaNode> T getSuperMember() throws MetaException;

    /**
     * Same member taken from the root.
     */
    public <T extends IMetaNode> T getRootMember() throws MetaException;

    /**
     * Wrapper instance chaining if on same domain.
     */
    public <T extends IMetaNode> T getSuper();

    /**
     * Super, reference and ancestor links are set on their own; getRoot and getAncestor follow
     * them.
     */
    public void setSuper(IMetaNode aSuper);

    /**
     * Node this one refers to, if any.
     */
    public <T extends IMetaNode> T getReference();

    /**
     * A reference makes this node take attributes and members from the referent.
     */
    public void setReference(IMetaNode referent);

    /**
     * Fetches the first node not domain that matches the supplied type.
     */
    public <T extends IMetaNode> T getAncestor();

    /**
     * Ancestor found by getAncestor() when it is read.
     */
    public void setAncestor(IMetaNode ancestor);

    /**
     * Fetches the first ancestor whose prototype is the given type.
     */
    public <T extends IMetaNode> T getAncestor(Class instanceClass);

    /**
     * <pre>
     * Follows super-reference path from this node to root. If the last element
     * of this hierarchy is a local reference, this is followed until we reach a
     * node no longer having such a reference. If an exclusive reference to a
     * foreign domain is found, the path is truncated and this is returned as base.
     *
     * Note that this can return a node of a different context. In this case
     * the proper ancestor is being referenced and we have to switch context
     * to work on the new node.
     * </pre>
     */
    public <T extends IMetaNode> T getRoot() throws MetaException;

    /**
     * Mixin between this node and the given ancestor.
     */
    public IMixin getMixin(IMetaNode ancestor) throws MetaException;

    /**
     * How this node mixes: merge, extend or add.
     */
    IMixin.EMixin getMixinMode();

    /**
     * Extension of this node in the given namespace.
     */
    public IMetaNode getExtension(String namespace) throws MetaException;

    /**
     * If no tags are attached, returns zero length array. never null.
     */
    public String[] getTags();

    /**
     * Does this tag intersect any of given tags or have similar ?
     */
    public boolean intersectTags(IMetaNode node);

    /**
     * Same test against a raw tag list.
     */
    boolean intersectTags(String[] tags);

    /**
     * Fetch all mixed navigation chilren of this node. This follows mixins from this node with local
     * and referenced from child first. note that we have to do per-type mixing - containment between
     * members being different types must be resolved, for example NodeMember vs ContextMember. This
     * to avoid mixing an id name for a context or namespace with a name for a field or query.
     *
     */
    public <T extends IMetaNode> List<T> getTaggedMembers(String tag) throws MetaException;

    /**
     * Widget group for the node; getGroups lists every group.
     */
    String getGroup() throws MetaException;

    /**
     * May fail when resolving inherited attributes.
     */
    public Iterable<String> getGroups() throws MetaException;

    /**
     * All attributes after resolution; local and referenced views are partial.
     */
    public Map<String, Object> getAttributes();

    /**
     * Fetch direct attributes set on node. This does not do any reference or super attributes.
     */
    Map<String, Object> getLocalAttributes();

    /**
     * Fetch direct attributes set on referred node. This does not do any super attributes resolution
     * but does follow the reference complication.
     */
    Map<String, Object> getReferencedAttributes();

    /**
     * Defaults from the meta type, used when nothing is set on the node.
     */
    Map<String, Object> getDefaultAttributes();

    /**
     * Adds a member with given name. The member may already exist along with attached attributes.
     */
    public void putMember(String name);

    /**
     * Adds the member with the given node attached.
     */
    public void putMember(String name, IMetaNode node);

    /**
     * Members after mixing; the local and referenced maps are partial views.
     */
    public <T extends IMetaNode>Iterable<T> members();

    /**
     * Member maps are keyed by member name.
     */
    public Map<String, IMetaNode> getMembers();

    public Map<String, IMetaNode> getLocalMembers();

    public Map<String, IMetaNode> getReferencedMembers();

    /**
     * Mixes supplied maps into this one.
     */
    Map<String, IMetaNode> mixMembers(Map<String,IMetaNode>... maps);

    /**
     * ordered list of members as they are stored in core. This may contain nulls.
     */
    public Iterable getRawMembers();

    /**
     * Clears cached resolution so the node resolves again.
     */
    void invalidate(String stamp);

}
