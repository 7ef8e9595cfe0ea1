package za.co.pelvito.cache;

/**
 * Failure of a reactor cache operation. Unchecked, like the client's own cache exception, so the
 * cache interfaces may declare it without forcing every caller to catch it.
 */
@SuppressWarnings("serial")
public class CacheException extends RuntimeException {

  public CacheException() {
    super();
  }

  public CacheException(String message) {
    super(message);
  }

  public CacheException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * The cause must not be null; its message becomes this exception's message.
   */
  public CacheException(Throwable cause) {
    // A null cause fails here with a NullPointerException, because its message is read before the
    // super constructor runs.
    super(cause.getMessage(), cause);
  }
}
