/*
 * Plain document that accepts an insert only if the inserted text alone parses as a long and fits
 * within maxLen. Any other insert is refused whole with a beep.
 */
package za.co.galdafen.oaf.components.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document which ensures that only numbers are entered into a text field
 * 
 */
public class NumberDocument extends PlainDocument {
    private int maxLen = -1;

    public NumberDocument() {
    }

    public NumberDocument(int maxLen) {
        this.maxLen = maxLen;
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str.length() > 0) {
            try {
                // Only the inserted piece is parsed, not the resulting text, so "-5" passes while
                // "a" or "-" fail.
                Long.parseLong(str);
            } catch (NumberFormatException nfe) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            if (maxLen > 0) {
                // Unlike the trimming documents, an insert that would pass maxLen is refused
                // whole.
                if (getLength() + str.length() > maxLen) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
            }
        }
        super.insertString(offs, str, a);
    }

}
