/*
 * Timestamp atom that parses text with Formatter into a new Timestamp. It returns null when
 * Formatter yields null.
 */
package za.co.pelvito.atoms;

import java.sql.Timestamp;

import za.co.pelvito.util.Formatter;

/**
 * SQL Timestamps (millis).
 */
public class TimestampAtom extends Atom {

  public TimestampAtom() {
    setValueClass(Timestamp.class);
    setXSType("xs:dateTime");
  }

  public Object parse(String value) {
    Timestamp date = Formatter.ParseDate(value);
    return date == null ? null : new Timestamp(date.getTime());
  }

  /**
   * Returns the same object it receives and does not copy it.
   */
  public Object mutable(Object value) throws RuntimeException {
    return value;
  }

}
