package za.co.pelvito.ipc;

/**
 * Receives the messages of a service it is connected to through a {@link Tendril}.
 */
public interface ISink {

  /**
   * Called on the tendril's own thread, one message at a time, in queue order.
   */
  void process(IMessage message);
}
