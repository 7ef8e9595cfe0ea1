/*
 * Accepts a table row when the text of one column matches a regular expression in full, ignoring
 * case.
 */
package za.co.galdafen.oaf.components.table;

import java.util.regex.Pattern;

import javax.swing.RowFilter;

import za.co.galdafen.utils.Utils;

public class RegexRowFilter extends RowFilter<Object, Object> {

  private int column;
  private String regex;

  public RegexRowFilter(int column, String regex) {
    this.column = column;
    this.regex = regex;
  }

  private boolean isMatch(String data) {
    // The pattern is compiled again on every call, and matches() requires the whole string to
    // match, so "ab" accepts "AB" but rejects "abc".
    return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(data).matches();
  }

  public boolean include(Entry<? extends Object, ? extends Object> entry) {
    return isMatch(Utils.toNonNullString(entry.getValue(column)));
  }

}
