/*
 * Walks a graph depth-first and reports each step to the registered handlers. traverseGraph
 * brackets the run with pushGraph and popGraph and starts a node visit per walk. Each visit pushes
 * the node, notifies the handlers with its role, recurses through traverse and pops. The graph
 * field is set only for the duration of traverseGraph, so traverse needs it to be running.
 */
package za.co.pelvito.graph;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import za.co.pelvito.igraph.IGraph;
import za.co.pelvito.igraph.IHandler;
import za.co.pelvito.igraph.ITraversal;

public class Traversal<N,H extends IHandler> extends za.co.pelvito.serialize.Traversal<N,H> implements ITraversal<N,H>  {
  
  protected IGraph<N> graph = null;
  
  /**
   * Nodes on the current recursion chain; entries are added on entry to traverse and removed in
   * its finally block.
   */
  private final Set<N> onPath = new HashSet<N>();
  
  public Traversal() {
   super(); 
  }

  @Override
  public IGraph<N> getGraph() {
    return graph;
  }
  
  public void traverseGraph(IGraph<N> graph) {
    this.graph = graph;
    for(H handler : handlers) handler.pushGraph(this);
    for(N walk : graph.getWalks()) {
      traverseNode(walk);
    }
    for(H handler : handlers) handler.popGraph(this);
    // Reset so the instance holds no reference to the graph after the run.
    this.graph = null;
  }

  /**
   * Visits atoms, then vertices, then aspects, then starting hypers. Children equal to this.parent
   * or already on the current path are skipped so that cycles do not recurse endlessly. Any
   * failure is wrapped in a RuntimeException.
   */
  @Override
  public N traverse(N parent) {
 
    // When the node is already on the path, added is false and the finally block leaves the outer
    // frame's entry in place.
    boolean added = onPath.add(parent);
    try { 
      super.traverse(parent);
      
      traverseAtoms(parent); // tags 
      
      if(graph.getHyper(parent) != null) {
        for(N child : graph.getHyper(parent)) {
          if(!child.equals(this.parent) && !onPath.contains(child)) traverseVertex(child); // recursive
        }
      }
      
      if (graph.getAspects(parent) != null) {
        N[] aspects = graph.getAspects(parent);
        // Aspects are visited without the path and parent checks that vertices and edges get.
        for(N child : aspects) traverseAspect(child);
      }
      
      if(graph.getEdges(parent) != null) {
        for (N child : graph.getEdges(parent)) {
          if(!child.equals(this.parent) && !onPath.contains(child)) traverseEdge(child); // recursive
        }
      }
      
      return parent;
      
    }
    catch(Exception x) {
      throw new RuntimeException("Traversal Error", x);  
    }
    finally {
      if(added) onPath.remove(parent);
    }
  }
  
  protected void traverseNode(N node) {
    this.push(node);
    for(H handler : handlers) handler.pushNode(this);
    traverse(node);
    this.pop(node);
  }
  
  protected void traverseVertex(N node) {
    this.push(node);
    for(H handler : handlers) handler.pushVertex(this);
    traverse(node);
    this.pop(node);
  }
  
  public void traverseEdge(N node) { 
    this.push(node);
    for(H handler : handlers) handler.pushEdge(this);
    traverse(node);
    this.pop(node)      ;
  }
  
  protected void traverseAspect(N node) {
    this.push(node);
    for(H handler : handlers) handler.pushAspect(this);
    traverse(node);
    this.pop(node)      ;
  }
  
  protected void traverseAtoms(N node) {
    Map atoms = graph.getAtoms(node);
    if(atoms != null && atoms.size() > 0) {
      for(Object key : atoms.keySet()) {
        for(Object handler : handlers) {
          // Every handler receives each atom whose value is non-null, in the map's key order; null
          // values are skipped.
          if(atoms.get(key) != null) ((H)handler).pushAtom((ITraversal<Object,H>)this, key, atoms.get(key));
        }
      }
    }
  }
  
}
