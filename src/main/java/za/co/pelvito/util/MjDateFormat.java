/*
 * A SimpleDateFormat that parses strictly into Timestamp values and reports blank or unparseable
 * text as null instead of throwing.
 */
package za.co.pelvito.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

class MjDateFormat extends SimpleDateFormat implements FormatterI
{

	protected MjDateFormat(String dateTemplate)
	{
		super(dateTemplate);
		// Strict mode rejects out-of-range fields such as a thirteenth month.
		this.setLenient(false);
	}

	@Override
	public Timestamp parse(String value) {
		if(value == null || value.length() == 0)
			return null;
		try
		{
			return new Timestamp(super.parse(value).getTime());
		}
		catch (ParseException e)
		{
			return null;
		}
	}

}
