package za.co.galdafen.oaf.components.text;

import java.awt.Toolkit;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Shows a Boolean value as "Y" or "N" (no value as empty text) and accepts only a single Y or N,
 * in either case, while typing.
 */
public class YesNoFormatterFactory extends JFormattedTextField.AbstractFormatterFactory {
	private static final String YES = "Y"; //$NON-NLS-1$
	private static final String NO = "N"; //$NON-NLS-1$

	private final JFormattedTextField.AbstractFormatter formatter = new YesNoFormatter();

	@Override
	public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
		return formatter;
	}

	private static final class YesNoFormatter extends JFormattedTextField.AbstractFormatter {
		private final DocumentFilter filter = new YesNoDocumentFilter();

		@Override
		public Object stringToValue(String text) throws ParseException {
			// Blank text, including spaces only, commits no value; surrounding spaces and case are
			// ignored.
			if (text == null || text.trim().length() == 0)
				return null;
			String s = text.trim().toUpperCase();
			if (YES.equals(s))
				return Boolean.TRUE;
			if (NO.equals(s))
				return Boolean.FALSE;
			// Any other text fails the commit.
			throw new ParseException(text, 0);
		}

		@Override
		public String valueToString(Object value) throws ParseException {
			if (value == null)
				return ""; //$NON-NLS-1$
			if (value instanceof Boolean)
				return ((Boolean) value).booleanValue() ? YES : NO;
			String s = value.toString().trim().toUpperCase();
			if (s.length() == 0)
				return ""; //$NON-NLS-1$
			// Other values are shown by their first letter, so "yes" gives "Y" and "no" gives "N".
			if (s.startsWith(YES) || s.startsWith(NO))
				return s.substring(0, 1);
			throw new ParseException(value.toString(), 0);
		}

		@Override
		protected DocumentFilter getDocumentFilter() {
			return filter;
		}
	}

	/**
	 * Keeps the field to one character, Y or N, upper-cased; anything else beeps.
	 */
	private static final class YesNoDocumentFilter extends DocumentFilter {
		@Override
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
				throws BadLocationException {
			// Inserts go through replace with a zero length, so both kinds of edit pass the same
			// check.
			replace(fb, offset, 0, string, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			String s = text == null ? "" : text.toUpperCase(); //$NON-NLS-1$
			// An empty replacement is always let through, so deleting is never blocked.
			if (s.length() == 0) {
				super.replace(fb, offset, length, s, attrs);
			} else if ((s.equals(YES) || s.equals(NO)) && fb.getDocument().getLength() - length == 0) {
				super.replace(fb, offset, length, s, attrs);
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}
}
