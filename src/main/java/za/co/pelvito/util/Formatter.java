/*
 * Converts between text and values for display and input: each shared FormatterI instance pairs a
 * parse rule with a format rule, in plain, Integer, Long, Double and date variants. Date patterns
 * are cached on demand as MjDateFormat instances in a synchronized map keyed by pattern.
 * AnyDateFormatter walks an ordered pattern list built at class load, so the configured default
 * pattern is tried first. Static fields initialise in declaration order, so the cache and the
 * pattern list exist before DefaultDateFormatter asks for its entry.
 */
package za.co.pelvito.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.Format;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Formatter implements FormatterI
{
	public static final String DATE_CRYPTIC = "ddMMyyyy";
	public static final String DATE_COMPACT = "dd/MM/yyyy";
	public static final String DATE_MEDIUM = "d MMM yyyy";
	public static final String DATE_LONG = "d MMMM yyyy";
	public static final String DATE_COMPLETE = "EEEE, d MMMM yyyy";
	public static final String DATE_SQL_TZ = "yyyy-MM-dd HH:mm:ss.S Z";
	public static final String DATE_TZ = "yyyy-MM-dd HH:mm:ss.S";
	public static final String DATE_ISO = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Read once at class load from a system property; when the property is unset, the medium
	 * pattern is used.
	 */
	public static final String DATE_DFLT = System.getProperty("za.co.pelvito.dflt_date_format",Formatter.DATE_MEDIUM);
	private static String[] DATE_FORMATS = null;
	private static Map<String, FormatterI> Formatters = Collections.synchronizedMap(new HashMap<String, FormatterI>());
	/**
	 * Builds DATE_FORMATS with the default pattern first and the other listed patterns after it in
	 * their listed order; for a default of d MMM yyyy that gives d MMM yyyy, dd/MM/yyyy, d MMMM
	 * yyyy, EEEE, d MMMM yyyy, yyyy-MM-dd HH:mm:ss.S. The cryptic, SQL-with-zone and ISO patterns
	 * are tried only when one of them is the default.
	 */
	static
	{
		String[] LOCAL_DATE_FORMATS = {Formatter.DATE_COMPACT,Formatter.DATE_MEDIUM,Formatter.DATE_LONG,Formatter.DATE_COMPLETE,Formatter.DATE_TZ};
		if (Utils.Index(LOCAL_DATE_FORMATS,Formatter.DATE_DFLT) == -1)
			DATE_FORMATS = (String[])Utils.ArrayAdd(LOCAL_DATE_FORMATS,0,Formatter.DATE_DFLT,String.class);
		// Index 0 means the default already leads, so the local list is used as it is.
		if (Utils.Index(LOCAL_DATE_FORMATS,Formatter.DATE_DFLT) == 0)
			DATE_FORMATS = LOCAL_DATE_FORMATS;
		else
		{
			DATE_FORMATS = new String[] { Formatter.DATE_DFLT };
			for (int i=0; i<LOCAL_DATE_FORMATS.length; i++)
			{
				if (!LOCAL_DATE_FORMATS[i].equals(Formatter.DATE_DFLT))
					DATE_FORMATS = (String[])Utils.ArrayAdd(DATE_FORMATS,-1,LOCAL_DATE_FORMATS[i],String.class);
			}
		}
	}
	protected Format format = null;

	protected Formatter(Format format) {
		this.format = format;
	}

	/**
	 * Blank input gives null. With no Format the text comes back unchanged, and text the Format
	 * rejects is also returned as the original String rather than null, so callers must check the
	 * result type.
	 */
	@Override
	public Object parse(String value) {
		if(value == null || value.length() == 0)
			return null;
		
		try {
			return format == null ? value : format.parseObject(value);
		}
		catch (Exception e)
		{
			return value;
		}
	}
	@Override
	public String format(Object value) {
		return value == null ? null : format == null ? value.toString() : format.format(value);
	}
	
	public static FormatterI ObjectFormatter = new Formatter(null);
	public static FormatterI IntegerFormatter = new Formatter(null)
	{
		@Override
		public Object parse(String value) {
			if(value == null || value.length() == 0)
				return null;
			try
			{
				// Unlike the base class, bad input is logged and yields null; the Long variant
				// below behaves the same way.
				return Integer.valueOf(value);
			}
			catch (Exception e)
			{
				Log.Error(e);
				return null;
			}
		}
		public String format(Object value)
		{
			// Any value that is not an Integer formats to null.
			return value instanceof Integer ? value.toString() : null;
		}
	};
	public static FormatterI LongFormatter = new Formatter(null)
	{
		@Override
		public Object parse(String value) {
			if(value == null || value.length() == 0)
				return null;
			try
			{
				return Long.valueOf(value);
			}
			catch (Exception e)
			{
				Log.Error(e);
				return null;
			}
		}
		public String format(Object value)
		{
			return value instanceof Long ? value.toString() : null;
		}
		
	};

	public static FormatterI DoubleFormatter = new Formatter(null)
	{
		@Override
		public Object parse(String value) {
			if(value == null || value.length() == 0)
				return null;
			try
			{
				StringBuilder normalised = new StringBuilder(value);
				// Leading characters other than digits, minus and point are dropped, so "R 12.5"
				// parses to 12.5; unwanted characters later in the text make the parse fail, which
				// is logged and yields null.
				while (normalised.length() > 0 && "-0123456789.".indexOf(normalised.charAt(0)) == -1)
					normalised.delete(0, 1);
				return Double.valueOf(normalised.toString());
			}
			catch (Exception e)
			{
				Log.Error(e);
				return null;
			}
		}
		public String format(Object value)
		{
			if (value == null)
				return null;
			String text = value.toString();
			// Numbers whose text uses exponent notation are expanded first, so 1.5E7 becomes
			// 15000000.
			if (value instanceof Number && text.indexOf('E') != -1)
				text = new BigDecimal(text).toPlainString();
			String dval = "R " + text;
			// Pads to two decimals: "R 15000000" gets ".00" and "R 2.5" gets "0"; three or more
			// decimals are left as they are.
			if (dval.indexOf(".") == -1)
				dval = dval + ".00";
			else if (dval.indexOf(".") == dval.length()-2)
				dval = dval + "0";
			return dval;
		}
		
	};
	public static FormatterI DefaultDateFormatter = Formatter.GetDateFormatter(Formatter.DATE_DFLT);
	public static FormatterI AnyDateFormatter = new Formatter(null)
	{
		@Override
		public Object parse(String value) {
			if(value == null || value.length() == 0)
				return null;
			else
			{
				Object formattedValue = null;
				// Tries each pattern in DATE_FORMATS until one parses; null means none matched.
				for (int i=0; formattedValue == null && i<DATE_FORMATS.length; formattedValue = GetDateFormatter(DATE_FORMATS[i++]).parse(value));
				return formattedValue;
			}
		}
		public String format(Object value)
		{
			if (value == null)
				return null;
			String formattedValue = null;
			// The first pattern that returns text wins, which for a Date is the first one, the
			// default pattern.
			for (int i=0; formattedValue == null && i<DATE_FORMATS.length; formattedValue = GetDateFormatter(DATE_FORMATS[i++]).format(value));
			return formattedValue;
		}
	};
	/**
	 * One MjDateFormat per pattern is stored under the key date:<pattern> and reused by later
	 * callers.
	 */
	public static FormatterI GetDateFormatter(String dateFormatString) {
		if (!Formatters.containsKey("date:"+dateFormatString))
			Formatters.put("date:"+dateFormatString, new MjDateFormat(dateFormatString));
		return Formatters.get("date:"+dateFormatString);
	}
	
	/**
	 * Returns null for blank or unmatched text.
	 */
	public static Timestamp ParseDate(String date)
	{
		return(Timestamp) AnyDateFormatter.parse(date);
	}
}
