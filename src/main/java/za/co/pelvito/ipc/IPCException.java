package za.co.pelvito.ipc;

/**
 * Failure to start, stop, find or read from a service.
 */
@SuppressWarnings("serial")
public class IPCException extends Exception {

  public IPCException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause for callers to inspect.
   */
  public IPCException(String message, Throwable cause) {
    super(message, cause);
  }
}
