/*
 * String atom with no behaviour beyond StringAtom's string handling.
 */
package za.co.pelvito.atoms;

public class UUIDAtom extends StringAtom {

  public UUIDAtom() {
  }

}
