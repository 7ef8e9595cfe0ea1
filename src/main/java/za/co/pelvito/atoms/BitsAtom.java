/*
 * Bits atom. isRadio unboxes the stored radio attribute, so a missing attribute throws.
 */
package za.co.pelvito.atoms;

public class BitsAtom extends Atom {

  public BitsAtom() {
  }

  public boolean isRadio() {
    return (Boolean)get("radio");
  }
}
