/*
 * A checked exception that carries an optional message and no other state.
 */
package za.co.pelvito.vcard;

@SuppressWarnings("serial")
public class VCardException extends Exception {
  public VCardException() {
  }

  public VCardException(String message) {
    super(message);
  }
}
