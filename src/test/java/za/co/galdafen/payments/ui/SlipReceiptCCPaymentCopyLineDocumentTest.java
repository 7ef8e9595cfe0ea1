/*
 * Checks that createLines on the copy slip document fills the label definition it was given, so
 * the lines read back through getLabelDefinition are the ones it built.
 */
package za.co.galdafen.payments.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import za.co.galdafen.printing.linedocument.LabelLine;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;

/**
 * The card authorisation copy slip's layout.
 */
public class SlipReceiptCCPaymentCopyLineDocumentTest {

	@Test
	public void theCreatedLinesAreTheDocumentsLines() throws Exception {
		SlipReceiptCCPaymentCopyLineDocument document = new SlipReceiptCCPaymentCopyLineDocument();
		LineDocumentDefinition empty = new LineDocumentDefinition("SlipReceiptCCPaymentCopyLabel", 60, 20, 1, 1);
		// The definition starts with zero lines, so all 40 counted afterwards come from
		// createLines alone.
		empty.setLines(new LabelLine[0]);
		document.setLabelDefinition(empty);
		document.createLines();
		assertEquals(40, document.getLabelDefinition().getLines().length);
	}
}
