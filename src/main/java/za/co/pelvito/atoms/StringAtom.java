package za.co.pelvito.atoms;

/**
 * String atoms; empty strings parse to null.
 */
abstract public class StringAtom extends Atom {

  public StringAtom() {
    setValueClass(String.class);
    setXSType("xs:string");
  }

  public Object parse(String value) {
    // Null and "" both give null, so an empty string is never stored.
    return value == null || value.length() == 0 ? (Object) null : (Object) value;
  }

}
