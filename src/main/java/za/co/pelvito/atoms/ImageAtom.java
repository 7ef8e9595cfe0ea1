/*
 * Binary image atom held as an InputStream with a base64 XML type. Parsing text always yields
 * null.
 */
package za.co.pelvito.atoms;

import java.io.InputStream;

public class ImageAtom extends Atom {

  public ImageAtom() {
    setValueClass(InputStream.class);
    setXSType("xs:base64Binary");
  }

  public boolean isBinary() {
    return true;
  }

  public Object parse(String s) {
    return null;
  }
}
