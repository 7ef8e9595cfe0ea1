package za.co.galdafen.oaf.components.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * Ensures that text contained in a JFormattedTextField is formatted properly
 * as a telephone number. A local mask is used unless the text starts with "+",
 * in which case one of several international masks is chosen depending on the
 * position of spaces, brackets and the "x" extension marker.
 * 
 */
public class TelMaskDocumentFilter extends DocumentFilter {
	/**
	 * This mask is static, so every instance shares it and the last edit in any field sets it.
	 */
	private static String mask = "";
	private static final String localMask = "(###) #######x####";
	private static final String internationalMask = "+### ##########x####";
	private static final String internationalMask1 = "+## ##########x####";
	private static final String internationalMask2 = "+## (#) ##########x####";
	private static final String internationalMask3 = "+### (#) ##########x####";
	private static final String internationalMask4 = "+## (###########x####";
	private static final String internationalMask5 = "+### (###########x####";

	@Override
	public void replace(DocumentFilter.FilterBypass fb, int offs, int length, String str, AttributeSet a) throws BadLocationException {
		Document doc = fb.getDocument();
		if (str == null) {
			str = "";
		}
		// International rules apply when the text already starts with "+" or the new text does.
		if ((doc != null && doc.getText(0, 1).equals("+")) || (str != null && str.startsWith("+"))) {
			mask = internationalMask;
			// the longer of the current text and the new text
			String strLocal = doc.getText(0, doc.getEndPosition().getOffset());
			// The masks are chosen from whichever of the two strings is longer.
			if (strLocal.length() <= str.length()) {
				strLocal = str;
			}
			// A space at index 3 means a two-digit country code, as in "+27 ...".
			if (strLocal.indexOf(" ") == 3) {
				mask = internationalMask1;
			}
			// A bracket at index 4 or 5 means an area digit in brackets after a two or three digit
			// code.
			int bracketPos = strLocal.indexOf("(");
			if (bracketPos == 4) {
				mask = internationalMask2;
			}
			if (bracketPos == 5) {
				mask = internationalMask3;
			}

			// Typing at index 3 settles the country code length: a space gives two digits,
			// anything else three.
			if (offs == 3) {
				if (str.equals(" ")) {
					mask = internationalMask1;
				} else {
					mask = internationalMask;
					if (bracketPos == 4) {
						mask = internationalMask3;
					}
				}
			} else if (offs == 4) {
				if (str.equals("(")) {
					mask = internationalMask4;
				}
			} else if (offs == 5) {
				if (bracketPos == 4) {
					// the next char should be ")"
					if (strLocal.length() <= offs) {
						str += ") ";
					} else // improve format
					{
						if (!strLocal.substring(5, 6).startsWith(")") && strLocal.substring(5, 6).startsWith(" ")) {
							str += ")";
						}
					}
				}
				if (str.equals("(")) {
					mask = internationalMask5;
				}
			} else if ((offs > 5) && (offs == 6) && (bracketPos == 5)) {
				// the next char should be ")"
				if (strLocal.length() <= offs) {
					str += ") ";
				} else // improve format
				{
					if (!strLocal.substring(6, 7).startsWith(")") && strLocal.substring(6, 7).startsWith(" ")) {
						str += ")";
					}
				}
			}
			// x handling
			int xPos = strLocal.indexOf("x");
			// Typing over the current "x" with anything else drops the marker.
			if (xPos == offs && !str.startsWith("x")) {
				xPos = -1;
			}
			// set x position
			if (xPos == -1 && str.startsWith("x")) {
				xPos = offs;
			}
			// Short inserts before the "x" push it right by their length.
			if (offs < xPos && str.length() < 4) {
				xPos += str.length();
			}

			// An "x" past index 10 cuts the mask there and adds four extension digits.
			if (xPos > 10) {
				mask = mask.substring(0, xPos) + "x####";
			}
		} else {
			mask = localMask;
		}
		StringBuffer sb = new StringBuffer(doc.getLength() - length + str.length());
		sb.append(doc.getText(doc.getStartPosition().getOffset(), offs)); // part preceding offset
		sb.append(str);

		int totalLen = sb.length() + (doc.getLength() - offs - length);
		StringBuffer formatted = new StringBuffer(mask.length());
		int i = 0;
		boolean isValid = true;

		// input longer than the mask is rejected
		if (totalLen <= mask.length()) {
			for (int mi = 0; mi < mask.length() && i < sb.length() && isValid; mi++) {
				char c = sb.charAt(i);
				char mc = mask.charAt(mi);
				switch (mc) {
					case '#':
						if (Character.isDigit(c)) {
							formatted.append(c);
							i++;
						} else if (sb.substring(i, i + 1).equals("(")) {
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

}
