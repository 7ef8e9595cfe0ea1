package za.co.pelvito.ipc;

import java.util.concurrent.BlockingQueue;

import za.co.pelvito.util.Log;

/**
 * Connects a sink to a service: a daemon thread takes each message from the service queue it
 * was given and passes it to the sink. A sink failure is logged and the next message still
 * delivered. disconnect() ends the thread.
 */
public final class Tendril implements Runnable {

  private final BlockingQueue<IMessage> queue;
  private final ISink sink;
  private final Thread thread;

  private Tendril(IService service, ISink sink) throws IPCException {
    if (service == null || sink == null)
      throw new IPCException("A tendril needs a service and a sink.");
    // The queue is taken before the thread starts and held for the tendril's life. That keeps it
    // registered with a queueing service and loses no message sent between Connect and the first
    // take.
    this.queue = service.getQueue();
    this.sink = sink;
    this.thread = new Thread(this, "Tendril-" + service.getClass().getSimpleName());
    // Daemon, so a tendril still connected does not keep the JVM running.
    this.thread.setDaemon(true);
  }

  public static Tendril Connect(IService service, ISink sink) throws IPCException {
    Tendril tendril = new Tendril(service, sink);
    tendril.thread.start();
    return tendril;
  }

  public void run() {
    try {
      // An interrupt that arrives while the sink is busy is seen here, and one that arrives while
      // waiting makes take throw.
      while (!Thread.currentThread().isInterrupted()) {
        IMessage message = queue.take();
        try {
          sink.process(message);
        } catch (RuntimeException e) {
          Log.Warning(e);
        }
      }
    } catch (InterruptedException e) {
      // disconnected
    }
  }

  public void disconnect() {
    thread.interrupt();
  }

  public boolean isConnected() {
    // False once run has returned, after disconnect or an Error from the sink.
    return thread.isAlive();
  }
}
