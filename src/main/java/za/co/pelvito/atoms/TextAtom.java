package za.co.pelvito.atoms;

/**
 * Default text atom.
 */
public class TextAtom extends StringAtom {

  /**
   * Empty text parses to null, as in StringAtom.
   */
  public TextAtom() {
  }

}
