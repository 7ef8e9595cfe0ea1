/*
 * Checks that the card slip data source formats the payment amount to two decimals, so 250.0 reads
 * back as the string "250.00".
 */
package za.co.galdafen.payments.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The values the card authorisation slip prints.
 */
public class SlipReceiptCCPaymentDataSourceTest {

	@Test
	public void theSlipPrintsTheCardAmount() throws Exception {
		PaymentContent claim = new PaymentContent();
		claim.setAmount(250.0);
		// Only the payment content is passed; the first two constructor arguments are null.
		assertEquals("250.00", new SlipReceiptCCPaymentDataSource(null, null, claim).getFieldValue("amount"));
	}
}
