/*
 * Key atom for the CID attribute. It is kept in the KeyAtom registry, so each id maps to one
 * shared instance.
 */
package za.co.pelvito.atoms;

/**
 * CID key atoms.
 */
public class CIDAtom extends KeyAtom {

  public static final String ATTR_CID = "CID";

  protected CIDAtom(String id) {
    super(id);
  }

  public static CIDAtom GetCID() {
    return CID;
  }

  /**
   * The superclass static fields, including the registry, are initialized before this field runs.
   */
  public static final CIDAtom CID = GetCIDAtom(ATTR_CID);

  public static CIDAtom GetCIDAtom(String id) {
    CIDAtom atom = (CIDAtom)keyAtoms.get(id);
    if (atom == null) {
      keyAtoms.put(id, atom = new CIDAtom(id.toString()));
    }
    return atom;
  }

}
