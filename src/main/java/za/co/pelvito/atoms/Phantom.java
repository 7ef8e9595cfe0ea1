/*
 * Atom type that adds nothing to the Atom defaults.
 */
package za.co.pelvito.atoms;

public class Phantom extends Atom {

  public Phantom() {
  }

}
