package za.co.pelvito.igraph;

import java.util.Collection;
import java.util.Map;

/**
 * Read-only view of a graph whose nodes are walks, vertices, edges and aspects.
 */
public interface IGraph<N> {

    public Collection<N> getWalks();

    public boolean isWalk(N node);

    public Collection<N> getNodes();

    Collection<N> getNodes(IFilter filter);

    /**
     * gets all aspects attached to a vertex
     * @param vertex the vertex for which aspects are needed
     * @return the aspects attached to this vertex (null if node is not vertex)
     */
    public N[] getAspects(N vertex);

    /**
     * gets the super of an aspect
     */
    public N getSuper(N aspect);
    
    /**
     * is the given node an aspect
     */
    public boolean isAspect(N node);

    /**
     * gets all edges attached to a vertex
     * @param vertex the vertex for which edges are needed
     * @return the edges attached to this vertex (null if node is not vertex)
     */
    public N[] getEdges(N vertex);

    /**
     * Start node of a hyper edge attached to the given vertex.
     */
    public N getHyperStart(N vertex);

    public N getHyperEnd(N vertex);

    /**
     * All nodes joined by the given hyper edge.
     */
    public N[] getHyper(N edge);

    /**
     * can the given vertex participate in edges
     */
    public boolean isEdge(N node);

    /**
     * atoms associated with this node
     */
    public Map getAtoms(N node);

    /**
     * Nodes this node refers to; getReferences gives the reverse direction.
     */
    public N[] getReferents(N node);

    public N[] getReferences(N node);

    String toString(N node);

}
