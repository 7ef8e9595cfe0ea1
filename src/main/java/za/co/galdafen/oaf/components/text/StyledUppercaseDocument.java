/*
 * Upper-cases inserted text and strips backslashes before the styled length limit applies. Null
 * inserts are ignored.
 */
package za.co.galdafen.oaf.components.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Document which forces contents to be uppercase
 * 
 */
public class StyledUppercaseDocument extends LimitedStyledDocument {

    public StyledUppercaseDocument() {
        super();
    }

    public StyledUppercaseDocument(int maxLen) {
        super(maxLen);
    }

    @Override
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        if (str != null) {
            // The source literal "\\\\" is the regex \\, which matches one literal backslash.
            str = str.toUpperCase().replaceAll("\\\\", ""); // remove any backslashes
            super.insertString(offset, str, a);
        }
    }

}
