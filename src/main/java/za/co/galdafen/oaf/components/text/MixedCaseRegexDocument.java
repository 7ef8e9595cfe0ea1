/*
 * Removes every regex match from inserted text, keeping its case, then applies the inherited
 * length limit.
 */
package za.co.galdafen.oaf.components.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public class MixedCaseRegexDocument extends LimitedPlainDocument {
	private String regex;

	public MixedCaseRegexDocument(String regex) {
		super();
		this.regex = regex;
	}

	public MixedCaseRegexDocument(int maxLen, String regex) {
		super(maxLen);
		this.regex = regex;
	}

	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
		if (str != null) {
			// The regex names characters to drop, so "[^0-9]" keeps only digits. A null insert
			// does nothing.
			str = str.replaceAll(regex, "");
			super.insertString(offset, str, a);
		}
	}

}
