/*
 * Contract for a registry that maps path strings and leaf objects to contexts, and resolves ids to
 * keys through a key handler chosen for each context. The nested types describe nodes that are
 * told which net holds them, contexts that know their net, and handlers that create keys for a
 * context.
 */
package za.co.pelvito.net;

import za.co.pelvito.IKey;

public interface INet {
    
    public static interface INode {
        
        public INet getINet();
        public void setINet( INet net) ;
    }
    
    public static interface IContext extends IKey.IContext {
        
        public INet getINet();
    }
    
    public interface IKeyHandler {
        
        IKey getKey( Object id, IContext context);
    }
    
    /**
     * In Net, registration throws RuntimeException when the path, the context or its leaf is
     * already registered.
     */
    public IContext registerContext( String contextPath, Object... contextNodes) throws RuntimeException;
    public IContext registerContext( String contextPath, IContext context) throws RuntimeException;
    public IKeyHandler setKeyHandler( IContext context, IKeyHandler handler);
    public IKeyHandler getKeyHandler( IContext context);
    
    public IContext getContext( String contextPath);
    public IContext getContext( Object contextLeaf);
    public Iterable<IContext> getContexts();
    
    public IKey getKey( Object id, IContext context);
    public IKey getKey( Object id, Object node);
    public IKey getKey( String uri);
}
