/*
 * Base for logical filters, presenting the composite's child filters as the operator's operands.
 */
package za.co.pelvito.query;

import java.util.List;

import za.co.pelvito.iquery.IFilter;

public abstract class Operator extends Composite {

  public Operator() {
    super();
  }

  public Operator(IFilter... operands) {
    super(operands);
  }

  public List<IFilter> getOperands() {
    return getFilters();
  }

}
