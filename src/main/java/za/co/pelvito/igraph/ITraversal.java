/*
 * Serialization traversal narrowed to graphs, returning the walked graph as any IGraph subtype.
 */
package za.co.pelvito.igraph;

public interface ITraversal<N, H extends IHandler> extends za.co.pelvito.serialize.ITraversal<N, H> {

    public <G extends IGraph<N>> G getGraph();
    
}
