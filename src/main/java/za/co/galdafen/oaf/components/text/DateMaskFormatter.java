/*
 * Pairs a digit-mask document filter with a SimpleDateFormat built from the same pattern. Typing
 * is held to the mask, and the finished text is parsed into a Date.
 */
package za.co.galdafen.oaf.components.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.DocumentFilter;

public class DateMaskFormatter extends JFormattedTextField.AbstractFormatter {
	private DocumentFilter docFilter;
	private final SimpleDateFormat dateFormat;

	public DateMaskFormatter(String mask) {
		docFilter = new DateMaskDocumentFilter(mask);
		dateFormat = new SimpleDateFormat(mask);
		// Non-lenient parsing refuses out-of-range fields such as month 13 instead of rolling them
		// over.
		dateFormat.setLenient(false);
	}

	@Override
	public Object stringToValue(String text) throws ParseException {
		return dateFormat.parse(text);
	}

	@Override
	public String valueToString(Object value) throws ParseException {
		return (value == null ? null : dateFormat.format(value));
	}

	@Override
	protected DocumentFilter getDocumentFilter() {
		return docFilter;
	}

}
