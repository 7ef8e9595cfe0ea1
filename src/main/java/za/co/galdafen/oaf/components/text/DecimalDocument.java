package za.co.galdafen.oaf.components.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain document limited to decimals between minValue and maxValue, though a positive minValue
 * lets values from zero up pass while they are typed; with the defaults that means zero or above,
 * and any length.
 */
public class DecimalDocument extends PlainDocument {
	private int maxLen = -1;
	private double maxValue = Double.MAX_VALUE;
	private double minValue = 0;

	public DecimalDocument() {
	}

	public DecimalDocument(int maxLen) {
		this.maxLen = maxLen;
	}

	public DecimalDocument(double maxValue) {
		this.maxValue = maxValue;
	}

	public DecimalDocument(double maxValue, double minValue) {
		this.maxValue = maxValue;
		this.minValue = minValue;
	}

	public DecimalDocument(double maxValue, double minValue, int maxLen) {
		this.maxValue = maxValue;
		this.minValue = minValue;
		this.maxLen = maxLen;
	}

	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str.length() > 0) {
			// The candidate is the current text with the new text inserted at the offset.
			String text = getText(0, getLength());
			if (!validateNewString(text.substring(0, offs) + str + text.substring(offs))) {
				Toolkit.getDefaultToolkit().beep();
				return;
			} else if (maxLen > 0) {
				if (getLength() + str.length() > maxLen) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			}
		}
		super.insertString(offs, str, a);
	}

	public void replace(int offs, int length, String str, AttributeSet a) throws BadLocationException {
		// Only the replacement string is checked, not the text it would produce.
		if (!validateNewString(str)) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		super.replace(offs, length, str, a);
	}

	/**
	 * Shared by replace and insertString; checks that the text is a decimal
	 * number within the minimum and maximum values, a value from zero up to a
	 * positive minimum passing as typing still under way.
	 */
	protected boolean validateNewString(String str) throws BadLocationException {
		// Empty text is accepted, so the field can always be cleared.
		if (str.length() > 0) {
			try {
				if (str.startsWith(".")) {
					// A leading point gets a zero in front, so ".5" is checked as "0.5".
					str = "0" + str;
				}
				// A lone minus sign is allowed while typing only when negatives are in range; it
				// is checked as "-0".
				if (str.equals("-")) {
					if (minValue < 0) {
						str = str + "0";
					} else {
						return false;
					}
				}
				double i = Double.parseDouble(str);
				// Below a positive minimum only a negative value is refused, since the first digits
				// of a valid number, "1" of "15", are themselves below it.
				if (i > maxValue) {
					return false;
				} else if (i < minValue && i < 0) {
					return false;
				}
			} catch (NumberFormatException nfe) {
				return false;
			}
		}
		return true;
	}

}
