package za.co.pelvito.atoms;

import za.co.pelvito.IKey;

/**
 * A reference atom for tags.
 */
public class TagsAtom extends Atom {

  public TagsAtom() {
    setValueType(AB_IKEY);
    setValueClass(IKey.class);
  }

  /**
   * Holds key references, value type 1.
   */
  public boolean isReference() {
    return true;
  }
}
