package za.co.pelvito.igraph;

import java.util.Map;

/**
 * Graph that can be changed; each add method returns the node as stored in the graph.
 */
public interface IMutableGraph<N> extends IGraph<N> {

    N addWalk(N walk);

    N addNode(N node);

    /**
     * This removes this node and all connections (referent/reference) with this node.
     */
    N removeNode(N node);

    /**
     * Adds aspects and edges. An aspect can be added anywhere in the graph and may
     * later be assigned to a vertex (or edge, aspects are just nodes) using the
     * assign operation.
     *
     * If node is a structure, add all nodes to the graph, map aspects to super and map super to aspects.
     *
     */
    N addAspect(N parent, N node);

    /**
     * Add and link nodes in a structure to existing aspect.
     */
    N updateAspect(N parent, N node);

    /**
     * Creates anchorage for an aspect. This removes all connections to the anchor
     * and substitutes a reference to the previous anchor point.
     * <p>
     * Remove an aspect and subs with a reference to node in all anchors.
     */
    N removeAspect(N aspect);

    /**
     * If underlying graph environment supports edges, this will connect all nodes
     * to node and add this as an edge to the graph.
     */
    N addEdge(N node, N... edges);

    /**
     * Like addEdge but for an edge that already exists.
     */
    N updateEdge(N node, N... edges);

    /**
     * Removes an edge from the graph.
     */
    N removeEdge(N edge);

    /**
     * Add nodes as vertices, unless they already exist. The first of these vertices are returned as the vertices.
     */
    N[] addVertex(N start, N... ends);

    /**
     * Assigns aspects to a vertex. The vertex and all aspects are first added to
     * graph if they are not yet added. Any pre-existing and overwritten aspects
     * are subs by a reference to the previous aspect in all anchor.
     */
    void assign(N vertex, N edge, N[] aspects);

    /**
     * Replaces a node's atom map and returns the previous one.
     */
    Map setAtoms(N node, Map map);

    /**
     * Sets one atom and returns the previous value for that key.
     */
    Object setAtom(N node, Object key, Object value);

    void clear();

}
