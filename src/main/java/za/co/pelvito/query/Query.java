package za.co.pelvito.query;

import java.util.HashMap;
import java.util.Map;

import za.co.pelvito.IAtom;
import za.co.pelvito.atoms.CIDAtom;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.base.AtomCube;
import za.co.pelvito.imeta.IMetaInstance;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.iquery.IOrder;
import za.co.pelvito.iquery.IQuery;

/**
 * A query made of an atom cube, filter, order, size hint and flags, with a lazily built property
 * map that works as a cache and is cleared by every setter.
 */
public final class Query implements IQuery, IMetaInstance {
  
  protected IMetaNode metaNode = null;
  
  protected HashMap<Object, Object> properties = null;
  
  /**
   * The default cube holds the key, class and hypothesis atoms.
   */
  protected AtomCube atoms= new AtomCube(new IAtom[][]{{KeyAtom.ID, CIDAtom.CID, KeyAtom.SID, KeyAtom.HYPS}});
  
  protected IFilter filter = null;
  
  protected IOrder order = null;
  
  protected int sizeHint = HINT_SINGLE;

  // bit 8 marks the query as a stream
  protected long flags= 8L;
  
  /**
   * Create a query with a generic field set.
   */
  public Query() {
  }

  /**
   * Create a query with the specified field set and all records in it. An implicit stream is
   * created.
   * 
   * @param atoms Fields in the query
   */
  public Query(IAtom[][] atoms) {
    this(new AtomCube(atoms));
  }

  /**
   * Create a query with the specified atomCube and all records in it. An implicit stream is
   * created.
   * 
   * @param atomCube AtomCube for the query
   */
  public Query(AtomCube atomCube) {
    setAtomCube(atomCube);
  }

  /**
   * Create a query with a generic field set which defines the specified filter and order.
   * 
   * @param pFilter Filter for the query
   * @param pOrder Order for the query
   */
  public Query(IFilter pFilter, IOrder pOrder) {
    filter = pFilter;
    order = pOrder;
  }

  /**
   * A shallow copy: the cube, filter, order and meta node are shared, and only the property map is
   * copied.
   */
  public Query clone() {
    Query result = new Query();
    result.metaNode = this.metaNode;
    result.atoms = this.atoms;
    result.filter = this.filter;
    result.order = this.order;
    result.sizeHint = this.sizeHint;
    result.flags = this.flags;
    if (properties != null) result.getProperties().putAll(properties);
    return result;
  }

  public void setMetaNode(IMetaNode metaNode) throws MetaException {
    try {
      this.metaNode = metaNode;
      // Any failure here, including a missing member, is wrapped in a MetaException; fields set
      // before the failure stay changed.
      setAtomCube((AtomCube) metaNode.getMember("model").newMetaInstance());
      setFilter((IFilter) metaNode.getMember("filter").newMetaInstance());
      setOrder((IOrder) metaNode.getMember("order").newMetaInstance());
    }
    catch (Exception e) {
      throw new MetaException("Unable to load query from meta data!", e);
    }
  }

  public IMetaNode getMetaNode() {
    return metaNode;
  }
  
  public AtomCube getAtomCube() {
    return atoms;
  }

  public final void setAtomCube(AtomCube atomCube) {
    this.atoms = atomCube;
    invalidate();
  }

  public IOrder getOrder() {
    return order;
  }

  public void setOrder(IOrder pOrder) {
    order = pOrder;
    invalidate();
  }

  public int getSizeHint() {
    return sizeHint;
  }

  public void setSizeHint(int sizeHint) {
    this.sizeHint= sizeHint;
    invalidate();
  }

  public boolean isCube() {
    // Cube and stream are the two states of the same bit 8, so a query is always exactly one of
    // them.
    return (flags & 8L) == 0L;
  }

  public void setCube(boolean state) {
    setStream(!state);
  }

  public boolean isStream() {
    return (flags & 8L) == 8L;
  }

  public void setStream(boolean state) {
    if (state) flags|= 8L;
    else flags-= flags & 8L;

    invalidate();
  }

  public IFilter getFilter() {
    return filter;
  }

  public void setFilter(IFilter filter) {
    this.filter = filter;
    invalidate();
  }

  public Object get(Object key) {
    return (properties == null) ? null : properties.get(key);
  }

  public Object put(Object key, Object value) {
    return getProperties().put(key, value);
  }

  public Map<Object, Object> getProperties() {
    if (properties == null) {
      properties = new HashMap<Object, Object>();
    }
    return properties;
  }

  /**
   * Any change to a query setting drops the cached properties.
   */
  public void invalidate() {
    clearProperties();
  }

  protected void clearProperties() {
    if (properties != null) properties.clear();
  }

  @Override
  public String toString() {
    StringBuilder string= new StringBuilder(super.toString());

    string.append("\nAtomCube: ");
    string.append(atoms== null ? "null" : atoms);
    
    string.append("\nProperties:");
    // getProperties never returns null; calling it creates an empty map if there was none.
    if (getProperties() != null) {
      for (Object o : getProperties().keySet()) {
        string.append("\n");
        string.append(o);
        string.append(": ");
        string.append(getProperties().get(o));
      }
    }
    return string.toString();
  }

}
