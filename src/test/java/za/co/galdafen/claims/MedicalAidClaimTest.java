/*
 * Tests a medical-aid claim from its first write to a switch response, on database test_b2.
 * writeBill stores an account and a bill with one debit-note item in a single transaction and
 * marks the bill unclaimed. A claim is then written for it and read back through Claim and the
 * unsent list. response builds the bytes of a version 12 answer by hand and parses them with
 * ClaimResponseDetails.readFromStream. updateFromResponseDetails then applies the parsed answer to
 * the claim. The first test follows a confirmation until it is marked processed; the second
 * applies a rejection to a claim already reversed.
 */
package za.co.galdafen.claims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.sql.Connection;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.DebitNoteBillItem;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.practice.Practice;

/**
 * The claims job against database test_b2: the claim of a bill as MedicalAidClaim.submit writes it
 * before sending (the switch itself is not reachable), read back as the unsent-claims screen and the
 * bill read it, then a confirmed response from the switch as ClaimResponseNotification receives it
 * (its bytes read by readFromStream) applied to the claim and left for allocation.
 */
public class MedicalAidClaimTest {

	@BeforeClass
	public static void openDatabase() throws Exception {
		// MoneyTestDatabase.open returns at once if a database was already opened in this JVM, and
		// the CacheManager keeps the first one it was pointed at, so in a shared run these tests
		// use that database instead.
		MoneyTestDatabase.open("test_b2");
	}

	/**
	 * Writes the account and the bill in one transaction with auto-commit off, so that both are
	 * saved together at the commit.
	 */
	private static Bill writeBill(double amount) throws Exception {
		Account account = new Account();
		// Takes the practice's next account number, so that each call stores a new account.
		account.setNumber(Practice.getInstance().getNextAccountNumber());
		account.setName("Claim Job");
		Bill bill = Bill.createBill(account);
		bill.setMedicalAidOption(Option.getPrivateOption());
		bill.setBillingDate(new Date());
		DebitNoteBillItem item = new DebitNoteBillItem(bill);
		// The item is attached to the bill before its description and price are set.
		bill.setDebitNoteItem(item);
		item.setDescription("Consultation");
		item.setPrice(amount);
		try (Connection con = CacheManager.createConnection()) {
			con.setAutoCommit(false);
			account.write(con);
			bill.write(con);
			// The unclaimed status is set after the bill is written and saved by its own
			// updateStatus call, inside the same transaction.
			bill.setStatus(Bill.STATUS_UNCLAIMED);
			bill.updateStatus(con);
			con.commit();
		}
		return bill;
	}

	/** A version 12 response as the switch sends it: one line paying the given amount to the practice. */
	private static ClaimResponseDetails response(MedicalAidClaim claim, int status, int itemNo, double benefit)
			throws Exception {
		// The fields are written in the order readFromStream reads a version 12 answer; a field
		// added, dropped or of another width would shift every field after it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header holds the version, the practice id, the claim number twice, the status, a
		// timestamp, the benefit and two zero amounts, then the funder and switch references.
		out.writeShort(12);
		out.writeLong(claim.getPracticeId());
		out.writeLong(claim.getNumber());
		out.writeLong(claim.getNumber());
		out.writeInt(status);
		out.writeLong(new Date().getTime());
		out.writeDouble(benefit);
		out.writeDouble(0);
		out.writeDouble(0);
		// Both references are built from the claim number, so the assertions can predict what is
		// stored.
		out.writeUTF("FUND-" + claim.getNumber());
		out.writeUTF("SW-" + claim.getNumber());
		// A count of claim messages, then the single message; after it, a count of lines, then one
		// line.
		out.writeInt(1);
		out.writeUTF("Claim accepted");
		out.writeInt(1);
		// The line gives the item number, its status, its text, a count of its messages and one
		// message, then three amounts equal to the benefit, a zero amount and a zero count.
		out.writeInt(itemNo);
		out.writeInt(status);
		out.writeUTF("Paid");
		out.writeInt(1);
		out.writeUTF("Tariff reduced");
		out.writeDouble(benefit);
		out.writeDouble(benefit);
		out.writeDouble(benefit);
		out.writeDouble(0);
		out.writeInt(0);
		out.flush();
		ClaimResponseDetails details = new ClaimResponseDetails();
		details.readFromStream((short) 12, new ByteArrayInputStream(bytes.toByteArray()));
		return details;
	}

	@Test
	public void aClaimWrittenForABillIsUnsentUntilAConfirmedResponseSetsItsAmount() throws Exception {
		Bill bill = writeBill(300.0);
		MedicalAidClaim claim = new MedicalAidClaim(bill);
		claim.setAmount(300.0);
		try (Connection con = CacheManager.createConnection()) {
			// Writing the claim gives it its number, which the next assertion requires to be
			// positive.
			claim.write(con);
		}
		assertTrue(claim.getNumber() > 0);

		Claim stored = Claim.getClaim(claim.getNumber());
		assertTrue(stored instanceof MedicalAidClaim);
		assertEquals(Claim.STATUS_UNSENT, stored.getStatus());
		assertEquals(300.0, stored.getAmount(), 0.001);
		assertEquals(bill.getBillNumber(), stored.getBill().getBillNumber());
		assertEquals(bill.getAccount().getNumber(), stored.getAccount().getNumber());
		// After the write, the bill reports this claim as its current medical-aid claim.
		assertEquals(claim.getNumber(), bill.getCurrentMedicalAidClaim().getNumber());
		// The unsent list is searched for this claim's number, since other claims in the database
		// may be unsent too.
		boolean unsent = false;
		for (Claim c : Claim.getUnsentClaims()) {
			unsent |= c.getNumber() == claim.getNumber();
		}
		assertTrue(unsent);

		// the switch confirms 250.00 of the 300.00 claimed
		MedicalAidClaim current = bill.getCurrentMedicalAidClaim();
		// The response line carries the debit-note item's number, so its details can be looked up
		// by that number afterwards.
		int itemNo = bill.getDebitNoteItem().getItemNo();
		ClaimResponseDetails details = response(current, ClaimResponseDetails.STATUS_CONFIRMED, itemNo, 250.0);
		try (Connection con = CacheManager.createConnection()) {
			current.updateFromResponseDetails(con, details);
		}

		MedicalAidClaim confirmed = (MedicalAidClaim) Claim.getClaim(claim.getNumber());
		// The confirmation replaces the claimed 300.00 with the 250.00 confirmed and sets the new
		// status and both references.
		assertEquals(MedicalAidClaim.STATUS_CONFIRMATION_RECEIVED, confirmed.getStatus());
		assertEquals(250.0, confirmed.getAmount(), 0.001);
		assertEquals("FUND-" + claim.getNumber(), confirmed.getFunderReference());
		assertEquals("SW-" + claim.getNumber(), confirmed.getSwitchReference());
		for (Claim c : Claim.getUnsentClaims()) {
			assertFalse(c.getNumber() == claim.getNumber());
		}

		// the confirmation waits for allocation, with its line and messages, until marked processed
		ClaimResponseDetails waiting = null;
		// If more than one unprocessed response had this claim number, the last one listed would
		// be kept.
		for (ClaimResponseDetails d : ClaimResponseDetails.getUnprocessedItems()) {
			if (d.getClaimNo() == claim.getNumber()) {
				waiting = d;
			}
		}
		assertNotNull(waiting);
		assertEquals(250.0, waiting.getTotalBenefit(), 0.001);
		assertEquals(1, waiting.getLineItemCount());
		assertEquals(250.0, waiting.getLineItemDetails(itemNo).getPayToProvider(), 0.001);
		assertEquals("Tariff reduced", waiting.getLineItemDetails(itemNo).getMessages().get(0));
		assertEquals("Claim accepted", waiting.getMessages().get(0));
		try (Connection con = CacheManager.createConnection()) {
			// Once marked processed, the response leaves the unprocessed list, as the loop below
			// checks.
			waiting.updateProcessed(con);
		}
		for (ClaimResponseDetails d : ClaimResponseDetails.getUnprocessedItems()) {
			assertFalse(d.getClaimNo() == claim.getNumber());
		}
	}

	@Test
	public void aRejectionArrivingAfterTheReversalLeavesTheClaimReversed() throws Exception {
		Bill bill = writeBill(180.0);
		MedicalAidClaim claim = new MedicalAidClaim(bill);
		claim.setAmount(180.0);
		// The claim is stored already reversed, so the rejection below reaches a claim that has
		// been reversed.
		claim.setStatus(Claim.STATUS_REVERSED);
		try (Connection con = CacheManager.createConnection()) {
			claim.write(con);
			ClaimResponseDetails rejected = response(claim, ClaimResponseDetails.STATUS_REJECTED,
					bill.getDebitNoteItem().getItemNo(), 0.0);
			claim.updateFromResponseDetails(con, rejected);
		}
		// The claim read back from the database still has the reversed status after the rejection
		// has been applied.
		assertEquals(Claim.STATUS_REVERSED, Claim.getClaim(claim.getNumber()).getStatus());
	}
}
