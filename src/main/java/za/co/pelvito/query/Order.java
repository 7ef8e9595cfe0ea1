/*
 * Base for sort orders that hold a direction, 1 for ascending and -1 for descending, and a
 * nulls-first flag; subclasses supply both comparisons.
 */
package za.co.pelvito.query;

import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;
import za.co.pelvito.iquery.IOrder;

public abstract class Order implements IOrder {

  protected int order;

  protected boolean nullsFirst;

  public Order() {
    // New orders sort ascending with nulls first.
    order = 1;
    nullsFirst = true;

  }

  public final int getOrder() {
    return order;
  }

  public final boolean isAscending() {
    return order == 1;
  }

  public void setAscending(boolean state) {
    // Passing false here selects descending, just as setDescending(false) selects ascending.
    order = (state ? 1 : -1);
  }

  public final boolean isDescending() {
    return order == -1;
  }

  public void setDescending(boolean state) {
    order = (state ? -1 : 1);
  }

  public final boolean isNullsFirst() {
    return nullsFirst;
  }

  public void setNullsFirst(boolean state) {
    nullsFirst = state;
  }

  @Override
  public abstract int compare(ICache icache, IKey key1, IKey key2);

  public abstract int compare(INode iCurrent, INode iIncoming);

}
