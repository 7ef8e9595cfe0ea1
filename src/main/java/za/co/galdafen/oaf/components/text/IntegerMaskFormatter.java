/*
 * Converts between field text and Integer values with a "#" pattern that prints no fraction.
 * Typing is checked by a DecimalDocumentFilter, which accepts any parseable double text.
 */
package za.co.galdafen.oaf.components.text;

import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DocumentFilter;

public class IntegerMaskFormatter extends JFormattedTextField.AbstractFormatter {
    private DecimalDocumentFilter docFilter;
    private final DecimalFormat df = new DecimalFormat("#");

    public IntegerMaskFormatter() {
        docFilter = new DecimalDocumentFilter();
        // With zero fraction digits, format rounds half-even, so 2.5 formats as "2".
        df.setMaximumFractionDigits(0);
        df.setDecimalSeparatorAlwaysShown(false);
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        Number number = df.parse(text);
        // intValue drops any fraction, so "12.9" yields 12.
        return number == null ? null : number.intValue();
    }

    @Override
    public String valueToString(Object value) throws ParseException {
        return (value == null ? null : df.format(value));
    }

    @Override
    protected DocumentFilter getDocumentFilter() {
        return docFilter;
    }

}
