package za.co.galdafen.oaf.components;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;

import org.jdesktop.swingx.calendar.DatePickerFormatter;

/**
 * Formatted text field for entering a time of day.
 */
public class TimeChooser extends JFormattedTextField 
{
	private static final DateFormat[] EMPTY_DATE_FORMATS = new DateFormat[] {};
	
	private String pattern;
	
	/**
	 * Constructs a {@code TimeChooser} using the default time pattern.
	 */
	public TimeChooser() {
		// The default is twelve-hour time with an AM/PM marker.
		this("hh:mm a");
	}

	/**
	 * Constructs a {@code TimeChooser} with the specified pattern. The pattern
	 * without separators is also accepted for entry.
	 * 
	 * @param pattern the pattern to use to format and parse the time.
	 */
	public TimeChooser(String pattern) {
		this.pattern = pattern;
		init();
	}
	
	private void init() 
	{
		// Adds the same pattern with whitespace, slashes, hyphens, dots and colons stripped;
		// "hh:mm a" gives "hhmma", so times can be typed without separators.
		setFormats(pattern, pattern.replaceAll("[\\s/\\-\\.:]", ""));
	}

	/**
	 * Sets the array of acceptable entry formats.
	 * 
	 * @param formats an array containing the patterns to use to parse the date.
	 * 
	 */
	public void setFormats(String... formats) {
		DateFormat[] df = null;
		if (formats != null) {
			df = new DateFormat[formats.length];
			// Order is kept index for index, so the first pattern stays first.
			for (int i = formats.length - 1; i >= 0; i--) {
				df[i] = new SimpleDateFormat(formats[i], getLocale());
			}
		}
		setFormats(df);
	}

	/**
	 * Sets the array of acceptable entry formats and fires a "formats"
	 * property change.
	 * 
	 * @param formats an array containing the {@code DateFormat}
	 *        instances to use to parse the date
	 */
	public void setFormats(DateFormat... formats) {
		// The old formats are read before the factory is replaced, so listeners get both the
		// before and after values.
		DateFormat[] old = getFormats();
		setFormatterFactory(new DefaultFormatterFactory(new DatePickerFormatter(formats, getLocale())));
		firePropertyChange("formats", old, getFormats());
	}

	/**
	 * Returns the formats used for entry.
	 * 
	 * @return the acceptable entry formats.
	 */
	public DateFormat[] getFormats() {
		AbstractFormatterFactory factory = getFormatterFactory();
		if (factory != null) {
			AbstractFormatter formatter = factory.getFormatter(this);
			if (formatter instanceof DatePickerFormatter) {
				return ((DatePickerFormatter) formatter).getFormats();
			}
		}
		// Returned when no DatePickerFormatter is installed yet, for example before the first
		// setFormats call.
		return EMPTY_DATE_FORMATS;
	}

	/**
	 * Sets the date property of this time chooser.
	 * 
	 * @param date - the new date.
	 * 
	 * @see #getDate()
	 */
	public void setDate(Date date) {
		setValue(date);
	}

	/**
	 * Returns the date property of this time chooser.
	 * 
	 *  @return the current date
	 * 
	 */
	public Date getDate() {
		// Assumes the value is a Date or null.
		return (Date) getValue();
	}

}
