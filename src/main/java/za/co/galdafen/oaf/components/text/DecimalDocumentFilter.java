/*
 * Filters edits so the field text stays parseable as a double, beeping and dropping any other
 * edit. Insert and replace each build a candidate string and pass it to one shared check. That
 * check lets a leading "." or a lone "-" through as partial input.
 */
package za.co.galdafen.oaf.components.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

class DecimalDocumentFilter extends DocumentFilter {
    /**
     * Reused by replace and cleared before each use, so calls must not overlap.
     */
    private StringBuilder builder = new StringBuilder();

    public DecimalDocumentFilter() {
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
        // Adds the text after the replaced range. For "12.5" with offs 1, length 1 and str "9",
        // the candidate is "1" + "9" + ".5" = "19.5".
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
                if (str.startsWith(".")) {
                    str = "0" + str;
                }
                // A lone minus is checked as "-0", so a negative number can be started.
                if (str.equals("-")) {
                    str = str + "0";
                }
                // Only parseability matters and the value is discarded; Double.parseDouble also
                // takes forms such as "1e5".
                Double.parseDouble(str);
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
        return true;
    }

}
