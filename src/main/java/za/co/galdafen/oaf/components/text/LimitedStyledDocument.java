/*
 * Styled counterpart of the length-limited plain document. Inserts are cut to fit within maxLen
 * with a beep, and a maxLen of zero or less leaves the length unlimited.
 */
package za.co.galdafen.oaf.components.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Basically a non-framework related DefaultStyledDocument derivative for
 * limiting the length of text in a component
 * 
 */
public class LimitedStyledDocument extends DefaultStyledDocument {
    private int maxLen = -1;

    public LimitedStyledDocument() {
        super();
    }

    public LimitedStyledDocument(int maxLen) {
        super();
        this.maxLen = maxLen;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        if (str != null && maxLen > 0) {
            // dl is the overshoot. With length 5, maxLen 6 and "xyz" inserted, dl is 2 and only
            // "x" is kept.
            int dl = getLength() + str.length() - maxLen;
            if (dl > 0) {
                Toolkit.getDefaultToolkit().beep();
                // Keeps the leading characters; an insert that fits is passed on unchanged.
                str = str.substring(0, str.length() - dl);
            }
        }
        super.insertString(offset, str, a);
    }

}
