/*
 * Key made of a non-null id within a context. Two keys are equal when they hold the very same
 * context object and equal ids. The uri is built on first use from the context path, a slash and
 * the id text, and then cached.
 */
package za.co.pelvito.net;

import za.co.pelvito.IKey;

public class Key implements IKey {

    String uri = null;
    protected Object id;
    protected IKey.IContext context;
    protected boolean isvolatile;

    public Key( Object id, IKey.IContext context) {
        // Keys made through this constructor are volatile.
        this( id, context, true);
    }
    
    public Key( Object id, IKey.IContext context, boolean isvolatile) {
        if (id == null)
            throw new RuntimeException( "Null id!");
        this.id = id;
        this.context = context;
        this.isvolatile = isvolatile;
    }
    
    @Override
    public int hashCode() {
        // The hash uses only the id, which agrees with equals because equal keys always have equal
        // ids.
        return id.hashCode();
    }
    
    @Override
    public boolean equals( Object other) {
        if (other instanceof IKey)
            return ((context() == ((IKey) other).context()) && id().equals(((IKey) other).id()));
        return false;
    }

    public <T> T id() {
        return (T) id;
    }

    public <T extends IKey.IContext> T context() {
        return (T) context;
    }

    public Key clone() {
        // The copy shares the same id and context objects as the original.
        return new Key( id(), context(), isVolatile());
    }

    public <T> T leaf() {
        return (T) context().leaf();
    }

    @Override
    public String uri() {
        
        // Reading the field into a local means a concurrent write cannot make this call return
        // null; two threads may both build the string, but they build the same text.
        String uri = this.uri; // multithread...
        if (uri == null)
            this.uri = uri = context().path() + "/" + id().toString();        
        return uri;
    }

    @Override
    public boolean isVolatile() {
        return isvolatile;
    }

    @Override
    public boolean isLocal( IContext context) {
        return context() == context;
    }
    
    @Override
    public boolean isLocal( Object leaf) {
        return context().leaf() == leaf;
    }
    
    @Override
    public String toString() {
        return uri();
    }
}
