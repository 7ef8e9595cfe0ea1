package za.co.galdafen.oaf.components.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Document which forces its contents to upper case, optionally limited in length.
 */
public class UppercaseDocument extends LimitedPlainDocument {

    public UppercaseDocument() {
        super();
    }

    /**
     * maxLen goes to LimitedPlainDocument, which applies it to the text after upper-casing.
     */
    public UppercaseDocument(int maxLen) {
        super(maxLen);
    }

    @Override
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        // A null string inserts nothing and never reaches the parent's length check.
        if (str != null) {
            // Upper-cased and stripped of backslashes like StyledUppercaseDocument, before the
            // parent's length limit is applied.
            str = str.toUpperCase().replaceAll("\\\\", ""); // remove any backslashes
            super.insertString(offset, str, a);
        }
    }

}
