/*
 * Filters edits so the field text always parses as an int, beeping and dropping any other edit.
 * Insert and replace build the candidate text and share one check, which lets a lone "-" through
 * as the start of a negative number.
 */
package za.co.galdafen.oaf.components.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

class IntegerDocumentFilter extends DocumentFilter {
    /**
     * Reused by replace and cleared before each use, so calls must not overlap.
     */
    private StringBuilder builder = new StringBuilder();

    public IntegerDocumentFilter() {
    }

    @Override
    public void insertString(final DocumentFilter.FilterBypass fb, final int offs, final String str, final AttributeSet a) throws BadLocationException {
        if (str.length() > 0) {
            Document doc = fb.getDocument();
            // The candidate is the current text with the insert appended at its end, whatever offs
            // is.
            if (!validateNewString(doc.getText(doc.getStartPosition().getOffset(), doc.getLength()) + str)) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        }
        super.insertString(fb, offs, str, a);
    }

    @Override
    public void replace(final DocumentFilter.FilterBypass fb, final int offs, final int length, final String str, final AttributeSet a) throws BadLocationException {
        Document doc = fb.getDocument();

        builder.setLength(0);
        builder.append(doc.getText(0, offs)); // part preceding offset
        builder.append(str); // new string
        // Adds the text after the replaced range. For "123" with offs 1, length 1 and str "5", the
        // candidate is "1" + "5" + "3" = "153".
        builder.append(doc.getText(offs + length, doc.getLength() - (offs + length))); // part after offset + length

        if (!validateNewString(builder.toString())) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        super.replace(fb, offs, length, str, a);
    }

    private boolean validateNewString(String str) throws BadLocationException {
        if (str.length() > 0) {
            try {
                if (str.equals("-")) {
                    str = str + "0";
                }
                // Text outside int range such as "3000000000" throws and is refused, as are "+"
                // alone, spaces and decimals.
                Integer.parseInt(str);
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
        return true;
    }

}
