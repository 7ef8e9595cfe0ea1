/*
 * Converts between field text and Double values using a fixed two-decimal pattern with
 * locale-independent symbols. Typing is checked by a DecimalDocumentFilter.
 */
package za.co.galdafen.oaf.components.text;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JFormattedTextField;
import javax.swing.text.DocumentFilter;

public class DecimalMaskFormatter extends JFormattedTextField.AbstractFormatter {
	private DecimalDocumentFilter docFilter;
	/**
	 * Locale.ROOT keeps the separator as "." under any default locale, so 3 formats as "3.00".
	 */
	private final DecimalFormat df = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

	public DecimalMaskFormatter() {
		docFilter = new DecimalDocumentFilter();
		df.setDecimalSeparatorAlwaysShown(true);
	}

	@Override
	public Object stringToValue(String text) throws ParseException {
		Number number = df.parse(text);
		// parse may return a Long for "12", and doubleValue turns it into 12.0. A text with no
		// leading number throws ParseException.
		return number == null ? null : number.doubleValue();
	}

	@Override
	public String valueToString(Object value) throws ParseException {
		return (value == null ? null : df.format(value));
	}

	@Override
	protected DocumentFilter getDocumentFilter() {
		return docFilter;
	}

}
