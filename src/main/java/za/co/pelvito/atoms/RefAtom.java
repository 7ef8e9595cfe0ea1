/*
 * String atom with no behaviour beyond StringAtom's string handling.
 */
package za.co.pelvito.atoms;

public class RefAtom extends StringAtom {

  public RefAtom() {
  }
}
