/*
 * Builds a graph from the nodes of a KeySet and writes it as indented XML, and reads such XML back
 * into a Graph. main calls setUp and then encode(path, enhanced), which builds the graph with
 * newGraph and passes it to encode(graph, path). That method opens a rom:extract root element and
 * lets a Traversal drive an Encoder handler over the graph, so every node is written inside the
 * root. decode reverses this with an XMLDecoder bound to the reactor's INet. INode and Reference
 * form a small node model in which a Reference forwards to the node it wraps.
 */
package za.co.pelvito.test;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import za.co.pelvito.IKey;
import za.co.pelvito.IReactor;
import za.co.pelvito.base.IKeySet;
import za.co.pelvito.base.KeySet;
import za.co.pelvito.base.legacy.LegacyBase;
import za.co.pelvito.base.peer.PeerBase;
import za.co.pelvito.extractor.Encoder;
import za.co.pelvito.graph.Graph;
import za.co.pelvito.graph.Traversal;
import za.co.pelvito.igraph.IGraph;
import za.co.pelvito.igraph.IHandler;
import za.co.pelvito.igraph.IMutableGraph;
import za.co.pelvito.imeta.IMetaKey;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.serialize.XMLDecoder;
import za.co.pelvito.serialize.XMLEncoder;
import za.co.pelvito.util.IndentingXMLStreamWriter;

public class TestGraph extends AbstractTest {

  LegacyBase lbase;
  PeerBase peerbase;

  IFilter filter;

  /**
   * Set by newGraph: vertexes is the KeySet over the session cache, edges its edges and adjacent
   * the end set of those edges; all three stay set after newGraph returns.
   */
  IKeySet vertexes;
  IKeySet edges;
  IKeySet adjacent;

  public static void main(String[] args) {
    // Work runs only when at least one argument is given, but the argument itself is not read, and
    // the output always goes to /tmp/graphencoder.xml.
    if (args.length > 0) {
      try {
        TestGraph traversal = new TestGraph();
        traversal.setUp();

        traversal.encode("/tmp/graphencoder.xml", true);

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void initialize(IReactor reactor) throws Exception {

    reactor.metabase().addMetaURI("za.co.galdafen.era/xml/era.xml");
    reactor.metabase().addMetaURI("za.co.galdafen/olap/mapping.xml");
    reactor.metabase().addMetaURI("za.co.galdafen.era/xml/remittance.query.xml");

  }

  /**
   * Only the graph build is timed and printed in milliseconds; the XML writing that follows is not
   * included.
   */
  public void encode(String path, boolean enhanced) throws Exception {
    long time = System.currentTimeMillis();
    IMutableGraph<INode> graph = newGraph(0, 6000);

    System.out.append("Build graph: " + (System.currentTimeMillis() - time)
        + "ms\n");

    encode(graph, path);
  }

  public void encode(IGraph<?> graph, String path) throws Exception {
    FileWriter w = new FileWriter(path);

    long time = System.currentTimeMillis();

    XMLEncoder encoder = new XMLEncoder();
    encoder.setWriter(w);

    Traversal traversal = new za.co.pelvito.extractor.Traversal();

    Encoder handler = new Encoder(encoder);

    // FULL_META_JACKET makes the Encoder write the full meta information of each node.
    handler.setMode(IHandler.FULL_META_JACKET);

    traversal.addHandler(handler);

    // The indenting writer wraps the writer the encoder holds after setWriter(w), and it replaces
    // that writer on the next step, so everything the Encoder handler writes during traversal is
    // indented by two spaces.
    IndentingXMLStreamWriter indentor = new IndentingXMLStreamWriter(encoder.getWriter(), "  ");

    encoder.setWriter(indentor);

    indentor.writeStartDocument();
    // StAX accepts a namespace declaration only straight after its start element, so
    // writeNamespace must come before any other output.
    indentor.writeStartElement("http://pelvito.co.za/rom", "extract");
    indentor.writeNamespace("rom", "http://pelvito.co.za/rom");

    // The traversal runs between the root's start and end, so all node output nests inside
    // extract.
    traversal.traverseGraph(graph);

    indentor.writeEndElement();
    indentor.writeEndDocument();

    w.close();
  }

  /**
   * Reads the XML at path into a new Graph of INode and prints the elapsed milliseconds; the
   * caller receives the filled graph.
   */
  public IGraph decode(String path) throws Exception {
    FileReader r = new FileReader(path);

    long time = System.currentTimeMillis();

    Graph<INode> graph = new Graph<INode>(INode.class);

    XMLDecoder decoder = new XMLDecoder(reactor.getINet(), r);

    // The graph must be set before read, since read is what fills it.
    decoder.setGraph(graph);
    decoder.read();

    r.close();

    System.out.println("Decode: " + (System.currentTimeMillis() - time)
        + "ms");

    return graph;
  }

  /**
   * A node as this test models it: a key, a meta key, and the nodes it refers to.
   */
  public static interface INode<T extends IKey> {

    T getKey();

    IMetaKey getMetaKey();

    Iterable<? extends INode> getReferents();

  }

  /**
   * Wraps another node and takes its key and meta key from that node, so the two report the same
   * identity.
   */
  public static class Reference<T extends IKey> implements INode<T> {

    protected INode<T> referent;

    public Reference(INode<T> referent) {
      this.referent = referent;
    }

    @Override
    public T getKey() {
      return getReferrent().getKey();
    }

    @Override
    public IMetaKey getMetaKey() {
      return getReferrent().getMetaKey();
    }

    public INode<T> getReferrent() {
      return referent;
    }

    /**
     * Builds a new list on each call, with the wrapped node first and then its own referents. For
     * example, a wrapped node that refers to A and B gives [wrapped, A, B]; a null from that node
     * adds nothing.
     */
    @Override
    public Iterable<? extends INode> getReferents() {
      ArrayList<INode> list = new ArrayList<INode>();

      list.add(getReferrent());

      Iterable<? extends INode> referents = getReferrent().getReferents();

      if (referents != null)
        for (INode node : referents)
          list.add(node);

      return list;
    }

  }

  /**
   * The offset and length arguments do not limit the loop, which visits every vertex that the
   * filtered KeySet returns.
   */
  private IMutableGraph<INode> newGraph(int offset, int length) {

    Graph<INode> graph = new Graph<INode>(INode.class);
    long time = System.currentTimeMillis();

    vertexes = new KeySet(reactor.session().cache(), filter);
    edges = vertexes.edges();
    // This timing covers only creating the KeySet and deriving its edges.
    System.out.println("db: " + (System.currentTimeMillis() - time));

    adjacent = edges.end();

    int count = 0;

    System.out.println("Vertex count: " + vertexes.size());

    long time2 = System.currentTimeMillis();

    // Each vertex leads to one addWalk call, and each of its edges to one addEdge call; a vertex
    // with three edges gives one walk and three edges.
    for (za.co.pelvito.INode node : vertexes.nodes()) {
      INode node0 = null;
      graph.addWalk(node0);

      for (za.co.pelvito.INode adjacent : node.edges()) {
        INode node1 = null;
        graph.addEdge(null, node0, node1);
      }
    }

    System.out.println("newGraph: " + (System.currentTimeMillis() - time2));

    return graph;
  }
}
