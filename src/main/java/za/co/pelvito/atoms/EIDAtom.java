package za.co.pelvito.atoms;

import za.co.pelvito.IKey;
import za.co.pelvito.Interface;

/**
 * An EIDAtom has a type interface.
 */
public class EIDAtom extends Atom {

  public EIDAtom() {
    setValueType(AB_IKEY);
    setValueClass(IKey.class);
  }

  public boolean isReference() {
    return true;
  }

  /**
   * Typed by class.
   */
  public Interface getReferentClass() {
    // The type must be an Interface, or this cast throws.
    return getType();
  }
}
