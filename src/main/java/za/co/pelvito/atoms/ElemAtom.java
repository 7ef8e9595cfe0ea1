package za.co.pelvito.atoms;

import za.co.pelvito.ISet;
import za.co.pelvito.IValue;

/**
 * Element atom, typed by its set.
 */
public class ElemAtom extends Atom {

  public ElemAtom() {
    setValueType(AB_VALUE);
    setValueClass(IValue.class);
  }

  public ISet getSet() {
    // The type must be an ISet, or this cast throws.
    return (ISet)getType();
  }
}
