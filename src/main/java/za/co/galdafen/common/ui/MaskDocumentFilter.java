/*
 * Limits edits of a Swing document to text that fits a fixed mask. In the mask, '#' accepts one
 * digit and any other character is a literal. On each replace it rebuilds the text up to the end
 * of the edit and matches it against the mask, inserting any literals the user left out. It then
 * either writes the formatted result or beeps and leaves the document unchanged.
 */
package za.co.galdafen.common.ui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

public class MaskDocumentFilter extends DocumentFilter
{
    /**
     * Mask characters; its length is also the maximum document length.
     */
    private String mask;

    public MaskDocumentFilter(String mask)
    {
        this.mask = mask;
    }

    public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attr)
    throws BadLocationException
    {
        Document doc = fb.getDocument();
        text = (text == null) ? "" : text;
        StringBuffer currentText = new StringBuffer(doc.getLength() - length + text.length());
        currentText.append(doc.getText(doc.getStartPosition().getOffset(), offset));
        currentText.append(text);
        // length the document would have after the replacement
        int newLength = currentText.length() + (doc.getLength() - offset - length);

        StringBuffer newText = new StringBuffer(mask.length());
        int index = 0; // pointer next to the character we are changing
        // An edit that would make the document longer than the mask is rejected before any
        // matching; the loop also stops as soon as the mask or the rebuilt text runs out.
        boolean valid = (newLength <= mask.length());

        for (int i = 0; (i < mask.length()) && (index < currentText.length()) && valid; i++)
        {
            char newc = currentText.charAt(index);
            char maskc = mask.charAt(i);
            switch (maskc) {
            case '#':
                if (Character.isDigit(newc)) {
                    newText.append(newc);
                    index++;
                } else {
                    // A typed literal that the default branch already inserted is skipped: index
                    // moves past it and i-- makes the loop retry the same '#' with the next input
                    // character.
                    if (i > 0 && newc == mask.charAt(i-1))
                    {
                        index++;
                        i--;
                    }
                    else
                    {
                        valid = false;
                    }
                }
                break;
            default:
                // A digit where a literal is expected inserts the literal without consuming the
                // digit, so the digit is matched at the next mask position; with mask "##/##" and
                // "1234" pasted into an empty field the result is "12/34".
                if (Character.isDigit(newc)) {
                    newText.append(maskc);
                } else {
                    if (newc == maskc) {
                        newText.append(newc);
                        index ++;
                    } else {
                        valid = false;
                    }
                }
            }
        }

        // Only the formatted text from offset onwards is written, since the text before offset is
        // already in the document.
        if (!valid) {
            Toolkit.getDefaultToolkit().beep();
        } else
            super.replace(fb, offset, length, newText.substring(offset), attr);
    }

}
