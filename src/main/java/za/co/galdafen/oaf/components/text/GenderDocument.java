package za.co.galdafen.oaf.components.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Document which only allows single character input with a value of 'M' or 'F',
 * and forces the input to be uppercase
 * 
 */
public class GenderDocument extends LimitedPlainDocument {

    /**
     * A maximum length of one lets the parent cut the text down to a single character.
     */
    public GenderDocument() {
        super(1);
    }

    @Override
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        // Input is upper-cased before the check, so lower-case 'm' and 'f' are accepted.
        String ustr = str.toUpperCase();
        if (ustr.length() > 0) {
            // Only the first character is checked; the length limit in the parent drops the rest.
            char c = ustr.charAt(0);
            if (c != 'M' && c != 'F') {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        }
        super.insertString(offset, ustr, a);
    }

}
