package za.co.pelvito.ipc;

import java.util.concurrent.BlockingQueue;

/**
 * A source of messages. Each call to getQueue gives the caller its own queue, which receives
 * every message the service delivers from then on.
 */
public interface IService {

  boolean startService() throws IPCException;

  boolean stopService() throws IPCException;

  /**
   * Keep a reference to the returned queue while reading from it.
   */
  BlockingQueue<IMessage> getQueue() throws IPCException;
}
