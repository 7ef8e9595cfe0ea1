/*
 * Declares a sort order that is also a raw Comparator. It has a direction, a nulls-first switch
 * and a numeric order, plus extra comparisons of two cached keys or of two nodes.
 */
package za.co.pelvito.iquery;

import java.util.Comparator;

import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;

public interface IOrder extends Comparator {

    public int getOrder();

    public boolean isAscending();

    public void setAscending(boolean ascending);

    public boolean isDescending();

    public void setDescending(boolean descending);

    public boolean isNullsFirst();

    public void setNullsFirst(boolean nullsFirst);

    public int compare(ICache cache, IKey key1, IKey key2);

    public int compare(INode key1, INode key2);
}
