/*
 * Copies or merges source graphs into one target IMutableGraph. add copies each given node's walk
 * flag, the hypers starting at it with their full vertex lists, and its aspects, recursing into
 * each copied hyper and aspect. merge pairs source nodes with target nodes that the IEquivalence
 * accepts, recursing into aspects and then edges, and copies whatever finds no partner. With no
 * equivalence set, nothing matches, so merge behaves like add.
 */
package za.co.pelvito.graph;

import java.util.ArrayList;

import za.co.pelvito.igraph.IEquivalence;
import za.co.pelvito.igraph.IGraph;
import za.co.pelvito.igraph.IMutableGraph;
import za.co.pelvito.igraph.ITransformer;

public class Transformer<N> implements ITransformer<N> {

  IEquivalence<N> equivalence;
  IMutableGraph<N> graph;
 
  public Transformer(IMutableGraph<? extends N> graph) {
    init(graph, null);
  }   
    
  public Transformer(IMutableGraph<? extends N> graph, IEquivalence<N> equivalence) {
    init(graph, equivalence);
  }   
  
  private void init(IMutableGraph<? extends N> graph, IEquivalence<N> equivalence) {
    setGraph(graph);
    setEquivalence(equivalence);
  }
  
  @Override
  public final IMutableGraph<? extends N> getGraph() {
    return graph;
  }

  @Override
  public void setGraph(IMutableGraph<? extends N> graph) {
    // The unchecked cast lets a graph of any subtype of N receive nodes of type N.
    this.graph = (IMutableGraph<N>)graph;
  }

  @Override
  public final IEquivalence<N> getEquivalence() {
    return equivalence;
  }

  @Override
  public void setEquivalence(IEquivalence<N> equivalence) {
    this.equivalence = equivalence;
  }

  @Override
  public ITransformer<N> add(IGraph<N> graph) {
    for(N walk : graph.getWalks()) {
      add(graph, walk);
    }
    return this;
  }

  // shallow copies a graph
  @Override
  public <T extends N> Transformer<N> add(IGraph<T> graph, T... nodes) {
    // Per node, the order is walk flag, then each starting hyper followed by a recursive copy of
    // that hyper, then each aspect followed by a recursive copy. Vertices other than the start are
    // registered by addEdge but not recursed into.
    for(T node : nodes) {
      if(graph.isWalk(node)) this.graph.addWalk((N)node);
      
      N[] edges;
      if((edges = graph.getEdges(node)) != null) {
        for(N edge : edges) {
          // The source's vertex array is passed on; when the target is a Graph it stores that same
          // array.
          this.graph.addEdge(edge, (N[])graph.getHyper((T)edge));
          add(graph, (T)edge);
        }
      }
      
      N[] aspects;
      if((aspects = graph.getAspects(node)) != null) {
        for(N aspect : aspects) {
          this.graph.addAspect(aspect, node);
          add(graph, (T)aspect);
        }
      }
    }
    return this;
  }

  @Override
  public ITransformer<N> merge(IGraph<N> graph) {
    
    // Candidates are snapshotted before the loop, so walks copied during this merge are never
    // offered as matches for later source walks.
    ArrayList<N> matches = new ArrayList();
    for(N match : this.graph.getWalks()) matches.add(match);
    
    for(N walk : graph.getWalks()) {
      N match;
      // The first equivalent target walk wins, and unmatched walks are copied whole.
      if((match = getEquivalent(graph, walk, matches)) != null) merge(graph, walk, match);
      else add(graph, walk);
    }
    return this;
  }
  
  @Override
  public ITransformer<N> merge(
    IGraph<N> graph, 
    N node, N equivalent
  ) {
    // Aspects are merged before edges, so aspects attached here already exist when edge merging
    // recurses.
    mergeAspects(graph, node, equivalent);
    mergeEdges(graph, node, equivalent);
    return this;
  }
  
  public boolean areEquivalent(IGraph<N> from, N fromNode, N toNode) {
    // Without an equivalence no pair matches, which turns every merge into a copy.
    if(equivalence == null) return false;
    // The target graph and node come first, then the source pair.
    return equivalence.areEquivalent(this.graph, toNode, from, fromNode);
  }
  
  protected void mergeAspects(IGraph<N> graph, N node, N equivalent) {
    // Three cases follow: no target aspects means every source aspect is attached to equivalent;
    // both present means each source aspect is paired or attached; no source aspects means nothing
    // happens.
    N[] toTags = this.graph.getAspects(equivalent);
    N[] fromTags = graph.getAspects(node);
    // When only the source has aspects, each is attached to equivalent and add copies it.
    if(toTags == null && fromTags != null) {
      for(N fromTag : fromTags) {
        this.graph.addAspect(fromTag, equivalent);
        add(graph, fromTag);
      }
    }
    else if(toTags != null && fromTags != null) {
      for(N fromTag : fromTags) {
        N toTag;
        if((toTag = getEquivalent(graph, fromTag, toTags)) != null) merge(graph, fromTag, toTag);
        else {
          this.graph.addAspect(fromTag, equivalent);
          add(graph, fromTag);
        }
      }
    }
  }
  
  protected void mergeEdges(IGraph<N> graph, N node, N equivalent) {
    N[] toTransitions = this.graph.getEdges(equivalent);
    N[] fromTransitions = graph.getEdges(node);
    // An edge copied here is re-rooted on equivalent: source hyper e = [a, b] merged onto a'
    // becomes e = [a', b] in the target. The clone leaves the source array unchanged.
    if(toTransitions == null && fromTransitions != null) {
      for(N fromTransition : fromTransitions) {
        N[] tail = graph.getHyper(fromTransition).clone();
        tail[0] = equivalent;
        this.graph.addEdge(fromTransition, tail);
        // Recursion copies the hypers that start at this hyper and its aspects.
        add(graph, fromTransition);
      }
    }
    else if(toTransitions != null && fromTransitions != null) {
      for(N fromTransition : fromTransitions) {
        N toTransition;
        // A matching target edge is merged recursively, which in turn merges that edge's aspects
        // and outgoing hypers.
        if((toTransition = getEquivalent(graph, fromTransition, toTransitions)) != null) merge(graph, fromTransition, toTransition);
        else {
          // This copies the source graph's vertex array and replaces the start with equivalent in
          // the copy only.
          N[] tail = graph.getHyper(fromTransition).clone();
          tail[0] = equivalent;
          this.graph.addEdge(fromTransition, tail);
          
          add(graph, fromTransition);
        }
      }
    }
  }
  
  /**
   * Linear search returning the first target node accepted by areEquivalent, or null.
   */
  protected N getEquivalent(IGraph<N> from, N fromNode, N[] toNodes) {
    for(N toNode : toNodes) if(areEquivalent(from, fromNode, toNode)) return toNode;
    return null;
  }
  
  /**
   * Same search over an Iterable, for target collections that are not arrays.
   */
  protected N getEquivalent(IGraph<N> from, N fromNode, Iterable<N> toNodes) {
    for(N toNode : toNodes) if(areEquivalent(from, fromNode, toNode)) return toNode;
    return null;
  }
}
