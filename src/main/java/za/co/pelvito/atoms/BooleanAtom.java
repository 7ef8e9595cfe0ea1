/*
 * Boolean atom. parse maps Long or Integer 1 to true and other numbers to false. Strings go
 * through Boolean.valueOf, and other objects pass through.
 */
package za.co.pelvito.atoms;

public class BooleanAtom extends Atom {

  public BooleanAtom() {
    valueType = 0;
  }

  public Object parse(Object o) {
    if (o instanceof Long) o = ((Long)o == 1) ? true : false;
    else if (o instanceof Integer) o = ((Integer)o == 1) ? true : false;
    else if (o instanceof String) o = Boolean.valueOf((String)o);
    return o;
  }

}
