/*
 * Builds the card slip's lines over an empty label definition, then checks how many lines there
 * are and that the cardNo field can hold a sixteen-digit card number. A shared helper does the
 * building, so each test works on a fresh document.
 */
package za.co.galdafen.payments.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import za.co.galdafen.printing.linedocument.Field;
import za.co.galdafen.printing.linedocument.LabelLine;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.printing.linedocument.LineItem;

/**
 * The card authorisation slip's layout.
 */
public class SlipReceiptCCPaymentLineDocumentTest {

	/**
	 * The definition has no lines to start with, so everything read back comes from createLines.
	 */
	private static SlipReceiptCCPaymentLineDocument createdOverEmptyDefinition() {
		SlipReceiptCCPaymentLineDocument document = new SlipReceiptCCPaymentLineDocument();
		LineDocumentDefinition empty = new LineDocumentDefinition("SlipReceiptCCPaymentLabel", 60, 20, 1, 1);
		empty.setLines(new LabelLine[0]);
		document.setLabelDefinition(empty);
		document.createLines();
		return document;
	}

	@Test
	public void theCreatedLinesAreTheDocumentsLines() throws Exception {
		assertEquals(32, createdOverEmptyDefinition().getLabelDefinition().getLines().length);
	}

	@Test
	public void theCardNumberFieldHoldsSixteenDigits() throws Exception {
		// Stays 0 if no cardNo field is found, which fails the width check; if several are found,
		// the last one's length is used.
		int width = 0;
		for (LabelLine line : createdOverEmptyDefinition().getLabelDefinition().getLines()) {
			for (LineItem item : line.getLineItems()) {
				if (item instanceof Field && "cardNo".equals(((Field) item).getName())) {
					width = ((Field) item).getLength();
				}
			}
		}
		// The sample number has 16 characters, so the field's length must be at least 16.
		assertTrue(width >= "4111111111111111".length());
	}
}
