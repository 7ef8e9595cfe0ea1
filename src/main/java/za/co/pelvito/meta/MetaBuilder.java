/*
 * Maps metatypes to node handlers, node classes, instance classes, attribute handlers and
 * defaults, and keeps class loaders per package. Classes are found by walking a package name up
 * its dotted prefixes. At each level, that level's Meta class is asked for a static map from
 * metatype to class. Node handlers are created on first use and cached. A default handler,
 * preloaded with the shared AttributeHandler instances, is used when no class is mapped. Class
 * loaders registered for a package are layered over earlier ones for the same package and are
 * found by longest dotted prefix.
 */
package za.co.pelvito.meta;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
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

public class MetaBuilder implements IMetaBuilder {

    /**
     * Map key for the default node handler and the default class loader, needed because
     * ConcurrentHashMap rejects null keys.
     */
    static final String NULL = "null, cereful";
    public IMetaBase metabase = null;
    private Map<String, INodeHandler> nodeHandlers = new ConcurrentHashMap<String, INodeHandler>();
    /**
     * Per-type attribute values, consulted by getDefault and getAttributes alongside the node
     * handler.
     */
    private Map<String, Map<String, Object>> nodeAttributes = new ConcurrentHashMap<String, Map<String, Object>>();
    private Map<String, ClassLoader> classLoaders = new ConcurrentHashMap<String, ClassLoader>();

    public MetaBuilder(IMetaBase metabase) {

        this.metabase = metabase;
        INodeHandler handler = new NodeHandler();

        // The null name gets the identity base handler; the named entries below select typed
        // conversions for those attribute names.
        handler.registerAttribute(null, new AttributeHandler());

        handler.registerAttribute("background", AttributeHandler.PaintHandler);
        handler.registerAttribute("icon", AttributeHandler.IconHandler);

        handler.registerAttribute("class", AttributeHandler.ReferenceHandler);
        handler.registerAttribute("extends", AttributeHandler.ReferenceHandler);
        handler.registerAttribute("idref", AttributeHandler.ReferenceHandler);
        handler.registerAttribute("type", AttributeHandler.ReferenceHandler);
        handler.registerAttribute("value", AttributeHandler.ReferenceHandler);

        handler.registerAttribute("fixed", AttributeHandler.BoolHandler);
        handler.registerAttribute("editable", AttributeHandler.BoolHandler);
        handler.registerAttribute("volatile", AttributeHandler.BoolHandler);
        handler.registerAttribute("regex", AttributeHandler.BoolHandler);

        handler.registerAttribute("limit", AttributeHandler.IntegerHandler);

        nodeHandlers.put(NULL, handler);
        // The default loader is the one that loaded MetaNode; getClassLoader returns it for a null
        // package name.
        classLoaders.put(NULL, MetaNode.class.getClassLoader());
    }


    @Override
    public INodeHandler getNodeHandler(String metasType) {
        // Handlers are cached per metatype. A miss either instantiates the mapped handler class
        // through its no-arg constructor, or caches the default handler under that type, so the
        // class search runs once per type. Any failure, including a MetaException from the search,
        // becomes MetaRuntimeException.
        INodeHandler nodehandler = nodeHandlers.get(metasType);
        if (nodehandler == null) {
            try {
                Class cls = getNodeHandlerClass(metasType);
                if (cls != null) {
                    nodeHandlers.put(metasType, nodehandler = (INodeHandler) cls.newInstance());
                } else {
                    nodeHandlers.put(metasType, nodehandler = nodeHandlers.get(NULL));
                }
            } catch (Exception e) {
                throw new MetaRuntimeException(null, e);
            }
        }
        return nodehandler;
    }

    /**
     *
     * If there exists an attribute handler for the given metasType
     * return it, or the default one specified in AttributeHandler
     *
     */
    @Override
    public IAttributeHandler getAttributeHandler(String metasType, String name) {
        IAttributeHandler handler = null;
        // Only the text after the first dash is used: x-table gives table, and a type with no dash
        // is used whole because indexOf returns -1. A type-specific handler is consulted only if
        // one is already cached for that type.
        String type = metasType.substring(metasType.indexOf("-") + 1);
        if (nodeHandlers.containsKey(type)) {
            handler = nodeHandlers.get(type).getAttributeHandler(name);
        }
        if (handler == null) {
            handler = nodeHandlers.get(NULL).getAttributeHandler(name);
        }
        return handler;
    }

    @Override
    public <T> T getDefault(String metasType, String name) throws MetaException {
        // The chosen value is converted by the attribute handler for the name, with no node, and a
        // null value stays null. getNodeHandler here also creates and caches the handler if
        // needed.
        String type = metasType.substring(metasType.indexOf("-") + 1);
        Map<String, Object> nodeAttribs = nodeAttributes.get(type);
        Object value = (nodeAttribs != null) ? nodeAttribs.get(name) : null;
        // The handler's default is used when nodeAttributes supplies no value.
        if (value == null) {
            value = getNodeHandler(type).getDefault(name);
        }
        return (T) ((value != null) ? getAttributeHandler(type, name).fromPrimitive(metabase, null, value) : null);
    }

    @Override
    public Set<String> getAttributes(String metasType) {
        String type = metasType.substring(metasType.indexOf("-") + 1);
        // Union of the per-type attribute names and those the node handler declares; a new set is
        // returned on each call.
        Set<String> attribs = new HashSet<String>();
        if (nodeAttributes.get(type) != null) {
            attribs.addAll(nodeAttributes.get(type).keySet());
        }
        attribs.addAll(getNodeHandler(type).getAttributes());
        return attribs;
    }

    @Override
    public Class getMetaClass(String metatype) throws MetaException {
        // Searches upward from za.co.pelvito first, then from za.co.pelvito.extractor, using each
        // level's GetNodeClasses map.
        Class cls = getInternalClass("za.co.pelvito", metatype, "GetNodeClasses");
        if (cls == null) {
            cls = getInternalClass("za.co.pelvito.extractor", metatype, "GetNodeClasses");
        }
        return cls;
    }

    protected Class getNodeHandlerClass(String metatype) throws MetaException {
        Class cls = getInternalClass("za.co.pelvito", metatype, "GetNodeHandlerClasses");
        if (cls == null) {
            cls = getInternalClass("za.co.pelvito.extractor", metatype, "GetNodeHandlerClasses");
        }
        return cls;
    }

    @Override
    public Class getInstanceClass(IMetaKey key) throws MetaException {
        // The key's namespace is the starting package, and its full id is the lookup key in
        // GetInstanceClasses maps.
        return getInternalClass(key.namespace(), key.id(), "GetInstanceClasses");
    }

    protected Class getInternalClass(String packageName, String metatype, String method) throws MetaException {
        Class cls = null;
        // The trailing dot lets the first cut keep the full name, so for a.b, a.b.Meta is tried
        // before a.Meta. A found Meta class has the named static no-arg method invoked. If that
        // method is missing or its map lacks the metatype, the search moves up a level. The first
        // hit is returned, or null after the top level; other reflection failures become
        // MetaException.
        String pkg = packageName + ".";
        // walks up the package hierarchy until a Meta class maps the metatype
        while (true) {
            try {
                pkg = pkg.substring(0, pkg.lastIndexOf("."));
                ClassLoader mcl = getClassLoader(pkg, true);
                if (mcl != null) {
                    cls = mcl.loadClass(pkg + ".Meta");
                }
            } catch (Exception exception) {
                // no Meta class at this level
            }
            if (cls == null && pkg.indexOf(".") != -1) {
                continue;
            }
            if (cls != null) {
                try {
                    cls = ((Map<String, Class>) cls.getMethod(method).invoke(null)).get(metatype);
                } catch (NoSuchMethodException ex) {
                    cls = null;
                } catch (Exception e) {
                    throw new MetaException(null, e);
                }
            }
            if (cls != null || pkg.indexOf(".") == -1) {
                return cls;
            }
        }
    }

    @Override
    public ClassLoader registerClassLoader(String packageName, final ClassLoader cl) {
        // The first loader for a package is stored as is. A later one is wrapped in a loader whose
        // parent is the current entry. Classes and single resources then come from the new loader
        // first and fall back to the parent, while getResources asks only the new loader. The
        // return value is the entry that was replaced, null when none was stored.
        ClassLoader mcl = classLoaders.get(packageName);
        if (mcl == null) {
            mcl = classLoaders.put(packageName, cl);
        } else {
            mcl = new ClassLoader(mcl) {

                private ClassLoader delegate = cl;

                @Override
                public URL getResource(String name) {
                    URL resource = delegate.getResource(name);
                    return (resource == null) ? super.getResource(name) : resource;
                }

                @Override
                public InputStream getResourceAsStream(String name) {
                    InputStream stream = delegate.getResourceAsStream(name);
                    return (stream == null) ? super.getResourceAsStream(name) : stream;
                }

                @Override
                public Enumeration<URL> getResources(String name) throws IOException {
                    return delegate.getResources(name);
                }

                @Override
                public Class<?> loadClass(String name) throws ClassNotFoundException {
                    try {
                        return delegate.loadClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name);
                    }
                }
            };
            mcl = classLoaders.put(packageName, mcl);
        }
        return mcl;
    }

    @Override
    public ClassLoader unregisterClassLoader(String packageName) {
        // Removing drops the whole stacked entry for the package, earlier layers included.
        return classLoaders.remove(packageName);
    }

    @Override
    public ClassLoader getClassLoader(String packageName, boolean returnDefault) {
        // A null name gets the default entry, which prefix lookups of ordinary package names do
        // not reach.
        if (packageName == null) {
            return classLoaders.get(NULL);
        }
        ClassLoader loader = null;
        // Appending a dot makes the first cut test the full name, so a.b.c tries a.b.c, then a.b,
        // then a. Without a match, returnDefault selects the loader of this builder's runtime
        // class; otherwise null is returned.
        packageName += ".";
        do {
            packageName = packageName.substring(0, packageName.lastIndexOf("."));
            loader = classLoaders.get(packageName);
        } while (loader == null && (packageName.indexOf(".") != -1));
        return (loader == null && returnDefault) ? getClass().getClassLoader() : loader;
    }

    @Override
    public <T extends IMetaNode> T createMetaNode(String metasType, IMetaKey key) throws MetaException {
        // The handler for the metatype, created on first use, builds the node.
        return (T) getNodeHandler(metasType).createNode(key, metasType);
    }
}
