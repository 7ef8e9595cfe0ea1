/*
 * Decimal atom that holds Double values and parses text with the Double constructor.
 */
package za.co.pelvito.atoms;

public class DoubleAtom extends Atom {

  public DoubleAtom() {
    setValueClass(Double.class);
    setXSType("xs:decimal");
  }

  public Object parse(String value) {
    return new Double(value);
  }

  public boolean isValid(Object o) {
    Double d = null;
    if (o instanceof String) {
      try { d = (Double)parse((String)o); } catch (NumberFormatException e) { return false; }
    } else if (o instanceof Double) d = (Double)o;
    // For example, "1.5" parses, giving true. "abc" throws during parse, giving false. Null gives
    // true, and an Integer leaves d null while o is set, giving false.
    return d != null && o != null || d == null && o == null;
  }

}
