/*
 * Serves as the root of a metadata tree. It resolves meta nodes by dotted uri, caching them in a
 * concurrent map, and loads missing ones through its MetaStore. That store also answers namespace,
 * content, attribute, group, reference and mixin queries. A MetaBuilder built with this base maps
 * metatypes to node handlers and attribute handlers. Meta spaces and mixins are kept one per key.
 * A derived set of namespaces is rebuilt lazily from the cached nodes after each new node is
 * added. An optional config supplies the base URI and meta path at construction.
 */
package za.co.pelvito.meta;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import za.co.pelvito.IConfig;
import za.co.pelvito.imeta.IAttributeHandler;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.imeta.IMetaBuilder;
import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.IMetaSpace;
import za.co.pelvito.imeta.IMixin;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.net.INet;
import za.co.pelvito.net.Key;
import za.co.pelvito.util.Config;

public class MetaBase implements IMetaBase {

    protected INet inet = null;
    protected IConfig config = null;
    /**
     * Created during field initialisation with this partly built base; setMetaBuilder can replace
     * it.
     */
    private IMetaBuilder metaClasses = new MetaBuilder(this);
    /**
     * Lazily filled set of the namespaces of cached nodes. putIfAbsent empties it on each new node
     * and getNamespaces refills it, both while holding the set's own lock.
     */
    private final Set<String> nameSpaces = new HashSet<String>();
    private ConcurrentHashMap<Object, IMetaSpace> metaSpaces = new ConcurrentHashMap<Object, IMetaSpace>();
    private ConcurrentHashMap<IMetaKey, IMetaNode> metaNodes = new ConcurrentHashMap<IMetaKey, IMetaNode>();
    /**
     * Read-only live view over metaNodes, so callers see later additions but cannot change the
     * cache.
     */
    private Map<IMetaKey, IMetaNode> immutableMetaNodes = Collections.unmodifiableMap(metaNodes);
    private HashMap<Object, IMixin> mixins = new HashMap<Object, IMixin>();
    /**
     * Field initialisers run before any constructor body, so this store already exists when
     * setConfig sets the base URI through it.
     */
    protected MetaStore metaLoader = new MetaStore(this);

    public MetaBase() {
        this(null);
    }

    /**
     * A null config leaves the base URI and meta paths unset here; they can be supplied later
     * through setBaseURI and addMetaURI.
     */
    public MetaBase(IConfig config) {
        if (config != null) {
            setConfig(config);
        }
    }

    @Override
    public void shutdown() {
        metaLoader.shutdown();
    }

    /**
     * Checked MetaException is rethrown as MetaRuntimeException, so the constructor need not
     * declare it. The codeBase lookup is given Config.GetCodebase() as its second argument.
     */
    private void setConfig(IConfig config) throws MetaRuntimeException {
        try {
            this.config = config;
            this.setBaseURI(this.config.get("za.co.pelvito.meta.codeBase", Config.GetCodebase()));
            addMetaURI(this.config.get("za.co.pelvito.meta.path"));
        } catch (MetaException me) {
            throw new MetaRuntimeException(me.getMessage(), me);
        }
    }

    @Override
    public IConfig config() {
        return config;
    }

    @Override
    public INet getINet() {
        return inet;
    }

    @Override
    public void setINet(INet inet) {
        this.inet = inet;
    }

    /**
     * As the root, the base is its own leaf and has the path "/".
     */
    @Override
    public Object leaf() {
        return this;
    }

    @Override
    public String path() {
        return "/";
    }

    @Override
    public <T> T node(Class c) {
        // Returns this base only when it is an instance of c, otherwise null.
        return ((c.isInstance(this)) ? (T) this : null);
    }

    public IAttributeHandler getAttributeHandler(String metaType, String name) {
        return getMetaBuilder().getAttributeHandler(metaType, name);
    }

    public MetaStore getMetaLoader() {
        return metaLoader;
    }

    @Override
    public String getBaseURI() {
        return metaLoader.getBaseURI();
    }

    @Override
    public void setBaseURI(String s) {
        metaLoader.setBaseURI(s);
    }

    @Override
    public void addMetaURI(String uri) throws MetaException {
        metaLoader.addMetaURI(uri);
    }

    @Override
    public void removeMetaURI(String uri) throws MetaException {
        metaLoader.removeMetaURI(uri);
    }

    @Override
    public <T extends IMetaSpace> T getMetaSpace(Object key) {
        return (T) metaSpaces.get(key);
    }

    @Override
    public IMetaSpace getExtension(Object key, Class type) throws MetaException {
        // On a miss, a new space is built through its (IMetaBase) constructor, and its writeLock
        // is held while putIfAbsent publishes it. If another thread published first, that space is
        // returned and the new one is dropped. Whenever an instance was built, the finally block
        // unlocks that instance. The cast requires type to be a MetaSpace subclass.
        IMetaSpace metaspace = metaSpaces.get(key);
        if (metaspace == null) {
            try {
                try {
                    metaspace = (IMetaSpace) type.getConstructor(IMetaBase.class).newInstance(this);
                    ((MetaSpace) metaspace).writeLock.lock();
                    IMetaSpace space = metaSpaces.putIfAbsent(key, metaspace);
                    if (space != null) {
                        return space;
                    }
                } catch (Exception e) {
                    throw new MetaException("Unable to create MetaSpace: " + key + ", " + type, e);
                }
            } finally {
                if (metaspace != null) {
                    ((MetaSpace) metaspace).writeLock.unlock();
                }
            }
        }
        return metaspace;
    }

    @Override
    public <T extends IMetaSpace> T putMetaSpace(Object key, IMetaSpace space) {
        // Returns the space already stored under key, or null when the given space was stored.
        return (T) metaSpaces.putIfAbsent(key, space);
    }

    @Override
    public Map<IMetaKey, IMetaNode> getMetaNodes() {
        return immutableMetaNodes;
    }

    public HashMap<Object, IMixin> getMixins() {
        return mixins;
    }

    @Override
    public IMetaNode getMetaNode(String uri) throws MetaException {
        if (uri == null) {
            return null;
        }
        // A miss asks the loader to read the node and then reads the cache again, so the result is
        // null if the read stored nothing under this key.
        IMetaKey key = new MetaKey(uri, this);
        if (cachedMetaNode(key) == null) {
            metaLoader.readNode(key);
        }
        return cachedMetaNode(key);
    }

    protected IMetaNode cachedMetaNode(IMetaKey key) {
        return metaNodes.get(key);
    }

    protected IMetaNode createMetaNode(IMetaKey key) throws MetaException {
        // The loader's metatype for the key selects the builder's node handler that creates the
        // node.
        return getMetaBuilder().createMetaNode(getMetaType(key), key);
    }

    /**
     * Check-then-put on a HashMap, done under the map's lock so concurrent callers share one
     * mixin per uri.
     */
    public IMixin getMixin(String uri) throws MetaException {
        synchronized (mixins) {
            IMixin result = mixins.get(uri);
            if (result == null) {
                mixins.put(uri, result = new Mixin(new MetaKey(uri, this)));
            }
            return result;
        }
    }

    @Override
    public String getNamespace(IMetaNode mknode) {
        return metaLoader.getNamespace(mknode.getMetaKey());
    }

    @Override
    public final IMetaNode getEquivalent(IMetaNode dst, IMetaNode src) throws MetaException {
        throw new MetaException("Broken code FIX!!", null);
    }

    @Override
    public IMetaNode getAncestor(IMetaNode metanode) throws MetaException {
        String parentUri;
        String namespace = getNamespace(metanode);
        // The parent uri is the id cut at its last dot. With namespace ns, the id ns.a.b gives
        // ns.a, which is resolved. The id ns.a gives ns, which equals the namespace, so null is
        // returned. An id without a dot makes substring throw.
        parentUri = metanode.id().substring(0, metanode.id().lastIndexOf("."));
        if (!namespace.equals(parentUri)) {
            return getMetaNode(parentUri);
        }
        return null;
    }

    @Override
    public final String getContent(IMetaNode node) {
        return metaLoader.getContent(node.getMetaKey());
    }

    @Override
    public final IMetaKey getReference(IMetaKey metakey, String groupName) throws MetaException {
        return metaLoader.getReference(metakey, groupName);
    }

    @Override
    public final IMetaNode getReference(IMetaNode metanode, String groupName) throws MetaException {
        // The group's key is resolved through the loader, then the node through getMetaNode, which
        // may load it.
        IMetaKey key = metaLoader.getReference(metanode.getMetaKey(), groupName);
        return getMetaNode(key.id());
    }

    @Override
    public Iterable<String> getNamespaces() {
        synchronized (nameSpaces) {
            // The set is rebuilt only when empty, that is after putIfAbsent cleared it or before
            // any build. The caller gets a copy, so later rebuilds do not change a returned set.
            if (nameSpaces.isEmpty()) {
                for (IMetaNode node : metaNodes.values()) {
                    nameSpaces.add(node.getNamespace());
                }
            }
            return Collections.unmodifiableSet(new HashSet<String>(nameSpaces));
        }
    }

    @Override
    public Iterable<IMetaNode> getNodes() {
        return immutableMetaNodes.values();
    }

    @Override
    public Iterable<Object> getRawNodes(IMetaNode node) {
        return metaLoader.getRawNodes(node.getMetaKey());
    }

    @Override
    public Iterable<IMixin> getMixins(IMetaNode src, IMetaNode dst) throws MetaException {
        // The loader's mixin ids are wrapped so that each one is turned into the shared Mixin
        // instance from getMixin.
        return new Metor<IMixin>(this, metaLoader.getMixins(src.getMetaKey(), dst.getMetaKey())) {
            @Override
            public IMixin get(String id) throws MetaException {
                return MetaBase.this.getMixin(id);
            }
        };
    }

    @Override
    public IMixin createMixin(IMetaNode metanode0, IMetaNode metanode1) throws MetaException {
        // The loader creates the mixin entry and returns a uri, which getMixin maps to the one
        // shared instance for that uri.
        return getMixin(metaLoader.createMixin(metanode0.getMetaKey(), metanode1.getMetaKey()));
    }

    @Override
    public IMetaNode getExtension(IMetaNode metanode, String name) throws MetaException {
        // excess is what follows the namespace and its dot. Namespace ns with id ns.a.b gives
        // excess a.b and the uri ns.name.a.b; with nothing after "ns." the uri is ns.name. The id
        // must be longer than the namespace, or substring throws.
        String excess = metanode.id().substring(metanode.getNamespace().length() + 1);
        if (excess.length() == 0) {
            return getMetaNode(metanode.getNamespace() + "." + name);
        } else {
            return getMetaNode(metanode.getNamespace() + "." + name + "." + excess);
        }
    }

    @Override
    public String getGroup(IMetaKey metakey) throws MetaException {
        return metaLoader.getGroup(metakey);
    }

    @Override
    public <T> T getAttribute(IMetaNode metanode, String attrName) throws MetaException {
        return (T) metaLoader.getAttribute(metanode, attrName);
    }

    @Override
    public List<String> getAttributes(IMetaKey metakey) {
        return metaLoader.getAttributes(metakey);
    }

    @Override
    public List<String> getMembers(IMetaKey metakey) {
        return metaLoader.getMembers(metakey);
    }

    @Override
    public String getMetaType(IMetaKey metakey) {
        return metaLoader.getMetaType(metakey);
    }

    public IMetaNode putIfAbsent(IMetaNode node) {
        // Only the first node stored under a key wins, and the node already there is returned. A
        // real insertion clears the namespace cache so that getNamespaces rebuilds it.
        IMetaNode metanode = metaNodes.putIfAbsent(node.getMetaKey(), node);
        if (metanode == null) {
            synchronized (nameSpaces) {
                nameSpaces.clear();
            }
        }
        return metanode;
    }

    String findAttribute(IMetaKey modelkey, String attrName) {
        return metaLoader.findAttribute(modelkey, attrName);
    }

    @Override
    public IMetaBuilder getMetaBuilder() {
        return metaClasses;
    }

    @Override
    public void setMetaBuilder(IMetaBuilder builder) {
        metaClasses = builder;
    }

    /**
     * Key whose id is a dotted uri string and whose context is the owning metabase; uri() and id()
     * return the same string.
     */
    public static class MetaKey extends Key implements IMetaKey {

        public MetaKey(String uri, IMetaBase metabase) {
            super(uri, metabase);
        }

        @Override
        public String id() {
            return (String) super.id();
        }

        @Override
        public IMetaBase context() {
            return (IMetaBase) super.context();
        }

        @Override
        public String namespace() {
            // The namespace is the uri up to its last dot, so a.b.c gives a.b; a uri without a dot
            // throws.
            return uri().substring(0, uri().lastIndexOf("."));
        }

        @Override
        public IMetaNode resolve() throws MetaException {
            // Resolving goes through the context metabase, so it can trigger a load through the
            // MetaStore.
            return context().getMetaNode(id());
        }

        @Override
        public String uri() {
            return id();
        }

        @Override
        public MetaKey clone() {
            // Cloning is refused with UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }
    }
}
