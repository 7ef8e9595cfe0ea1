/*
 * Upper-cases each insert into a yes/no text field and passes it on only when its first character
 * is Y or N; other input beeps instead.
 */
package za.co.galdafen.ui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import za.co.galdafen.oaf.components.text.LimitedPlainDocument;

public class YesNoDocument extends LimitedPlainDocument {
    public YesNoDocument() {
        super(1);
    }

    @Override
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        String s = str.toUpperCase();

        // Only the first character is tested: "yes" goes on as "YES", "x" beeps, and an empty
        // insert is passed through.
        if (s.length() > 0) {
            char c = s.charAt(0);
            if ((c == 'Y') || (c == 'N')) {
                super.insertString(offset, s, a);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        } else {
            super.insertString(offset, s, a);
        }
    }

}
