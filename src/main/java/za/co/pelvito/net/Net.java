/*
 * In-memory registry that stores contexts and resolves keys through a key handler set for each
 * context. registerContext indexes a context by its path, by itself and by its leaf, and rejects
 * any overlap. It then tells an INet.INode leaf which net holds it and installs an IKeyHandler
 * leaf as that context's handler. getKey on a uri splits it at the last slash, finds the context
 * by the prefix and asks that context's handler for the key. The first Net constructed becomes the
 * static instance that GetDefaultContext reads.
 */
package za.co.pelvito.net;

import java.util.Collection;
import java.util.HashMap;

import za.co.pelvito.IKey;

public final class Net implements INet, INet.IKeyHandler {

    private static Net Net;

    @Deprecated
    public static IContext GetDefaultContext() {
        // Returns the only registered context; returns null when no Net exists or nothing is
        // registered, and throws when there are several.
        if (Net == null)
            return null;
        Collection<IContext> contexts = Net.paths.values();
        if (contexts.size() == 1)
            return contexts.iterator().next();
        if (contexts.isEmpty())
            return null;
        throw new RuntimeException("Multiple contexts are registered, cannot return a default context!");
    }
    
    /**
     * Root context with path "/" whose leaf is this net; it serves uris without a slash and is
     * never stored in the path map.
     */
    INet.IContext defaultContext = new INet.IContext() {

            @Override
            public INet getINet() {
                return Net.this;
            }

            @Override
            public Object leaf() {
                return Net.this;
            }

            @Override
            public String path() {
                return "/";
            }

            @Override
            public <T> T node(Class clas) {
                // This context has no other nodes, so it is returned only when it is itself an
                // instance of the requested class.
                if (clas.isInstance(this))
                    return (T) this;
                return null;
            }
        };
        
    HashMap< Object, String> keys = new HashMap< Object, String>();
    HashMap< String, IContext> paths = new HashMap< String, IContext>();
    /**
     * Inverse of paths: maps each registered context back to its path.
     */
    HashMap< IContext, String> nodes = new HashMap< IContext, String>();
    /**
     * Maps each leaf to its context, so a leaf belongs to at most one context.
     */
    HashMap< Object, IContext> ojas = new HashMap< Object, IContext>();
    HashMap< INet.IContext, INet.IKeyHandler> handlers = new HashMap< INet.IContext, INet.IKeyHandler>();

    public Net() {
        // Later instances do not replace the static one.
        if (Net == null)
            Net = this;
    }

    @Override
    public INet.IContext registerContext( String path, Object... nodes) throws RuntimeException {
        Context context = new Context( path, this, nodes);
        registerContext( path, context);
        return context;
    }
    
    @Override
    public INet.IContext registerContext( String path, INet.IContext context) throws RuntimeException {
    
        // All three checks run before any map is changed, so a conflict leaves the registry as it
        // was.
        if (paths.containsKey( path) || nodes.containsKey(context) || ojas.containsKey(context.leaf()))
            throw new RuntimeException("Net: Conflict while attempting to register context: " + path + " with nodes: " + context);
        paths.put( path, context);
        nodes.put( context, path);
        ojas.put( context.leaf(), context);
        if (context.leaf() instanceof INet.INode)
            ((INet.INode) context.leaf()).setINet( this); // tell the leaf it is in a net
        // A leaf that is also a handler serves its own context and replaces any handler set
        // earlier for that context.
        if (context.leaf() instanceof INet.IKeyHandler)
            setKeyHandler( context, (INet.IKeyHandler) context.leaf());
        return context;
    }

    @Override
    public INet.IContext getContext( String path) {
        return paths.get( path);
    }

    @Override
    public INet.IContext getContext( Object leaf) {
        return ojas.get( leaf);
    }
    
    @Override
    public Iterable<IContext> getContexts() {
        return paths.values();        
    }

    @Override
    public INet.IKeyHandler getKeyHandler( INet.IContext context) {
        return handlers.get( context);
    }

    @Override
    public INet.IKeyHandler setKeyHandler( INet.IContext context, INet.IKeyHandler handler) throws RuntimeException {
        return handlers.put( context, handler);
    }

    @Override
    public IKey getKey( String uri) {
        // For example, "db/users/42" splits into the context path "db/users" and the id "42",
        // while "abc" has no slash and uses the default context.
        int sep = uri.lastIndexOf("/");
        INet.IContext context;
        if (sep == -1)
            context = defaultContext;
        else
            context = paths.get( uri.substring( 0, sep));
        // A prefix that is not registered gives null; the id passed on is always a String.
        return context == null? null : getKey( uri.substring( sep + 1), context);
    }

    @Override
    public IKey getKey( Object key, Object leaf) {
        // A leaf that is not registered gives a null context, which is then passed on to the
        // handler lookup.
        return getKey( key, ojas.get( leaf));
    }

    @Override
    public IKey getKey( Object key, INet.IContext context) {
        // A handler must already be set for the context; otherwise the lookup gives null and this
        // call throws NullPointerException.
        return getKeyHandler( context).getKey( key, context);
    }
}
