/*
 * Registry of shared key atoms, one per id, created on first lookup and cached in a static map.
 * Each key atom has a meta key built from its id and holds IKey values. It reports itself as its
 * own equivalent and storage atom, and it parses text as a Long.
 */
package za.co.pelvito.atoms;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import za.co.pelvito.IAtom;
import za.co.pelvito.IKey;
import za.co.pelvito.meta.MetaBase;

/**
 * Key Atoms.
 * Note that KeyAtoms are shared singletons, kept in a registry by id.
 */
public class KeyAtom extends Atom implements IAtom {

  public static final String ATTR_ID = "ID";
  public static final String ATTR_SID = "SID";
  public static final String ATTR_RID = "RID";
  public static final String ATTR_HYPS = "HYPS";
  public static final String ATTR_IIDS = "IIDS";
  public static final String ATTR_XIDS = "XIDS";

  /**
   * Declared before the constant atoms below, so the map exists when their static initializers
   * call GetKeyAtom.
   */
  protected static Map<String, KeyAtom> keyAtoms = Collections.synchronizedMap(new HashMap<String, KeyAtom>());

  protected KeyAtom(String id) {
    setMetaKey(new MetaBase.MetaKey(id, null));
    setValueClass(IKey.class);
    setValueType(AB_IKEY);
  }

  public static KeyAtom GetKeyAtom(String id) {
    // A second call with the same id returns the cached instance, so callers share one atom per
    // id.
    KeyAtom atom = keyAtoms.get(id);
    if (atom == null) {
      keyAtoms.put(id, atom = new KeyAtom(id.toString()));
    }
    return atom;
  }

  public static final KeyAtom ID = GetKeyAtom(ATTR_ID);
  public static final KeyAtom SID = GetKeyAtom(ATTR_SID);
  public static final KeyAtom HYPS = GetKeyAtom(ATTR_HYPS);
  public static final KeyAtom RID = GetKeyAtom(ATTR_RID);
  public static final KeyAtom ASIDS = GetKeyAtom(ATTR_IIDS);
  public static final KeyAtom XIDS = GetKeyAtom(ATTR_XIDS);

  /**
   * Overrides Atom, whose version returns the root member set in init, so a key atom stands for
   * itself.
   */
  public IAtom equivalent() {
    return this;
  }

  public IAtom storage() {
    return this;
  }

  /**
   * For example, "42" gives 42L, and non-numeric or null text throws NumberFormatException.
   */
  public Object parse(String value) {
    return new Long(value);
  }

}
