package za.co.galdafen.services.message.util;

import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

/**
 * Converts between {@link Date} values and the XML Schema date and dateTime text of service
 * messages. A null or blank text gives null and a null date gives null.
 */
public final class DateAdapter {

	private DateAdapter() {
	}

	/**
	 * Surrounding whitespace is trimmed; text that is not a valid xsd:dateTime makes
	 * DatatypeConverter throw IllegalArgumentException.
	 */
	public static Date parseDateTime(String s) {
		return s == null || s.trim().length() == 0 ? null : DatatypeConverter.parseDateTime(s.trim()).getTime();
	}

	public static String printDateTime(Date d) {
		return d == null ? null : DatatypeConverter.printDateTime(calendar(d));
	}

	public static Date parseDate(String s) {
		return s == null || s.trim().length() == 0 ? null : DatatypeConverter.parseDate(s.trim()).getTime();
	}

	public static String printDate(Date d) {
		return d == null ? null : DatatypeConverter.printDate(calendar(d));
	}

	/**
	 * Uses the default time zone, so printed values carry the local offset.
	 */
	private static Calendar calendar(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}
}
