/*
 * Stores a directed hypergraph as node-keyed maps over one node set. Walks are the ordered entry
 * points. Each aspect hangs off a single super node, and each hyper (edge) maps to its vertex
 * list, with index 0 as the start. Atoms attach a predicate-to-value map to a node. Every add
 * method registers its nodes through addNode, and the per-node arrays grow by copy-and-replace, so
 * an array returned earlier keeps its old contents.
 */
package za.co.pelvito.graph;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import za.co.pelvito.igraph.GraphException;
import za.co.pelvito.igraph.IFilter;
import za.co.pelvito.igraph.IMutableGraph;
import za.co.pelvito.util.Utils;

public class Graph<N> implements IMutableGraph<N> {
  
  /**
   * Element class handed to Array.newInstance and Utils.ArrayAdd so the per-node arrays have N's
   * runtime type; the constructor overwrites the Object default.
   */
  protected Class generic = Object.class;
  /**
   * Insertion-ordered, so getWalks yields walks in the order addWalk received them.
   */
  protected LinkedHashSet<N> walks = new LinkedHashSet();
  protected HashSet<N> nodes = new HashSet();
  
  protected HashMap<N,N> supers = new HashMap(); // aspect -> super 
  protected HashMap<N,N[]> aspects = new HashMap(); // super -> aspects
  /**
   * Index 0 is the start read by getHyperStart, and the last entry is the end read by getHyperEnd.
   */
  protected HashMap<N,N[]> vertexes = new HashMap(); // hyper -> nodes
  /**
   * An edge is indexed here only under its start vertex; addEdge(e, a, b) records e under a, while
   * b gets no entry.
   */
  protected HashMap<N,N[]> edges = new HashMap(); // node -> hypers
  /**
   * Insertion-ordered by node; each value is the predicate map built by setAtom or supplied to
   * setAtoms.
   */
  protected LinkedHashMap<N,Map> atoms = new LinkedHashMap();
  
  // Class N 
  public Graph(Class<N> generic) {
    super();
    this.generic = generic;
  }
  
  public Class getGeneric () {
    return generic;
  }
  
  /**
   * Returns a new array one longer with node appended, e.g. [a, b] plus c gives [a, b, c]; the
   * input is untouched, so callers must put the result back into the map.
   */
  private N[] add(N[] in, N node) {
    N[] outs = Arrays.copyOf(in, in.length + 1);
    outs[outs.length-1] = node;
    return outs;
  }
  
  /**
   * Used by addVertex to extend a vertex list; generic is passed so the helper can build an array
   * of N's class.
   */
  private N[] add(N[] in, N[] second) {
    return (N[]) Utils.ArrayAdd(in, -1, second, generic);
  }
  
  /**
   * Reflection gives the array N's runtime class rather than Object[], which keeps the unchecked
   * cast valid when the array is stored or returned.
   */
  private N[] newArray(int size) {
    return (N[]) Array.newInstance(generic, size);
  }
  
  @Override
  public Collection<N> getWalks() {
    return walks;
  }

  @Override
  public N addWalk(N node) {
    // Re-adding a walk throws, while addNode below is harmless for a node that already exists
    // because nodes is a set.
    if(walks.contains(node)) throw new GraphException("This walk already exists in the graph.", null);
    walks.add(node);
    addNode(node);
    return node;
  }

  @Override
  public boolean isWalk(N node) {
    return walks.contains(node);
  }

  @Override
  public Collection<N> getNodes() {
    return nodes;
  }

  @Override
  public Collection<N> getNodes(IFilter filter) {
    ArrayList<N> ret = new ArrayList();
    for(N node : nodes) {
      if(filter.matches(this, node)) ret.add(node);
    }
    return ret;
  }

  @Override
  public N addNode(N node) {
    nodes.add(node);
    return node;
  }
  
  @Override
  public N addAspect(N aspect, N node) throws GraphException {
    // An aspect may belong to only one super, which keeps supers a plain aspect-to-super map; the
    // super node itself is not added to nodes here.
    if(supers.containsKey(aspect)) throw new GraphException("This aspect already exists in the graph.", null);
    addNode(aspect);
    // The first aspect creates a one-element array and later ones copy-and-append, so getAspects
    // lists aspects in the order they were added.
    if(!aspects.containsKey(node)) {
      N[] value = newArray(1);
      value[0] = aspect;
      aspects.put(node, value);
    } else {
      N[] value = add(aspects.get(node), aspect);
      aspects.put(node, value);
    }
    supers.put(aspect, node);
    return aspect;
  }

  @Override
  public N[] getAspects(N node) {
    return aspects.get(node);
  }

  @Override
  public N getSuper(N aspect) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean isAspect(N node) {
    return supers.containsKey(node);
  }
  
  @Override
  public N addEdge(N hyper, N... nodes) {
    if(vertexes.containsKey(hyper)) throw new GraphException("This edge already exists in the graph.", null);
    // nodes[0] is needed below as the start key, so an empty vertex list is rejected before
    // anything is registered.
    if(nodes.length < 1) throw new GraphException("At least a start vertex must be supplied.", null); 
    addNode(hyper);
    for(int i=0; i<nodes.length; i++) addNode(nodes[i]);
    
    if(!edges.containsKey(nodes[0])) {
      N[] value = newArray(1);
      value[0] = hyper;
      edges.put(nodes[0], value);
    } else {
      N[] value = add(edges.get(nodes[0]), hyper);
      edges.put(nodes[0], value);
    }
    
    // The vertex array is stored as given, so changes the caller later makes to that array show
    // through getHyper.
    vertexes.put(hyper, nodes);
    
    return hyper;
  }

  @Override
  public N[] addVertex(N hyper, N... nodes) {
    // The edge must already exist; appended nodes follow the existing ones, so the last appended
    // becomes what getHyperEnd returns.
    if(!vertexes.containsKey(hyper)) throw new GraphException("This edge does not exist in the graph.", null);
    for(int i=0; i<nodes.length; i++) addNode(nodes[i]);
    N[] value = add(vertexes.get(hyper), nodes);
    vertexes.put(hyper, value);
    return value;
  }

  @Override
  public N[] getEdges(N node) {
    return edges.get(node);
  }

  @Override
  public N getHyperStart(N hyper) {
    return vertexes.containsKey(hyper) ? vertexes.get(hyper)[0] : null;
  }

  @Override
  public N getHyperEnd(N hyper) {
    N[] ret = vertexes.get(hyper);
    // An end needs at least two vertices; a one-vertex edge returns null rather than its start.
    return ret != null && ret.length > 1 ? ret[ret.length-1] : null;
  }

  @Override
  public N[] getHyper(N hyper) {
    return vertexes.get(hyper);
  }
  
  @Override
  public boolean isEdge(N node) {
    return vertexes.containsKey(node);
  }

  @Override
  public Map getAtoms(N node) {
    return atoms.containsKey(node) ? atoms.get(node) : null;
  }
  
  @Override
  public Map setAtoms(N node, Map atom) {
    // Returns the replaced map, or null when the node had none.
    Map old = getAtoms(node);
    atoms.put(node, atom);
    return old;
  }

  @Override
  public Object setAtom(N node, Object predicate, Object offset) {
    // The map is created lazily on the first atom; the return value is the previous value for that
    // predicate, or null.
    Map ret = getAtoms(node);
    if(ret == null) { 
      ret = new HashMap();
      setAtoms(node, ret);
    }
    return ret.put(predicate, offset);
  }

  @Override
  public N[] getReferents(N node) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public N[] getReferences(N node) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void clear() {
    walks.clear();
    aspects.clear();
    supers.clear();
    edges.clear();
    vertexes.clear();
    nodes.clear();
  }

  @Override
  public String toString(N node) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public N updateAspect(N aspect, N node) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public N removeAspect(N aspect) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public N updateEdge(N hyper, N... nodes) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public N removeEdge(N hyper) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public N removeNode(N hyper) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void assign(N hyper, N ancestor, N[] ancestors) {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
