package za.co.pelvito.atoms;

/**
 * The status flag atom, an enumerated value.
 */
public class StatusAtom extends EnumAtom {

  /**
   * Same value type and class as EnumAtom.
   */
  public StatusAtom() {
  }
}
