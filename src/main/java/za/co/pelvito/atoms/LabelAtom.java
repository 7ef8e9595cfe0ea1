package za.co.pelvito.atoms;

/**
 * Label or Caption atom.
 */
public class LabelAtom extends StringAtom {

  /**
   * Empty text parses to null, as in StringAtom.
   */
  public LabelAtom() {
  }

}
