package za.co.pelvito;

import java.util.ArrayList;
import java.util.List;

import za.co.pelvito.imeta.IMetaNode;

/**
 * A Value Set (Set of Values) is a set of enumerated values.
 */
public class Set<T> extends Clazz implements ISet<T> {

  IKey key;

  public IKey getKey() {
    return key;
  }

  public void setKey(IKey key) {
    this.key = key;
  }

  /**
   * The code is the id of the meta key, so it needs a meta key set.
   */
  public String getCode() {
    return super.getMetaKey().id();
  }

  public String getLabel() {
    return super.getCaption();
  }

  /**
   * Built on first call from the members that are IValue, then kept under "set.values"; members
   * added later are not picked up.
   */
  public List<IValue<T>> getElements() { // collected once from the members and cached
    List sys = (List) getSYS("set.values");
    if (sys == null) {
      sys = new ArrayList();
      for (IMetaNode node : members()) {
        if (node instanceof IValue) sys.add((IValue)node);
      }
      putSYS("set.values", sys);
    }
    return sys;
  }

}
