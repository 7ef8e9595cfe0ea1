package za.co.pelvito.meta;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import za.co.pelvito.imeta.IAttributeHandler;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.imeta.IMetaBuilder;
import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.INodeHandler;
import za.co.pelvito.imeta.MetaException;

/**
 * Keeps the attribute handlers and defaults for each domain, and builds meta nodes.
 */
public class NodeHandler implements INodeHandler {
    /**
     * Handlers which transform between the string form and the type of the attribute.
     */
    private ConcurrentHashMap<String, IAttributeHandler> attrHandlers = new ConcurrentHashMap<String, IAttributeHandler>();

    /**
     * Default values of the registered attributes.
     */
    private Map<String, Object> attrDefaults = new ConcurrentHashMap<String, Object>();

    /**
     * Register an attribute for the context domain.
     * @param name
     */
    public void registerAttribute(String name) {
        registerAttribute(name, null, null);
    }

    /**
     * Register an attribute handler for the context domain.
     * @param name
     * @param handler
     */
    public void registerAttribute(String name, IAttributeHandler handler) {
        registerAttribute(name, handler, null);
    }

    /**
     * The full meta attribute methods, includs default values.
     * @param name
     * @param handler
     * @param defaultValue
     */
    public void registerAttribute(String name, IAttributeHandler handler, Object defaultValue) {
        // A null name is stored under a sentinel key, and that key's handler serves as the
        // fallback for unknown names.
        if (name == null) name = "null, cereful";

        /** Null values will disable overloading - mapping to the same as the global set.*/
        if (handler != null) {
            attrHandlers.put(name, handler);
        }
        /** Null values will disable default values.*/
        if (defaultValue != null) {
            attrDefaults.put(name, defaultValue);
        }
    }

    /**
     * Only the handler is removed, and the default value stays in place.
     */
    public void unregisterAttribute(String name) {
        attrHandlers.remove(name);
    }

    /**
     * If no handler has been defined, then the defaultHandler will be returned.
     * @param name
     * @return
     */
    public IAttributeHandler getAttributeHandler(String name) {
        if (name == null) name = "null, cereful";

        if (attrHandlers.containsKey(name)) return attrHandlers.get(name);

        return attrHandlers.get("null, cereful");
    }

    public Object getDefault(String name) {
        return attrDefaults.get(name);
    }

    /**
     * Lists only the attributes that have a default, not every attribute with a handler.
     */
    public Set<String> getAttributes() {
        return attrDefaults.keySet();
    }

    /**
     * Create and initialise a node for the metakey. Returns null when a node for the key was already registered.
     * @param metakey
     * @return
     * @throws MetaException
     */
    public IMetaNode createNode(IMetaKey metakey, String metatype) throws MetaException {
        IMetaNode node = null;
        try {
            Class aspectClass = getNodeClass(metakey, metatype);
            node = (IMetaNode)aspectClass.newInstance();

            MetaNode mnode = (MetaNode)node;
            // The write lock is held from setting the key to init(), so a node published by
            // putIfAbsent is not seen while half built.
            mnode.writeLock.lock();
            try {
                node.setMetaKey(metakey);

                // If another thread has already registered this key, that thread's node wins and
                // null is returned; the new instance is dropped.
                if (((MetaBase) metakey.context()).putIfAbsent(node) != null) return null;

                /**
                 * Create all attributes and members and get/set the parse values.
                 * Create the reference.
                 * Create the super.
                 */
                node.setMetaType(metatype);
                // The ancestor, super and reference are set before the attributes and members are
                // copied in.
                node.setAncestor(node.getMetaBase().getAncestor(node));
                node.setSuper((IMetaNode) node.getMetaBase().getAttribute(node, "extends"));
                node.setReference((IMetaNode) node.getMetaBase().getAttribute(node, "idref"));

                setAttributes(node);
                setMembers(node);
                node.init();
            }
            finally {
                mnode.writeLock.unlock();
            }
        }
        catch (Exception e) {
            throw new MetaException("Unable to instantiate a new IMetaNode. Metakey: " + metakey, e);
        }
        return node;
    }

    /**
     * Put the builder's default values for the node's meta type into the node,
     * then the attributes read from the meta file.
     * @param node
     * @throws MetaException
     */
    protected void setAttributes(IMetaNode node) throws MetaException {
        IMetaBase base = node.getMetaBase();
        IMetaBuilder builder = node.getMetaBase().getMetaBuilder();
        String metatype = node.getMetaType();
        Iterable<String> attrs = null;

        // The builder's defaults go in first, so the values read from the file overwrite them.
        if (builder.getAttributes(node.getMetaType()) != null) {
            attrs = builder.getAttributes(metatype);
            for (String attr : attrs) {
                node.put(attr, node.getMetaBase().getMetaBuilder().getDefault(metatype, attr));
            }
        }

        attrs = base.getAttributes(node.getMetaKey());
        for (String attr : attrs) {
            Object ret = base.getAttribute(node, attr);
            node.put(attr, ret);
        }
    }

    /**
     * Create all content members. Members whose meta type lies under the node's meta type are put
     * as meta nodes, all others are registered as plain members by their last name part.
     * @param node
     * @throws MetaException
     */
    protected void setMembers(IMetaNode node) throws MetaException {
        IMetaBase base = node.getMetaBase();

        String prefix = node.getMetaType() + ".";
        Iterable<String> list = base.getMembers(node.getMetaKey());
        for (String member : list) {
            String id = base.getMetaType(new MetaBase.MetaKey(member, base));

            // For a member whose type is "T.x.y" under node type "T", the key is "x.y", cut after
            // the prefix. For the member "a.b.c" in any other case, "c" is registered.
            if (id.startsWith(prefix)) {
                node.put(id.substring(prefix.length()), base.getMetaNode(id));
            }
            else
                node.putMember(member.substring(member.lastIndexOf(".") + 1));
        }
    }

    /**
     * Get the class used to instantiate the node.
     * @param metakey
     * @param metatype
     * @return
     */
    public Class getNodeClass(IMetaKey metakey, String metatype) throws Exception {
        Class clazz = null;
        IMetaBase base = metakey.context();
        /**
         * The instance class of the type node comes first, then the meta class of the meta type,
         * otherwise MetaNode.
         */
        IMetaNode aspectNode = getTypeNode(metakey, metatype);
        if (aspectNode != null)
            clazz = base.getMetaBuilder().getInstanceClass(aspectNode.getMetaKey());

        if (clazz == null) {
            clazz = base.getMetaBuilder().getMetaClass(metatype);
        }
        // Falls back to MetaNode when neither the type node nor the meta type supplies a class.
        if (clazz == null) clazz = MetaNode.class;
            return clazz;
    }

    protected IMetaNode getTypeNode(IMetaKey metakey, String metatype) throws Exception {
        IMetaBase base = metakey.context();
        /** Resolve the node referenced by the "type" attribute of the metakey. */
        String aspect = findAttribute(metakey, "type");
        if (aspect != null) {
            IMetaKey key = base.getReference(metakey, aspect);
            if (key != null) {
                return base.getMetaNode(key.id());
            }
        }
        return null;
    }

    /**
     * Get the first instance of the type attr.
     * @param metakey
     * @param attr
     * @return
     */
    protected String findAttribute(IMetaKey metakey, String attr) {
        // Always looks up "type", whatever attr is passed.
        return ((MetaBase) metakey.context()).findAttribute(metakey, "type");
    }
}
