/*
 * Atom type with no settings beyond the Atom defaults.
 */
package za.co.pelvito.atoms;

public class EigerAtom extends Atom {

  public EigerAtom() {
  }

}
