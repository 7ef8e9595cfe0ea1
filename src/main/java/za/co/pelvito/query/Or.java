/*
 * Matches when any operand matches, checked in order and stopping at the first; with no operands
 * nothing matches.
 */
package za.co.pelvito.query;

import za.co.pelvito.igraph.IGraph;
import za.co.pelvito.iquery.IFilter;

public class Or extends Operator {

  public Or(IFilter... operands) {
    super(operands);
  }

  @Override
  public <N> boolean matches(IGraph<N> igraph, N node) {
    for (IFilter filter : filters) {
      if (filter.matches(igraph, node)) return true;
    }
    return false;
  }

}
