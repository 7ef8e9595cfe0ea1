package za.co.pelvito.util;

/**
 * Two-way conversion between values and display text.
 */
public interface FormatterI
{
	/**
	 * Return the text String representation of a value
	 */
	public String format(Object value);
	/**
	 * Return the parsed value or null if there is no value
	 */
	public Object parse(String value);
}
