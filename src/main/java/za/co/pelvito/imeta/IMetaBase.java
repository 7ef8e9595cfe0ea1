package za.co.pelvito.imeta;

import java.util.List;
import java.util.Map;

import za.co.pelvito.IConfig;
import za.co.pelvito.net.INet;

/**
 * The Net interface describes the core mechanisms for maintaining and tracking metadata constructs.
 * It provides pluggable (by namespace) support for Meta cores and generic resolution functions for all meta and mixin plugins.
 */
public interface IMetaBase extends INet.INode, INet.IContext {

    /**
     * Property keys for where meta code and files are found.
     */
    public static final String META_CODEBASE = "za.co.pelvito.meta.codeBase";
    public static final String META_PATH = "za.co.pelvito.meta.path";

    public static final String DOT = ".";

    // synthetic meta attributes
    public static final String ATTR_ID = "id";
    /**
     * Synthetic attributes link nodes by id, alias or inheritance rather than holding data.
     */
    public static final String ATTR_IDREF = "idref";
    public static final String ATTR_ALIAS = "alias";
    public static final String ATTR_EXTENDS = "extends";

    /**
     * Attribute names a node handler may register; lookups use these exact strings.
     */
    public static final String ATTR_BACKGROUND = "background";
    public static final String ATTR_BITS = "bits";
    public static final String ATTR_CAPTION = "caption";
    public static final String ATTR_CLASS = "class";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_DFLT = "dflt";
    public static final String ATTR_EDITABLE = "editable";
    public static final String ATTR_FIXED = "fixed";
    public static final String ATTR_FLAG = "flag";
    public static final String ATTR_HELP = "help";
    public static final String ATTR_ICON = "icon";
    public static final String ATTR_INVERSE = "inverse";
    public static final String ATTR_LIMIT = "limit";
    public static final String ATTR_MASK = "mask";
    public static final String ATTR_MAX = "max";
    public static final String ATTR_METACLASS = "metaclass";
    public static final String ATTR_MIN = "min";
    public static final String ATTR_MIXIN = "mixin";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_NAMESPACE = "namespace";
    public static final String ATTR_PROTO = "prototype";
    public static final String ATTR_RADIO = "radio";
    public static final String ATTR_REGEX = "regex";
    public static final String ATTR_READER = "reader";
    public static final String ATTR_SCRIPT = "script";
    public static final String ATTR_TAG = "tag";
    public static final String ATTR_TITLE = "title";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_VOLATILE = "volatile";
    public static final String ATTR_WRITER = "writer";
    public static final String ATTR_XSTYPE = "xstype";

    /**
     * Optional configuration for setting up meta space.
     */
    public IConfig config();

    /**
     * Ends this meta space; the builder and spaces it holds are no longer meant to be used after
     * this.
     */
    public void shutdown();

    /**
     * Gets an instance of the meta builder for this meta space.
     */
    public IMetaBuilder getMetaBuilder();

    /**
     * Replacing the builder changes how nodes and attribute handlers are created from then on.
     */
    void setMetaBuilder(IMetaBuilder builder);

    /**
     * Attribute handler for one attribute of one node type.
     */
    IAttributeHandler getAttributeHandler(String nodeType, String attribute);

    /**
     * Root URI where meta files are to be found.
     */
    public String getBaseURI();

    /**
     * Changes where later addMetaURI calls resolve relative files.
     */
    public void setBaseURI(String uri);

    /**
     * Add a meta node to this context. The node is not resolved yet so may contain references that cannot be resolved.
     * The node can however host mixins and if a subsequent resolve operation is performed on a node that references a
     * node in this context it will succeed.
     */
    public void addMetaURI(String uri) throws MetaException;

    /**
     * Reverse of addMetaURI; nodes loaded from that URI leave the context.
     */
    public void removeMetaURI(String uri) throws MetaException;

    /**
     * Namespaces registered in this context.
     */
    public Iterable<String> getNamespaces();

    /**
     * Fetch an extension for given namespace table space.
     */
    public <T extends IMetaSpace> T getMetaSpace(Object key);

    /**
     * Registers a space under a key and returns what was stored there before.
     */
    public <T extends IMetaSpace> T putMetaSpace(Object key, IMetaSpace space);

    /**
     * Returns the core for given node. This is different from reference only in that refers-to
     * is not taken into account. This is also not the host in the ancestor case.
     */
    public String getNamespace(IMetaNode node);

    /**
     * This resolves the node to a non-mixed meta node. Reference and aspect mode are taken into account.
     * The return value may or may not be mixed with other nodes. If the key is
     * locally defined, it is mixed with all nodes on all local and foreign nets
     * except the original. If the node from a foreign core, no mixing is performed. For
     * example, a = {x,y,z}, b:a = {w,x}, c:b = {}. Resolve(c) will have {w,x,y,z} and can
     * not see x resolved from a as that is explicitly from a different core.
     */
    public IMetaNode getMetaNode(String key) throws MetaException;

    /**
     * All nodes of this context, keyed by their meta key.
     */
    public Map<IMetaKey, IMetaNode> getMetaNodes();

    /**
     * If node has ATTR_TYPE, will return a new value as type for the node otherwise go via
     * ancestor chain to find or return node as its own type.
     */
    String getMetaType(IMetaKey key);

    /**
     * Go to firstvisible ancestor within this space. This will truncate at a foreign node. This will not
     * take reference-to, extends or rel into account.
     */
    public IMetaNode getAncestor(IMetaNode node) throws MetaException;

    /**
     * Go to the first ancestor equivalent to the given node. The equivalance function is defined by
     * the namespace and the core rules, such as equivalence to a class. This calls getAncestor()
     * for traversal.
     */
    public IMetaNode getEquivalent(IMetaNode node, IMetaNode aspect) throws MetaException;

    /**
     * Determines a fully qualified key reference for this key based on given namespace. If namespace is not
     * local, uri is resolved within imports of local namespace.
     */
    IMetaKey getReference(IMetaKey key, String namespace) throws MetaException;

    /**
     * If node is from an explicit namespace, or reference-to, equivalent of node within here otherwise key for node.
     */
    IMetaNode getReference(IMetaNode node, String namespace) throws MetaException;

    /**
     * Mixins that apply when the aspect is mixed into the node.
     */
    public Iterable<IMixin> getMixins(IMetaNode node, IMetaNode aspect) throws MetaException;

    /**
     * Creates a new mixin for the node and aspect pair rather than looking one up.
     */
    public IMixin createMixin(IMetaNode node, IMetaNode aspect) throws MetaException;

    /**
     * Retrieve or create an extension for the given meta node based on the extensionKey.
     *
     * @param node the meta node
     * @param namespace namespace for extension
     * @return key to extension
     */
    public IMetaNode getExtension(IMetaNode node, String namespace) throws MetaException;

    /**
     * Retrieve or create a IMetaSpace extension using th given instance class and namespace.
     * @return the extension.
     */
    public IMetaSpace getExtension(Object key, Class instanceClass) throws MetaException;

    /**
     * Attribute value as resolved through the node's inheritance, not only what is set locally.
     */
    public <T>T getAttribute(IMetaNode node, String name) throws MetaException;

    /**
     * gets the literal value assigned to or associated with the given node.
     */
    public String getContent(IMetaNode node);

    /**
     * All attributes accessible from given node. The ordering is from lowest in the
     * inheritance hierachy (base class) to most derived.
     */
    public List<String> getAttributes(IMetaKey key);

    /**
     * All members accessible from this node. The ordering is from lowest in the
     * inheritance hierachy (base class) to most derived.
     */
    public List<String> getMembers(IMetaKey key);

    /**
     * Gets the widget group for this meta node.
     */
    public String getGroup(IMetaKey key) throws MetaException;

    /**
     * Returns the top-level meta defined in this namespace.
     */
    public Iterable<IMetaNode> getNodes();

    /**
    * Returns the sub-levels for the given node.
    */
    public Iterable<Object> getRawNodes(IMetaNode node);
    
}
