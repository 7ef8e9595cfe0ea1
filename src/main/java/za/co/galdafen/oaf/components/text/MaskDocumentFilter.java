package za.co.galdafen.oaf.components.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * Ensures that text contained in a JFormattedTextField is formatted properly
 * for text-data that needs to be typed in a fixed format, for example an ID
 * number, phone number, etc. This implementation ensures that input is
 * restricted to limited number of input formats.
 * <p>
 * In order to use, only a single argument is passed to the constructor. The
 * string defines what characters are acceptable and where in the text they
 * must be placed. For example, the mask "########" will allow a 8
 * character string to be entered which may contain only digits between 0 and 9.
 * In this case, every position contains a #, which means that each character in
 * that "slot" must be a digit. The mask ###-### only allows a numeric string
 * with a hyphen inserted after the third character, i.e. 000-000 is accepted,
 * but 000000 or 0-00000 or 0000-00 will not be.
 * <p>
 * Any pattern of characters may be used; a very common pattern for phone
 * numbers would be: (###) ###-#### which will enforce the use of brackets and
 * hyphens typically used inside a telephone number.
 * 
 */
public class MaskDocumentFilter extends DocumentFilter {
	private String mask;

	public MaskDocumentFilter(String mask) {
		this.mask = mask;
	}

	@Override
	public void replace(DocumentFilter.FilterBypass fb, int offs, int length, String str, AttributeSet a) throws BadLocationException {
		Document doc = fb.getDocument();
		// The text before the offset and the new string form the typed prefix that is run through
		// the mask.
		str = (str == null) ? "" : str;
		StringBuffer sb = new StringBuffer(doc.getLength() - length + str.length());
		sb.append(doc.getText(doc.getStartPosition().getOffset(), offs)); // part preceding offset
		sb.append(str);

		// totalLen counts the text after the edit, including what follows the replaced range, so a
		// full field refuses more input.
		int totalLen = sb.length() + (doc.getLength() - offs - length);

		StringBuffer formatted = new StringBuffer(mask.length());
		int i = 0;
		boolean isValid = true;

		// input longer than the mask is rejected
		if (totalLen <= mask.length()) {
			// The mask is walked while input remains; mi and i move apart when literals are added
			// or skipped.
			for (int mi = 0; mi < mask.length() && i < sb.length() && isValid; mi++) {
				char c = sb.charAt(i);
				char mc = mask.charAt(mi);
				switch (mc) {
					case '#':
						if (Character.isDigit(c)) {
							formatted.append(c);
							i++;
						} else if (mi > 0 && c == (mask.charAt(mi - 1))) {
							i++;
							mi--;
						} else {
							isValid = false;
						}
						break;
					default:
						// A digit at a literal slot means the literal is added automatically and
						// the digit waits for the next slot.
						if (Character.isDigit(c)) {
							formatted.append(mc);
						} else if (c == mc) {
							formatted.append(c);
							i++;
						} else {
							isValid = false;
						}
						break;
				}
			}
		} else {
			isValid = false;
		}

		if (!isValid) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}

		// Only the part from the offset onwards is passed on, because the prefix is already in the
		// document.
		super.replace(fb, offs, length, formatted.substring(offs), a);
	}

	protected String getMask() {
		return mask;
	}

	protected void setMask(String mask) {
		this.mask = mask;
	}

}
