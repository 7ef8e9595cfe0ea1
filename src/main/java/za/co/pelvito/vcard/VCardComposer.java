/*
 * Builds vCard text either from ready-made property lines or from a VNode's PropertyNodes. For a
 * node, createVCard writes BEGIN, a VERSION line for the requested version, one encodePropertyNode
 * line per property and END, each followed by CRLF. encodePropertyNode emits the groups, name,
 * types, kept parameters and escaped value, and switches to quoted-printable for 2.1 when the
 * value needs it. Long lines are not folded.
 */
package za.co.pelvito.vcard;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * Writes vCard text. Version 2.1 writes types as bare parameters ("TEL;CELL") and a value with a
 * line break or non-ASCII text as quoted-printable UTF-8; version 3.0 writes "TYPE=a,b" and
 * escapes '\', ',' and line breaks. In both, ';' inside a value component is escaped.
 */
public class VCardComposer {

  private static final String CRLF = "\r\n";

  /**
   * A card from encoded property lines; "VERSION:2.1" is added when no line gives a version.
   */
  public static String createVCard(String[] properties) {
    StringBuilder sb = new StringBuilder("BEGIN:VCARD").append(CRLF);
    boolean versioned = false;
    // A VERSION line anywhere in the array, in any case, suppresses the default 2.1 line. Null and
    // empty entries are skipped.
    for (String p : properties)
      if (p != null && p.toUpperCase().startsWith("VERSION"))
        versioned = true;
    if (!versioned)
      sb.append("VERSION:2.1").append(CRLF);
    for (String p : properties)
      if (p != null && p.length() > 0)
        sb.append(p).append(CRLF);
    return sb.append("END:VCARD").append(CRLF).toString();
  }

  /**
   * The card of the node in the given version; the node's own VERSION property is replaced by
   * the requested version.
   */
  public String createVCard(VNode node, int version) throws VCardException {
    StringBuilder sb = new StringBuilder("BEGIN:VCARD").append(CRLF);
    // Any version other than VERSION_VCARD30_INT is written as 2.1.
    sb.append("VERSION:").append(version == VCard.VERSION_VCARD30_INT ? "3.0" : "2.1").append(CRLF);
    for (PropertyNode property : node.propList) {
      // The node's own VERSION property is skipped, so the card carries only the requested
      // version.
      if ("VERSION".equalsIgnoreCase(property.getName()))
        continue;
      sb.append(encodePropertyNode(property, version)).append(CRLF);
    }
    return sb.append("END:VCARD").append(CRLF).toString();
  }

  public String encodePropertyNode(IVProperty property, int version) {
    boolean v30 = version == VCard.VERSION_VCARD30_INT;
    StringBuilder sb = new StringBuilder();
    if (property instanceof PropertyNode)
      for (String group : ((PropertyNode) property).propGroupSet)
        sb.append(group).append('.');
    sb.append(property.getName());
    // Types CELL and VOICE, for example, give "TEL;TYPE=CELL,VOICE" in 3.0 and "TEL;CELL;VOICE" in
    // 2.1.
    if (!property.getTypes().isEmpty()) {
      if (v30) {
        sb.append(";TYPE=");
        boolean first = true;
        for (String type : property.getTypes()) {
          if (!first)
            sb.append(',');
          sb.append(type);
          first = false;
        }
      } else
        for (String type : property.getTypes())
          sb.append(';').append(type);
    }
    if (property instanceof PropertyNode)
      for (Map.Entry<String, String> param : ((PropertyNode) property).paramMap.entrySet()) {
        // && binds tighter than ||, so CHARSET is always dropped and ENCODING is dropped unless it
        // is BASE64 or B. Quoted-printable parameters are added below when needed. Keys are
        // matched case-sensitively.
        if (param.getKey().equals("CHARSET") || param.getKey().equals("ENCODING")
            && !"BASE64".equalsIgnoreCase(param.getValue()) && !"B".equalsIgnoreCase(param.getValue()))
          continue;
        sb.append(';').append(param.getKey()).append('=').append(param.getValue());
      }
    String value = joinValues(property.getValues(), v30);
    // Only 2.1 switches to quoted-printable; for 3.0, joinValues has already escaped line breaks.
    if (!v30 && needsQuotedPrintable(value)) {
      sb.append(";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8");
      value = encodeQuotedPrintable(value);
    }
    return sb.append(':').append(value).toString();
  }

  private static String joinValues(List<String> values, boolean v30) {
    StringBuilder sb = new StringBuilder();
    if (values == null)
      return "";
    for (int i = 0; i < values.size(); i++) {
      if (i > 0)
        sb.append(';');
      String v = values.get(i) == null ? "" : values.get(i);
      if (v30)
        v = v.replace("\\", "\\\\").replace(",", "\\,").replace("\r\n", "\n").replace("\n", "\\n");
      // ';' is escaped in both versions, so the single component "x;y" becomes "x\;y" and reads
      // back as one component.
      sb.append(v.replace(";", "\\;"));
    }
    return sb.toString();
  }

  private static boolean needsQuotedPrintable(String value) {
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // c > 126 covers DEL and every non-ASCII character.
      if (c == '\r' || c == '\n' || c > 126)
        return true;
    }
    return false;
  }

  private static String encodeQuotedPrintable(String value) {
    StringBuilder sb = new StringBuilder();
    try {
      for (byte b : value.getBytes("UTF-8")) {
        int c = b & 0xFF;
        // Printable ASCII except '=' and the space are kept; every other byte becomes =XX with
        // upper-case hex. "ë" is the UTF-8 bytes C3 AB and becomes "=C3=AB", a newline becomes
        // "=0A" and '=' becomes "=3D".
        if (c >= 33 && c <= 126 && c != '=')
          sb.append((char) c);
        else if (c == ' ')
          sb.append(' ');
        else
          sb.append('=').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
              .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
      }
    } catch (UnsupportedEncodingException e) {
      // The Java platform always supports UTF-8, so this is not expected to be reached.
      throw new IllegalStateException(e);
    }
    return sb.toString();
  }
}
