package za.co.pelvito.ipc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A service that delivers its messages through queues. Every getQueue() caller gets a queue of
 * its own, and each enqueued message is offered to every such queue, so several readers (a
 * synchroniser and a notification monitor, say) each see every message. A queue its reader has
 * let go of is dropped with it. Producers hand messages in through postMessage, which decides
 * whether a message is enqueued.
 */
public abstract class QueueingService implements IService {

  /**
   * Weak keys: a queue stays registered only while its reader holds a reference to it. WeakHashMap
   * is not synchronized, so every access locks on the set.
   */
  private final Set<BlockingQueue<IMessage>> queues =
      Collections.newSetFromMap(new WeakHashMap<BlockingQueue<IMessage>, Boolean>());

  public BlockingQueue<IMessage> getQueue() throws IPCException {
    // Unbounded, so offer in enqueue never drops a message; a slow reader's queue grows instead.
    BlockingQueue<IMessage> queue = new LinkedBlockingQueue<IMessage>();
    synchronized (queues) {
      queues.add(queue);
    }
    return queue;
  }

  /**
   * Offers the message to every reader's queue; a null message is ignored.
   */
  public void enqueue(IMessage message) {
    if (message == null)
      return;
    List<BlockingQueue<IMessage>> readers;
    synchronized (queues) {
      // Copies under the lock and offers outside it, so getQueue is not held up while messages are
      // offered.
      readers = new ArrayList<BlockingQueue<IMessage>>(queues);
    }
    for (BlockingQueue<IMessage> queue : readers)
      queue.offer(message);
  }

  protected abstract void postMessage(IMessage message);

  public abstract boolean startService() throws IPCException;

  public abstract boolean stopService() throws IPCException;
}
