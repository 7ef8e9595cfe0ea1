/*
 * Declares a query over an AtomCube that holds a size hint, a filter and an order, together with a
 * key-value store, an invalidate step and a typed clone.
 */
package za.co.pelvito.iquery;

import za.co.pelvito.base.AtomCube;

public interface IQuery {

    /**
     * The hint and flag constants are distinct powers of two (1, 2, 4, 8), so each one sits in its
     * own bit.
     */
    public static final int HINT_SINGLE = 1;

    public static final int HINT_MULTIPLE = 2;

    public static final int HINT_BULK = 4;

    public static final int FLAG_STREAM = 8;

    public AtomCube getAtomCube();

    public void setAtomCube(AtomCube atomCube);

    public int getSizeHint();

    public void setSizeHint(int sizeHint);

    public IFilter getFilter();

    public void setFilter(IFilter filter);

    public IOrder getOrder();

    public void setOrder(IOrder order);

    public Object get(Object key);

    public Object put(Object key, Object value);

    public void invalidate();

    public <T extends IQuery> T clone();
}
