/*
 * Turns vCard text into builder callbacks in one pass. unfold joins folded and soft-broken lines,
 * then parse tracks BEGIN and END nesting and hands each property line inside a card to property.
 * property reports the groups, name, parameters and the decoded, split value. Lines without a
 * colon and lines outside any card are skipped. builder.start is called before anything else, and
 * builder.end only when parse reaches the end of the text.
 */
package za.co.pelvito.vcard;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads vCard 2.1 and 3.0 text and reports every card and property to a {@link VBuilder}.
 * Folded lines are unfolded, quoted-printable values (2.1) decoded in the given charset, and in
 * values "\;", "\,", "\\" and "\n" unescaped; a value splits into components at unescaped ';'.
 * A 2.1 bare parameter ("TEL;CELL") is reported as a TYPE value.
 */
public class VCardParser {

  /**
   * VCard.VERSION_VCARD30_INT for text declaring VERSION:3.0, else VCard.VERSION_VCARD21_INT.
   */
  public static int JudgeVersion(String vcard) {
    if (vcard != null) {
      // The first VERSION line decides: a value starting with "3" counts as 3.0 and any other as
      // 2.1. Text with no VERSION line also counts as 2.1.
      for (String line : vcard.split("\r\n|\r|\n")) {
        String l = line.trim().toUpperCase();
        if (l.startsWith("VERSION:"))
          return l.substring(8).trim().startsWith("3") ? VCard.VERSION_VCARD30_INT : VCard.VERSION_VCARD21_INT;
      }
    }
    return VCard.VERSION_VCARD21_INT;
  }

  /**
   * Returns false when the text holds no card or a card is left open or closed without being
   * opened.
   */
  public boolean parse(String text, String charset, VBuilder builder) throws VCardException {
    if (text == null)
      return false;
    if (charset == null)
      charset = VDataBuilder.DEFAULT_CHARSET;
    List<String> lines = unfold(text);
    int open = 0, cards = 0;
    builder.start();
    for (String line : lines) {
      if (line.trim().length() == 0)
        continue;
      // The colon search skips colons inside double quotes, so a quoted parameter value may
      // contain ':'.
      int colon = indexOfColon(line);
      if (colon < 0)
        continue;
      String head = line.substring(0, colon);
      String value = line.substring(colon + 1);
      String name = head.split(";", 2)[0].trim();
      if (name.equalsIgnoreCase("BEGIN")) {
        // BEGIN lines may nest: each one raises the open count and each END lowers it.
        open++;
        builder.startRecord(value.trim().toUpperCase());
        continue;
      }
      if (name.equalsIgnoreCase("END")) {
        // An END with no open card returns false at once, without calling builder.end().
        if (open == 0)
          return false;
        open--;
        cards++;
        builder.endRecord();
        continue;
      }
      // Property lines before the first BEGIN or after the last END are ignored.
      if (open == 0)
        continue;
      property(head, value, charset, builder);
    }
    builder.end();
    // Text with one BEGIN and one END gives true. A missing END leaves open at 1 and gives false,
    // even though its properties were reported.
    return open == 0 && cards > 0;
  }

  private void property(String head, String value, String charset, VBuilder builder) throws VCardException {
    builder.startProperty();
    // The head is split at every ';', whether quoted or not.
    String[] params = head.split(";");
    String name = params[0].trim();
    int dot = name.lastIndexOf('.');
    // dot > 0 keeps a name that starts with '.' whole. "home.item1.TEL" reports groups home and
    // item1 and name TEL.
    if (dot > 0) {
      for (String group : name.substring(0, dot).split("\\."))
        builder.propertyGroup(group);
      name = name.substring(dot + 1);
    }
    builder.propertyName(name.toUpperCase());
    boolean qp = false;
    String encoding = null;
    for (int i = 1; i < params.length; i++) {
      String param = params[i].trim();
      if (param.length() == 0)
        continue;
      int eq = param.indexOf('=');
      // A parameter without '=' is a 2.1 bare type, so "TEL;CELL" reports TYPE with value CELL.
      // The exception is a bare QUOTED-PRINTABLE, which is reported as ENCODING.
      String type = eq < 0 ? "TYPE" : param.substring(0, eq).trim().toUpperCase();
      String pvalue = eq < 0 ? param : param.substring(eq + 1).trim();
      if (eq < 0 && pvalue.equalsIgnoreCase("QUOTED-PRINTABLE"))
        type = "ENCODING";
      if (type.equals("ENCODING") && pvalue.equalsIgnoreCase("QUOTED-PRINTABLE"))
        qp = true;
      if (type.equals("CHARSET"))
        encoding = pvalue;
      builder.propertyParamType(type);
      if (type.equals("TYPE")) {
        // TYPE values are split at commas and upper-cased, so "TYPE=home,voice" reports HOME and
        // VOICE. Other parameter values are reported as written.
        for (String t : pvalue.split(","))
          builder.propertyParamValue(t.trim().toUpperCase());
      } else
        builder.propertyParamValue(pvalue);
    }
    if (qp)
      value = decodeQuotedPrintable(value, encoding != null ? encoding : charset);
    builder.propertyValues(splitValue(value));
    builder.endProperty();
  }

  static List<String> splitValue(String value) {
    List<String> values = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length()) {
        char n = value.charAt(++i);
        // An escaped character is kept literally, except n or N, which becomes a line break; a
        // trailing lone backslash is kept. "a\;b;c" gives ["a;b", "c"].
        sb.append(n == 'n' || n == 'N' ? '\n' : n);
      } else if (c == ';') {
        values.add(sb.toString());
        sb.setLength(0);
      } else
        sb.append(c);
    }
    // The last component is always added, so an empty value gives one empty component.
    values.add(sb.toString());
    return values;
  }

  private static int indexOfColon(String line) {
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '"')
        quoted = !quoted;
      else if (c == ':' && !quoted)
        return i;
    }
    return -1;
  }

  /**
   * Joins continuation lines (starting with a blank) and quoted-printable soft breaks ('=' at the
   * end of a line) to the line they continue.
   */
  private static List<String> unfold(String text) {
    List<String> lines = new ArrayList<String>();
    StringBuilder current = null;
    boolean softBreak = false;
    for (String line : text.split("\r\n|\r|\n", -1)) {
      // After a soft break the trailing '=' is dropped and the next line appended as is.
      // "NOTE;ENCODING=QUOTED-PRINTABLE:ab=" followed by "cd" becomes
      // "NOTE;ENCODING=QUOTED-PRINTABLE:abcd".
      if (current != null && softBreak) {
        current.setLength(current.length() - 1);
        current.append(line);
      } else if (current != null && line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
        // A folded line loses exactly one leading blank.
        current.append(line.substring(1));
      } else {
        if (current != null)
          lines.add(current.toString());
        current = new StringBuilder(line);
      }
      String head = current.toString();
      int colon = indexOfColon(head);
      // A trailing '=' counts as a soft break only when the part before the colon mentions
      // QUOTED-PRINTABLE.
      softBreak = colon >= 0 && head.substring(0, colon).toUpperCase().contains("QUOTED-PRINTABLE") && head.endsWith("=");
    }
    if (current != null)
      lines.add(current.toString());
    return lines;
  }

  static String decodeQuotedPrintable(String value, String charset) throws VCardException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        // Needs two hex digits after '='. With charset UTF-8, "=C3=AB" decodes to "ë".
        if (c == '=' && i + 2 < value.length() + 0 && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
          out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
          i += 2;
        } else if (c == '=' && i == value.length() - 1) {
          // trailing soft break
        } else {
          // Any other character is encoded in the target charset so the final decode returns it
          // unchanged.
          byte[] bytes = String.valueOf(c).getBytes(charset);
          out.write(bytes, 0, bytes.length);
        }
      }
      return new String(out.toByteArray(), charset);
    } catch (UnsupportedEncodingException e) {
      throw new VCardException("Unsupported charset: " + charset);
    }
  }

  private static boolean isHex(char c) {
    return Character.digit(c, 16) >= 0;
  }
}
