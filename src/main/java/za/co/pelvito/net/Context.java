/*
 * Fixed context that holds a path, the net that owns it, and an ordered chain of nodes whose last
 * element is the leaf. node(Class) scans the whole chain and returns the single node of the
 * requested class, or null when no node matches.
 */
package za.co.pelvito.net;

public class Context implements INet.IContext {

    protected String uri;
    protected Object[] nodes;
    protected INet inet;
    
    public Context( String uri, INet inet, Object... nodes) {
        this.uri = uri;
        this.inet = inet;
        this.nodes = nodes;
    }
    
    @Override
    public INet getINet() {
        return inet;
    }

    @Override
    public Object leaf() {
        // Assumes the chain holds at least one node; an empty chain throws
        // ArrayIndexOutOfBoundsException.
        return nodes[nodes.length - 1];
    }

    @Override
    public <T> T node(Class clas) {
        T node = null; // assume it doesnt exist...
        for (int i = nodes.length - 1; i >= 0; i--) {
            if (clas.isInstance(nodes[i])) {                
                // A second match throws, so each requested class may appear at most once in the
                // chain.
                if (node != null)
                    throw new RuntimeException("Multiple nodes of class: " + clas + " were found!");
                node = (T) nodes[i];
            }
        }
        return node;
    }

    @Override
    public String path() {
        return uri;
    }
}
