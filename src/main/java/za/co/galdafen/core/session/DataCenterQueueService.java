/*
 * Shared queue that accepts messages only while started. startService sets a volatile flag and
 * stopService clears it. postMessage enqueues non-null messages only while that flag is set, and
 * silently drops the rest.
 */
package za.co.galdafen.core.session;

import za.co.pelvito.ipc.IMessage;
import za.co.pelvito.ipc.IPCException;
import za.co.pelvito.ipc.QueueingService;

public class DataCenterQueueService extends QueueingService {

  private final static DataCenterQueueService instance = new DataCenterQueueService();

  public static QueueingService getInstance() {
    return instance;
  }

  private volatile boolean alive = false;

  public boolean isAlive() {
    return alive;
  }

  protected void postMessage(final IMessage message) {
    if( alive && message != null ) {
      enqueue( message );
    }
  }

  public boolean startService() throws IPCException {
    alive = true;
    return true;
  }

  /**
   * Returns the flag just cleared, so the result is always false.
   */
  public boolean stopService() throws IPCException {
    alive = false;
    return alive;
  }
}
