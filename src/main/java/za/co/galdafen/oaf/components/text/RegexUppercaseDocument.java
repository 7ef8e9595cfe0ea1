/*
 * Upper-cases inserted text and removes every regex match, then hands the rest to the
 * length-limited document.
 */
package za.co.galdafen.oaf.components.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public class RegexUppercaseDocument extends LimitedPlainDocument {
	private String regex;

	public RegexUppercaseDocument(String regex) {
		super();
		this.regex = regex;
	}

	public RegexUppercaseDocument(int maxLen, String regex) {
		super(maxLen);
		this.regex = regex;
	}

	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
		if (str != null) {
			// Upper-casing runs first, so a lower-case class like "[a-z]" matches nothing. A null
			// insert does nothing.
			str = str.toUpperCase().replaceAll(regex, "");
			super.insertString(offset, str, a);
		}
	}

}
