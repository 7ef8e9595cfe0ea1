/*
 * Atom holding IValue elements. Its type, cast to IEnumeration, gives their enumeration.
 */
package za.co.pelvito.atoms;

import za.co.pelvito.IEnumeration;
import za.co.pelvito.IValue;

/**
 * An enumerated value atom.
 */
public class EnumAtom extends Atom {

  public EnumAtom() {
    setValueType(AB_VALUE);
    setValueClass(IValue.class);
  }

    public IEnumeration getEnumeration() {
    return (IEnumeration) getType();
  }
}
