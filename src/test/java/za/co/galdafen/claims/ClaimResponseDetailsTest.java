/*
 * Builds a version 11 claim response by hand, with no messages and one line item. It reads the
 * response, writes it at version 12 and reads that back. The line item's status text must survive
 * the round trip, and its expected value, absent at version 11, must come back null.
 */
package za.co.galdafen.claims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * A claim response as the notifications carry it, read and written with readFromStream and
 * writeToStream.
 */
public class ClaimResponseDetailsTest {

	@Test
	public void lineItemReadAtOldVersionIsWrittenAtNewVersion() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The fields must follow the version 11 read order exactly, because one extra or missing
		// field shifts every later read.
		out.writeLong(42); // claim number
		out.writeInt(ClaimResponseDetails.STATUS_CONFIRMED);
		out.writeLong(0); // response date
		out.writeDouble(100);
		out.writeDouble(0);
		out.writeDouble(0);
		out.writeUTF("F1");
		out.writeUTF("S1");
		out.writeInt(0); // messages
		out.writeInt(1); // line items
		out.writeInt(1); // item number
		out.writeInt(ClaimResponseDetails.STATUS_CONFIRMED);
		out.writeUTF("Paid");
		out.writeInt(0); // line item messages
		ClaimResponseDetails details = new ClaimResponseDetails();
		details.readFromStream((short) 11, new ByteArrayInputStream(bytes.toByteArray()));

		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Writing at a newer version than was read shows the upgrade path, not just an echo of the
		// input bytes.
		details.writeToStream(12, new DataOutputStream(written));

		ClaimResponseDetails reread = new ClaimResponseDetails();
		reread.readFromStream((short) 12, new ByteArrayInputStream(written.toByteArray()));
		assertEquals("Paid", reread.getLineItemDetails(1).getStatusText());
		assertNull(reread.getLineItemDetails(1).getExpected());
	}
}
