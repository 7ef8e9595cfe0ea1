/*
 * String atom typed xs:anyURI whose stream accessors both return null.
 */
package za.co.pelvito.atoms;

import java.io.InputStream;
import java.io.OutputStream;

public class URIAtom extends StringAtom {

  public URIAtom() {
    setXSType("xs:anyURI");
  }

  /**
   * For example, id 7 gives "7_" followed by the meta key's string form, and a null id gives
   * "null_" followed by it.
   */
  public String getUniqueName(Long id) {
    return id + "_" + getMetaKey();
  }

  public InputStream getInputStream(Object value) {
    return null;
  }

  public OutputStream getOutputStream(Object value) {
    return null;
  }
  
}
