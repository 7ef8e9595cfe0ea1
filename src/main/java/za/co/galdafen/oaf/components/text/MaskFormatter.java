package za.co.galdafen.oaf.components.text;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DocumentFilter;

/**
 * Formatter for text typed in a fixed format (see {@link MaskDocumentFilter}); the value is the
 * text as shown, and empty text is no value.
 */
public class MaskFormatter extends JFormattedTextField.AbstractFormatter {
	private final DocumentFilter docFilter;

	public MaskFormatter(String mask) {
		this(new MaskDocumentFilter(mask));
	}

	/**
	 * Lets a subclass supply any filter, while this class only converts between text and value.
	 */
	protected MaskFormatter(DocumentFilter docFilter) {
		this.docFilter = docFilter;
	}

	@Override
	public Object stringToValue(String text) throws ParseException {
		// Empty or null text commits no value; any other text is returned unchanged and is never
		// rejected.
		return (text == null || text.length() == 0) ? null : text;
	}

	@Override
	public String valueToString(Object value) throws ParseException {
		return value == null ? "" : value.toString();
	}

	@Override
	protected DocumentFilter getDocumentFilter() {
		return docFilter;
	}
}
