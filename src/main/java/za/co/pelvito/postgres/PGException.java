package za.co.pelvito.postgres;

/**
 * Failure talking to PostgreSQL, through JDBC or one of its command-line tools.
 */
@SuppressWarnings("serial")
public class PGException extends Exception {

  public PGException(String message) {
    super(message);
  }

  /**
   * The cause carries the underlying exception, such as an SQLException or InterruptedException.
   */
  public PGException(String message, Throwable cause) {
    super(message, cause);
  }
}
