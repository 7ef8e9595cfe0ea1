/*
 * One QueueingService feeds two readers: the queue from getQueue, polled like a monitor, and an
 * ISink connected through Tendril.Connect. Two messages are posted, and each reader must get both
 * in order, even though the sink throws on the first.
 */
package za.co.pelvito.ipc;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A queueing service hands every message to each of its readers: the client's synchroniser
 * (through a Tendril) and its notification monitor (polling a queue) both read one service.
 */
public class QueueingServiceTest {

  /**
   * postMessage only calls enqueue, so the test drives delivery directly with no transport behind
   * it.
   */
  static class Service extends QueueingService {
    protected void postMessage(IMessage message) {
      enqueue(message);
    }

    public boolean startService() {
      return true;
    }

    public boolean stopService() {
      return false;
    }
  }

  @Test
  public void everyReaderSeesEveryMessage() throws Exception {
    Service service = new Service();
    BlockingQueue<IMessage> monitor = service.getQueue();
    final CountDownLatch delivered = new CountDownLatch(1);
    final IMessage[] seen = new IMessage[2];
    Tendril tendril = Tendril.Connect(service, new ISink() {
      int i = 0;

      public void process(IMessage message) {
        // seen is written on the tendril's thread; the latch counts down only after the second
        // message, so a successful await means both slots are filled before they are checked.
        seen[i++] = message;
        if (i == 1)
          throw new IllegalStateException("a failing message must not stop the next");
        delivered.countDown();
      }
    });
    IMessage first = new ReactorMessage(4L, "reaktor", 1L, 2L, null);
    IMessage second = new ReactorMessage(6L, "notifications", 3L, 2L, null);
    service.postMessage(first);
    service.postMessage(second);

    assertSame(first, monitor.poll(5, TimeUnit.SECONDS));
    assertSame(second, monitor.poll(5, TimeUnit.SECONDS));
    assertTrue(delivered.await(5, TimeUnit.SECONDS));
    assertSame(first, seen[0]);
    assertSame(second, seen[1]);
    tendril.disconnect();
  }
}
