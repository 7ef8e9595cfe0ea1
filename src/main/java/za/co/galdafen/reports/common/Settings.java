package za.co.galdafen.reports.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The values of one saved set of report options, kept by key. The repositories store every value
 * as text and read it back as text, so the getters accept both the typed values set here and their
 * text form; an array is kept as one text value (its elements separated by commas, with commas and
 * backslashes inside an element escaped by a backslash).
 */
public class Settings {

	/** The values by key; the repositories read and fill it directly. */
	public final Map<String, Object> map = new HashMap<String, Object>();

	/**
	 * True also for a key stored with a null value, which the getters treat as missing.
	 */
	public boolean keyExists(String key) {
		return map.containsKey(key);
	}

	/**
	 * False when the key is missing or its value is not "true" (or "t", "1", as the database may
	 * give it back).
	 */
	public boolean getBoolean(String key) {
		Object value = map.get(key);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value == null) {
			return false;
		}
		String text = value.toString().trim();
		return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("t") || text.equals("1");
	}

	public void setBoolean(String key, boolean value) {
		map.put(key, Boolean.valueOf(value));
	}

	/**
	 * 0 when the key is missing or its value is not a whole number.
	 */
	public int getInt(String key) {
		Object value = map.get(key);
		// Numbers from the database arrive here as well; intValue wraps larger ones, e.g. a Long
		// of 3000000000 gives -1294967296.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value == null) {
			return 0;
		}
		try {
			// The text is trimmed first, so " 7 " gives 7, while "12.5" or "7L" fall to the catch
			// and give 0.
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setInt(String key, int value) {
		map.put(key, Integer.valueOf(value));
	}

	/**
	 * null when the key is missing.
	 */
	public String getString(String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	public void setString(String key, String value) {
		map.put(key, value);
	}

	/**
	 * Stores the elements as one text value; a null element is stored as an empty one.
	 */
	public void setArray(String key, String[] values) {
		// E.g. the elements a,b then null then c\ (one backslash) are stored as a\,b,,c\\ with the
		// comma and backslash inside elements escaped.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				text.append(',');
			}
			String value = values[i] == null ? "" : values[i];
			for (int c = 0; c < value.length(); c++) {
				char ch = value.charAt(c);
				if (ch == ',' || ch == '\\') {
					text.append('\\');
				}
				text.append(ch);
			}
		}
		map.put(key, text.toString());
	}

	/**
	 * The elements stored by setArray, in their order; null when the key is missing, and an empty
	 * list for an empty array.
	 */
	@SuppressWarnings("unchecked")
	public <T> ArrayList<T> getArrayList(String key) {
		Object value = map.get(key);
		if (value == null) {
			return null;
		}
		ArrayList<String> result = new ArrayList<String>();
		String text = value.toString();
		// An empty array and an array of one empty element are both stored as "", so both come
		// back as an empty list.
		if (text.length() == 0) {
			return (ArrayList<T>) result;
		}
		StringBuilder element = new StringBuilder();
		for (int c = 0; c < text.length(); c++) {
			char ch = text.charAt(c);
			// A backslash as the very last character has nothing to escape and is kept as itself.
			if (ch == '\\' && c + 1 < text.length()) {
				element.append(text.charAt(++c));
			} else if (ch == ',') {
				result.add(element.toString());
				element.setLength(0);
			} else {
				element.append(ch);
			}
		}
		// The last element has no comma after it, so it is added here; "a,," gives three elements,
		// the last two empty.
		result.add(element.toString());
		return (ArrayList<T>) result;
	}
}
