/*
 * Holds the meta key strings of the atom types as string constants; the class has no state, and
 * its constructor does nothing.
 */
package za.co.pelvito.atoms;

/**
 * Meta keys of the atom types.
 */
public class Atoms {

  /**
   * Meta keys of the atom types, all with the "za.co.pelvito." prefix.
   */
  public static final String C_REF = "za.co.pelvito.C_REF";
  /**
   * Each key is the type's simple name with the za.co.pelvito. prefix. Keys are compared as plain
   * strings, so every new type needs a distinct suffix. The value-type keys in Value use the same
   * prefix form.
   */
  public static final String C_LABEL = "za.co.pelvito.C_LABEL";
  public static final String C_TEXT = "za.co.pelvito.C_TEXT";
  public static final String C_HORIZON = "za.co.pelvito.C_HORIZON";
  public static final String C_BITS = "za.co.pelvito.C_BITS";
  public static final String C_BLOB = "za.co.pelvito.C_BLOB";
  public static final String C_BOOLEAN = "za.co.pelvito.C_BOOLEAN";
  public static final String C_BYTES = "za.co.pelvito.C_BYTES";
  public static final String C_DOUBLE = "za.co.pelvito.C_DOUBLE";
  public static final String C_ENCODED = "za.co.pelvito.C_ENCODED";
  public static final String C_EID = "za.co.pelvito.C_EID";
  public static final String C_EIGER = "za.co.pelvito.C_EIGER";
  public static final String C_ELEM = "za.co.pelvito.C_ELEM";
  public static final String C_ENUM = "za.co.pelvito.C_ENUM";
  public static final String C_EAV = "za.co.pelvito.C_EAV";
  public static final String C_TAGS = "za.co.pelvito.C_TAGS";
  public static final String C_URL = "za.co.pelvito.C_URL";
  public static final String C_URI = "za.co.pelvito.C_URI";
  public static final String C_UUID = "za.co.pelvito.C_UUID";

  public Atoms() {
  }
}
