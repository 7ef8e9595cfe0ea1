/*
 * Combines source graphs into the mutable graph set by setGraph through add and merge calls, each
 * returning a transformer so calls chain, with a settable equivalence test held alongside.
 */
package za.co.pelvito.igraph;

public interface ITransformer<N> {

    ITransformer<N> add(IGraph<N> graph);

    <T extends N> ITransformer<N> add(IGraph<T> graph, T... leaves);

    ITransformer<N> merge(IGraph<N> graph);

    ITransformer<N> merge(IGraph<N> graph, N start, N end);

    IMutableGraph<? extends N> getGraph();

    void setGraph(IMutableGraph<? extends N> graph);

    IEquivalence<N> getEquivalence();

    void setEquivalence(IEquivalence<N> equivalence);

}
