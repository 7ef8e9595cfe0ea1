package za.co.galdafen.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.DebitNoteBillItem;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

/**
 * The money job against database test_b: a bill written for an account the way the debit note step
 * writes it (bill, status, bill transaction allocated to its item), then a cash payment allocated
 * over it the way the allocate-credits step does, and the balances the code computes.
 */
public class BillPaymentAllocationTest {

	@BeforeClass
	public static void openDatabase() throws Exception {
		MoneyTestDatabase.open();
	}

	private static Account newAccount(String name) throws Exception {
		Account account = new Account();
		account.setNumber(Practice.getInstance().getNextAccountNumber());
		account.setName(name);
		try (Connection con = CacheManager.createConnection()) {
			account.write(con);
		}
		return account;
	}

	/** As DebitNoteStep.accept: the bill, its status and its transaction in one database transaction. */
	private static Bill writeBill(Account account, double amount) throws Exception {
		Bill bill = Bill.createBill(account);
		bill.setMedicalAidOption(Option.getPrivateOption());
		bill.setBillingDate(new Date());
		DebitNoteBillItem item = new DebitNoteBillItem(bill);
		bill.setDebitNoteItem(item);
		item.setDescription("Report");
		item.setPrice(amount);

		try (Connection con = CacheManager.createConnection()) {
			con.setAutoCommit(false);
			bill.write(con);
			bill.setStatus(2);
			bill.updateStatus(con);
			Transaction tran = new Transaction(account);
			tran.setType(Transaction.TYPE_BILL);
			tran.setSubType(Transaction.BILL_DEBIT_NOTE_NO_VAT);
			tran.setAmount(bill.getTotalPrice());
			tran.setMedicalAidAmount(bill.getTotalMedAidContribution());
			tran.setPatientAmount(bill.getTotalPatientDue());
			tran.write(con);
			DebitNoteBillItem written = bill.getDebitNoteItem();
			tran.allocateToBillItem(con, written, written.getAmount(), null, written.getMedicalAidContribution(),
					written.getPatientDue(), Allocation.AllocationRefType.TYPE_BILL);
			con.commit();
		}
		return bill;
	}

	/** As RecordPatientPaymentStep: a cash receipt line, stored negated against the patient. */
	private static Transaction writeCashPayment(Account account, double amount) throws Exception {
		Transaction payment = new Transaction(account);
		payment.setReferenceNumber("R" + System.nanoTime());
		payment.setRefType(Transaction.RefType.REFTYPE_RECEIPT.ordinal());
		payment.setAmount(-amount);
		payment.setMedicalAidAmount(0.0);
		payment.setPatientAmount(-amount);
		payment.setType(Transaction.TYPE_PAYMENT);
		payment.setSubType(Transaction.PAYMENT_CASH);
		try (Connection con = CacheManager.createConnection()) {
			payment.write(con);
		}
		return payment;
	}

	/** As PatientPaymentViewModel.commit: the payment item of a bill item allocated from a credit. */
	private static void allocate(Bill bill, Transaction payment, double amount) throws Exception {
		PatientPaymentItem item = PatientPaymentItem.createItemForPayment();
		item.setDebitItem(bill.getDebitNoteItem());
		item.setAmount(amount);
		try (Connection con = CacheManager.createConnection()) {
			con.setAutoCommit(false);
			item.allocate(con, payment, amount);
			con.commit();
		}
	}

	@Test
	public void aPaymentAllocatedOverABillLeavesTheRestOutstandingOnTheAccount() throws Exception {
		Account account = newAccount("Money Job");
		Bill bill = writeBill(account, 250.0);
		assertTrue(bill.getBillNumber() > 0);

		Bill stored = Bill.getBill(CacheManager.getConnection(), bill.getBillNumber());
		assertEquals(2, stored.getStatus());
		assertEquals(250.0, stored.getTotalPrice(), 0.001);
		assertEquals(250.0, stored.getTotalOutstanding(), 0.001);
		Transaction billTran = stored.getBillTransaction();
		assertNotNull(billTran);
		assertEquals(250.0, billTran.getAmount(), 0.001);

		Transaction payment = writeCashPayment(account, 100.0);
		assertEquals(100.0, Transaction.get(payment.getId()).getUnallocatedAmount(), 0.001);
		allocate(stored, payment, 100.0);

		Account read = Account.getAccount(account.getNumber());
		assertEquals(150.0, read.getOutstandingBalance(true), 0.001);
		assertEquals(150.0, read.getBalanceLiable(false), 0.001);
		assertEquals(0.0, read.getBalanceOnClaim(false), 0.001);
		assertEquals(0.0, Transaction.get(payment.getId()).getUnallocatedAmount(), 0.001);

		Bill after = Bill.getBill(CacheManager.getConnection(), bill.getBillNumber());
		assertEquals(150.0, after.getTotalOutstanding(), 0.001);
		assertEquals(100.0, after.getTotalPaid(), 0.001);
		assertEquals(1, read.getOutstandingBills().length);

		// a second payment settles it: nothing outstanding, no bill left to pay
		Transaction rest = writeCashPayment(account, 150.0);
		allocate(Bill.getBill(CacheManager.getConnection(), bill.getBillNumber()), rest, 150.0);
		assertEquals(0.0, Account.getAccount(account.getNumber()).getOutstandingBalance(true), 0.001);
		assertEquals(0, read.getOutstandingBills().length);
		assertEquals(Utils.roundDecimalValue(0.0),
				Bill.getBill(CacheManager.getConnection(), bill.getBillNumber()).getTotalOutstanding(), 0.001);
	}
}
