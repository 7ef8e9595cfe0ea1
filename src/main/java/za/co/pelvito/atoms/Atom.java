/*
 * Abstract base for attribute atoms. New atoms start editable and non-volatile. init() must run
 * before equivalent() or storage() return anything but null, because it sets the storage atom from
 * the root member. After that, both accessors return that same root atom.
 */
package za.co.pelvito.atoms;

import za.co.pelvito.IAtom;
import za.co.pelvito.Member;
import za.co.pelvito.imeta.MetaException;

/**
 * Atom structure and interface.
 */
public abstract class Atom extends Member implements IAtom {

  protected IAtom equivalent = null;
  protected IAtom storageAtom = null;

  public Atom() {
    editable = true;
    isVolatile = false;
  }

  public void init() throws MetaException {
    super.init();
    // Runs after the parent init so the member tree is ready. The cast means a root member that is
    // not an IAtom throws ClassCastException.
    storageAtom = (IAtom)getRootMember();
  }

  public boolean equivalent(IAtom atom) {
    // Two atoms count as equivalent when their tags intersect.
    return intersectTags(atom);
  }

  /**
   * Equivalent atom; defaults to the storage atom.
   */
  public IAtom equivalent() {
    return storageAtom;
  }

  /**
   * Storage atom, the root member.
   */
  public IAtom storage() {
    return storageAtom;
  }

  public String toString() {
    // The equivalent column reads the field. The storage column calls equivalent(), which by
    // default returns the storage atom.
    return super.toString() +
        "\ttype: " + (getType() != null ? getType().getMetaKey() : "?") +
        "\tequivalent: " + (equivalent !=  null ? equivalent.getMetaKey(): "?") +
        "\tstorage: " + (equivalent() ==  null ? null: equivalent().getMetaKey());
  }

}
