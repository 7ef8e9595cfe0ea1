package za.co.pelvito.ipc;

import java.util.HashMap;
import java.util.Map;

/**
 * A change to a reactor node: the event (2 atom update, 4 node insert, 5 node update, 6 node
 * delete), the source that reported it, the node id, its class id and, as content, the text of
 * the node's link delta: six ids "oldSuper,oldHyper0,oldHyper1,newSuper,newHyper0,newHyper1",
 * where an empty field or NULL stands for no id.
 */
public class ReactorMessage implements IMessage {

  public Long eventid;
  public String sourceid;
  public Long id;
  public Long cid;
  public String content;

  /**
   * Guarded by this message's monitor through get and put.
   */
  private final Map<String, Object> properties = new HashMap<String, Object>();

  public ReactorMessage(Long eventid, String sourceid, Long id, Long cid, String content) {
    this.eventid = eventid;
    this.sourceid = sourceid;
    this.id = id;
    this.cid = cid;
    this.content = content;
  }

  public long getEventID() {
    // A missing event id reads as 0, which is none of the listed events.
    return eventid == null ? 0L : eventid.longValue();
  }

  public String getSourceID() {
    return sourceid;
  }

  public Long getID() {
    return id;
  }

  public Long getCID() {
    return cid;
  }

  /**
   * The link delta as six ids (null entries for missing ids), or null when the message carries no
   * delta text.
   */
  public Object getContent() {
    // Parses on every call, so malformed content throws here rather than in the constructor.
    return ParseDelta(content);
  }

  public static Long[] ParseDelta(String text) {
    if (text == null)
      return null;
    String body = text.trim();
    // Accepts the delta with or without surrounding braces, e.g. "{1,2,,4,NULL,6}" and
    // "1,2,,4,NULL,6" give the same ids.
    if (body.startsWith("{") && body.endsWith("}"))
      body = body.substring(1, body.length() - 1);
    if (body.length() == 0)
      return null;
    // Limit -1 keeps trailing empty fields, so "1,2,3,,," still splits into six parts.
    String[] parts = body.split(",", -1);
    if (parts.length != 6)
      throw new IllegalArgumentException("A reactor delta holds six ids: " + text);
    Long[] ids = new Long[6];
    for (int i = 0; i < 6; i++) {
      String part = parts[i].trim();
      // A field that is neither empty, NULL nor a number throws NumberFormatException.
      ids[i] = (part.length() == 0 || "NULL".equalsIgnoreCase(part)) ? null : Long.valueOf(part);
    }
    return ids;
  }

  public synchronized Object get(String name) {
    return properties.get(name);
  }

  public synchronized Object put(String name, Object value) {
    return properties.put(name, value);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[event=" + eventid + ", source=" + sourceid + ", id=" + id + ", cid=" + cid
        + ", delta=" + content + "]";
  }
}
