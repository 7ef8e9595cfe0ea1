/*
 * Node that carries its own key, meta string, owning mutable graph and keyed values, and exposes
 * its structural links (aspects, edges, start, end, super and hyper), each typed to the node type
 * the caller expects.
 */
package za.co.pelvito.igraph;

public interface IMutableNode {

    String getKey();

    void setKey(String key);

    String getMeta();

    void setMeta(String meta);

    <T extends IMutableNode> IMutableGraph<T> getGraph();

    void setGraph(IMutableGraph<? extends IMutableNode> graph);

    <T> T getValue(String key);

    void setValue(String key, Object obj);

    <T extends IMutableNode> T[] getAspects();

    <T extends IMutableNode> T[] getEdges();

    <T extends IMutableNode> T getStart();

    <T extends IMutableNode> T getEnd();

    <T extends IMutableNode> T getSuper();

    boolean isEdge();

    <T extends IMutableNode> T[] getHyper();

}
