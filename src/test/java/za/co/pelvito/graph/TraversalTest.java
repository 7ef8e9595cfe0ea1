/*
 * Checks that Traversal visits a two-node cycle without looping. The anonymous subclass records
 * every push, and the expected order is A, E1, B, E2, with A never pushed a second time.
 */
package za.co.pelvito.graph;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import za.co.pelvito.igraph.IHandler;

public class TraversalTest {

  @Test
  public void twoNodesLinkedToEachOtherAreVisitedOnce() {
    Graph<String> graph = new Graph<String>(String.class);
    graph.addWalk("A");
    graph.addEdge("E1", "A", "B");
    graph.addEdge("E2", "B", "A");

    final List<String> visited = new ArrayList<String>();
    new Traversal<String, IHandler>() {
      @Override
      public String push(String node) {
        visited.add(node);
        return super.push(node);
      }
    }.traverseGraph(graph);

    assertEquals(Arrays.asList("A", "E1", "B", "E2"), visited);
  }
}
