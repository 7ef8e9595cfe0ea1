/*
 * Maps a month to its Afrikaans name. The month can be given as a zero-based index or as its full
 * English name. Anything unmatched returns null.
 */
package za.co.galdafen.common;

public class AfrikaansMonths {
  private static final String JANUARY = "Januarie";
  private static final String FEBRUARY = "Februarie";
  private static final String MARCH = "Maart";
  private static final String APRIL = "April";
  private static final String MAY = "Mei";
  private static final String JUNE = "Junie";
  private static final String JULY = "Julie";
  private static final String AUGUST = "Augustus";
  private static final String SEPTEMBER = "September";
  private static final String OCTOBER = "Oktober";
  private static final String NOVEMBER = "November";
  private static final String DECEMBER = "Desember";

  private static final String JAN = "January";
  private static final String FEB = "February";
  private static final String MAR = "March";
  private static final String APR = "April";
  private static final String MA = "May";
  private static final String JUN = "June";
  private static final String JUL = "July";
  private static final String AUG = "August";
  private static final String SEP = "September";
  private static final String OCT = "October";
  private static final String NOV = "November";
  private static final String DEC = "December";

  /** Returns the Afrikaans name for the indicated month.  The month is zero
   * based */
  public static String getMonth(int month) {
    // The index is zero-based, like java.util.Calendar months. 0 gives Januarie and 11 gives
    // Desember. Negative values, or 12 and above, fall through to null.
    switch (month) {
      case 0:
        return JANUARY;
      case 1:
        return FEBRUARY;
      case 2:
        return MARCH;
      case 3:
        return APRIL;
      case 4:
        return MAY;
      case 5:
        return JUNE;
      case 6:
        return JULY;
      case 7:
        return AUGUST;
      case 8:
        return SEPTEMBER;
      case 9:
        return OCTOBER;
      case 10:
        return NOVEMBER;
      case 11:
        return DECEMBER;
    }

    return null;
  }

  /** Returns the Afrikaans name for the indicated month in English. */
  public static String getMonth(String month) {
    // Matching uses case-sensitive equals on the full English name, so "january" or "Jan" returns
    // null. A null argument throws NullPointerException.
    if (month.equals(JAN)) return JANUARY;
    if (month.equals(FEB)) return FEBRUARY;
    if (month.equals(MAR)) return MARCH;
    if (month.equals(APR)) return APRIL;
    if (month.equals(MA)) return MAY;
    if (month.equals(JUN)) return JUNE;
    if (month.equals(JUL)) return JULY;
    if (month.equals(AUG)) return AUGUST;
    if (month.equals(SEP)) return SEPTEMBER;
    if (month.equals(OCT)) return OCTOBER;
    if (month.equals(NOV)) return NOVEMBER;
    if (month.equals(DEC)) return DECEMBER;
    
    return null;
  }

  public static void main(String[] args) {
  }
}
