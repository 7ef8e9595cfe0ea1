package za.co.pelvito.postgres;

import za.co.pelvito.ipc.ReactorMessage;

/**
 * A reactor change reported by a PostgreSQL NOTIFY on the {@link PGService#CHANNEL} channel, or
 * rebuilt from one on the client side.
 */
public class PGMessage extends ReactorMessage {

  public PGMessage(Long action, String source, Long id, Long cid, String delta) {
    super(action, source, id, cid, delta);
  }

  /**
   * Parses a notification payload "event|source|id|cid|delta" (the delta may be empty, the
   * trailing fields may be missing). Returns null for a payload without an event id.
   */
  public static PGMessage Parse(String payload) {
    if (payload == null)
      return null;
    // The limit of 5 keeps any further "|" inside the delta, e.g. "1|src|2|3|a|b" gives delta
    // "a|b".
    String[] fields = payload.split("\\|", 5);
    Long event = toLong(fields[0]);
    if (event == null)
      return null;
    String source = fields.length > 1 ? fields[1].trim() : "";
    Long id = fields.length > 2 ? toLong(fields[2]) : null;
    Long cid = fields.length > 3 ? toLong(fields[3]) : null;
    String delta = fields.length > 4 && fields[4].trim().length() > 0 ? fields[4].trim() : null;
    // A missing id becomes 0, while a missing cid stays null.
    return new PGMessage(event, source, id == null ? Long.valueOf(0L) : id, cid, delta);
  }

  private static Long toLong(String field) {
    String text = field.trim();
    if (text.length() == 0 || "NULL".equalsIgnoreCase(text))
      return null;
    // Non-numeric text throws NumberFormatException, which PGService catches and logs.
    return Long.valueOf(text);
  }
}
