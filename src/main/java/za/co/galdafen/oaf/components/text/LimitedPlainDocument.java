/*
 * Plain document that cuts inserted text to fit within maxLen, beeping when it cuts; a maxLen of
 * zero or less means no limit.
 */
package za.co.galdafen.oaf.components.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Basically a non-framework related PlainDocument derivative for
 * limiting the length of text in a component
 * 
 */
public class LimitedPlainDocument extends PlainDocument {
    private int maxLen = -1;

    public LimitedPlainDocument() {
    }

    public LimitedPlainDocument(int maxLen) {
        this.maxLen = maxLen;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        if (str != null && maxLen > 0) {
            // dl is the overflow. With 8 characters, maxLen 10 and "abcd" inserted, dl is 2 and
            // "ab" is kept.
            int dl = getLength() + str.length() - maxLen;
            if (dl > 0) {
                Toolkit.getDefaultToolkit().beep();
                // Keeps the leading part of the insert instead of refusing all of it.
                str = str.substring(0, str.length() - dl);
            }
        }
        super.insertString(offset, str, a);
    }

}
