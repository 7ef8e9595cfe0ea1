/*
 * Exercises the text documents and formatters behind the input fields: upper-casing with a length
 * limit, a yes/no formatter that converts between Boolean and Y or N, a decimal document that
 * checks the text as it would read after the edit, and a locale-independent decimal field. Where
 * the default locale is changed, the test restores it in finally, because it is global to the JVM.
 */
package za.co.galdafen.oaf.components.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.ParseException;
import java.util.Locale;

import javax.swing.JFormattedTextField;

import org.junit.Test;

import za.co.galdafen.oaf.components.DecimalTextField;

public class TextFormatTest {

	@Test
	public void uppercaseDocumentUpperCasesDropsBackslashesAndKeepsItsLimit() throws Exception {
		UppercaseDocument doc = new UppercaseDocument(6);
		// The backslash is dropped and the rest is upper-cased, so four typed characters leave
		// three.
		doc.insertString(0, "ab\\c", null);
		assertEquals("ABC", doc.getText(0, doc.getLength()));
		// With a limit of 6 and three characters already held, only the first three of the five
		// inserted characters are kept, giving "ABCDEF" instead of a rejected insert.
		doc.insertString(3, "defgh", null);
		assertEquals("ABCDEF", doc.getText(0, doc.getLength()));

		UppercaseDocument unlimited = new UppercaseDocument();
		unlimited.insertString(0, "van der merwe", null);
		assertEquals("VAN DER MERWE", unlimited.getText(0, unlimited.getLength()));
	}

	@Test
	public void yesNoFormatterConvertsBetweenBooleanAndYN() throws Exception {
		JFormattedTextField.AbstractFormatter f = new YesNoFormatterFactory().getFormatter(null);
		assertEquals(Boolean.TRUE, f.stringToValue("y"));
		assertEquals(Boolean.FALSE, f.stringToValue("N"));
		// Empty text becomes null, and null is shown as empty text, so a field can hold no answer.
		assertNull(f.stringToValue(""));
		assertEquals("Y", f.valueToString(Boolean.TRUE));
		assertEquals("N", f.valueToString(Boolean.FALSE));
		assertEquals("", f.valueToString(null));
	}

	@Test(expected = ParseException.class)
	public void yesNoFormatterRejectsOtherText() throws Exception {
		new YesNoFormatterFactory().getFormatter(null).stringToValue("maybe");
	}

	@Test
	public void yesNoFieldAcceptsOnlyOneYOrN() throws Exception {
		JFormattedTextField field = new JFormattedTextField(new YesNoFormatterFactory());
		// Text other than y or n is not let in.
		field.getDocument().insertString(0, "x", null);
		assertEquals("", field.getText());
		field.getDocument().insertString(0, "y", null);
		assertEquals("Y", field.getText());
		// The field already holds one character, so a second is refused even though it is valid.
		field.getDocument().insertString(1, "n", null);
		assertEquals("Y", field.getText());
	}

	@Test
	public void decimalDocumentChecksTheTextAsItWillStand() throws Exception {
		DecimalDocument doc = new DecimalDocument(50, -50);
		doc.insertString(0, "1.5", null);
		// A 9 in front would make 91.5, above the maximum of 50, so the insert is refused.
		doc.insertString(0, "9", null);
		assertEquals("1.5", doc.getText(0, doc.getLength()));
		// -1.5 is within the range of -50 to 50, so the minus sign is kept.
		doc.insertString(0, "-", null);
		assertEquals("-1.5", doc.getText(0, doc.getLength()));
	}

	@Test
	public void decimalDocumentWithAPositiveMinimumLetsAValidNumberBeTyped() throws Exception {
		DecimalDocument doc = new DecimalDocument(100, 10);
		// A lone 1 is below the minimum of 10, yet it is allowed to stand, because the next key
		// can still make a valid number such as 15.
		doc.replace(0, 0, "1", null); // as a text field passes on each typed key
		doc.replace(1, 0, "5", null);
		assertEquals("15", doc.getText(0, doc.getLength()));
	}

	@Test
	public void decimalFieldShowsItsValueWhateverTheLocale() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("af"));
		try {
			// The value is shown with two decimals and a point, even when the default locale is
			// af.
			assertEquals("3.00", new DecimalTextField(3.0).getText());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void telFieldIsClearedByNullText() {
		JFormattedTextField field = new JFormattedTextField(new TelMaskFormatterFactory());
		field.setText("0111234567");
		// Null text clears the masked field to empty text instead of leaving the earlier number.
		field.setText(null);
		assertEquals("", field.getText());
	}
}
