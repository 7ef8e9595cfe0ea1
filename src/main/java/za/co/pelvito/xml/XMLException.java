package za.co.pelvito.xml;

/**
 * Exception for runtime XMLBase exceptions
 */
public class XMLException extends RuntimeException
{
  /**
   * Unchecked, so callers of the interface methods are not forced to catch it.
   */
  public XMLException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
