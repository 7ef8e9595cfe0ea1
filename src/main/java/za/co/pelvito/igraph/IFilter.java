/*
 * Predicate that selects nodes in any graph, used by IGraph.getNodes(IFilter).
 */
package za.co.pelvito.igraph;

public interface IFilter {

    public <N>boolean matches(IGraph<N> graph, N node);

}
