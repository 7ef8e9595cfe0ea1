/*
 * Unchecked exception for extractor failures, optionally wrapping a cause.
 */
package za.co.pelvito.extractor;

public class ExtractorException extends RuntimeException {

  public ExtractorException(String message, Exception e) {
    super(message, e);
  }
  public ExtractorException(Exception e) {
    super(e);
  }

}
