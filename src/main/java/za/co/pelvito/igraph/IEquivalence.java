/*
 * Decides whether a node in one graph matches a node in another graph.
 */
package za.co.pelvito.igraph;

public interface IEquivalence<N> {

    public boolean areEquivalent(IGraph<N> g1, N n1, IGraph<N> g2, N n2);

}
