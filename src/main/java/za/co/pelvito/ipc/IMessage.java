package za.co.pelvito.ipc;

/**
 * A message passed between services and sinks: an event id, the id of its source, and named
 * properties that routing code may attach.
 */
public interface IMessage {

  long getEventID();

  String getSourceID();

  /**
   * Returns the property stored under this name by put.
   */
  Object get(String name);

  /**
   * Sets a named property and returns the value it replaced, if any.
   */
  Object put(String name, Object value);
}
