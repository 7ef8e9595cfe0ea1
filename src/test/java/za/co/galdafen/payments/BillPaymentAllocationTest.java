package za.co.galdafen.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AllocatePaymentsDialog;
import za.co.galdafen.account.ui.BillsTableModel;
import za.co.galdafen.account.ui.DetailedStatementDataSource;
import za.co.galdafen.account.ui.OutstandingAccountsPanel;
import za.co.galdafen.account.ui.OutstandingAccountsTableModel;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.billing.BillItemHistory;
import za.co.galdafen.billing.DebitNoteBillItem;
import za.co.galdafen.billing.ModalDialogs;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.ioc.ObjectContainer;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.messaging.EmailServiceHelper;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.payments.ui.AddAccountPaymentItemTableModel;
import za.co.galdafen.payments.ui.AddPaymentsForSuspenseAccountStep;
import za.co.galdafen.plaf.MesLookAndFeel;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.services.messaging.ContactBuilder;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.ui.GaldaFen;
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

	private static Bill writeBill(Account account, double amount) throws Exception {
		return writeBill(account, amount, 0.0);
	}

	/**
	 * As DebitNoteStep.accept: the bill, its status and its transaction in one database transaction; medicalAidPrice is
	 * the medical aid's part of a bill on claim.
	 */
	private static Bill writeBill(Account account, double amount, double medicalAidPrice) throws Exception {
		Bill bill = Bill.createBill(account);
		bill.setMedicalAidOption(Option.getPrivateOption());
		bill.setBillingDate(new Date());
		DebitNoteBillItem item = new DebitNoteBillItem(bill);
		bill.setDebitNoteItem(item);
		item.setDescription("Report");
		item.setPrice(amount);
		item.setMedicalAidPrice(medicalAidPrice);

		try (Connection con = CacheManager.createConnection()) {
			con.setAutoCommit(false);
			bill.write(con);
			bill.setStatus(Bill.STATUS_CLAIMED);
			bill.updateStatus(con);
			Transaction tran = new Transaction(account);
			tran.setType(Transaction.TYPE_BILL);
			tran.setSubType(Transaction.BILL_DEBIT_NOTE_NO_VAT);
			// Amounts are taken from the bill after it is written, so the transaction carries the
			// bill's own totals.
			tran.setAmount(bill.getTotalPrice());
			tran.setMedicalAidAmount(bill.getTotalMedAidContribution());
			tran.setPatientAmount(bill.getTotalPatientDue());
			tran.write(con);
			DebitNoteBillItem written = bill.getDebitNoteItem();
			// The bill transaction is allocated to its own item for the item's full amount, split
			// into medical aid and patient parts.
			tran.allocateToBillItem(con, written, written.getAmount(), null, written.getMedicalAidContribution(),
					written.getPatientDue(), Allocation.AllocationRefType.TYPE_BILL);
			con.commit();
		}
		return bill;
	}

	/** As RecordPatientPaymentStep: a cash receipt line, stored negated against the patient. */
	private static Transaction writeCashPayment(Account account, double amount) throws Exception {
		Transaction payment = new Transaction(account);
		// nanoTime makes the reference differ from one payment to the next.
		payment.setReferenceNumber("R" + System.nanoTime());
		payment.setRefType(Transaction.RefType.REFTYPE_RECEIPT.ordinal());
		// Receipts are held negative, for the patient as well; the unallocated amount still reads
		// back as 100.00.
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
			// The same amount is set on the item and passed to allocate.
			item.allocate(con, payment, amount);
			con.commit();
		}
	}

	@Test
	public void aPaymentAllocatedOverABillLeavesTheRestOutstandingOnTheAccount() throws Exception {
		Account account = newAccount("Money Job");
		Bill bill = writeBill(account, 250.0);
		assertTrue(bill.getBillNumber() > 0);

		// Read back through the cache's connection, so the checks are on stored values rather than
		// the object written.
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
		// 250.00 − 100.00 = 150.00, all of it the patient's, since the bill has no medical aid
		// part.
		assertEquals(150.0, read.getOutstandingBalance(true), 0.001);
		assertEquals(150.0, read.getBalanceLiable(false), 0.001);
		assertEquals(0.0, read.getBalanceOnClaim(false), 0.001);
		// The whole 100.00 receipt went to the bill.
		assertEquals(0.0, Transaction.get(payment.getId()).getUnallocatedAmount(), 0.001);

		Bill after = Bill.getBill(CacheManager.getConnection(), bill.getBillNumber());
		assertEquals(150.0, after.getTotalOutstanding(), 0.001);
		// 100.00 paid and 150.00 still outstanding on the one bill.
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
	@Test
	public void aBillItemsHistoryListsTheBillAndThePaymentAllocatedToIt() throws Exception {
		Account account = newAccount("History Job");
		Bill bill = writeBill(account, 80.0);
		allocate(Bill.getBill(CacheManager.getConnection(), bill.getBillNumber()), writeCashPayment(account, 30.0), 30.0);

		// as BillItemHistoryStep shows it for the item
		BillItemHistory[] history = BillItemHistory.getBillItemHistory(CacheManager.getConnection(),
				Bill.getBill(CacheManager.getConnection(), bill.getBillNumber()).getDebitNoteItem());
		// One row for the bill, then one for the payment allocated to it, in that order.
		assertEquals(2, history.length);
		assertEquals("Bill", history[0].getDescription());
		assertEquals("Payment", history[1].getDescription());
	}

	/** View Bills sorted by a paid column reads it before the totals bar has asked for any total. */
	@Test
	public void theBillsListShowsWhatThePatientPaidBeforeItsTotalsAreRead() throws Exception {
		Account account = newAccount("Bills List Job");
		Bill bill = writeBill(account, 80.0);
		allocate(Bill.getBill(CacheManager.getConnection(), bill.getBillNumber()), writeCashPayment(account, 30.0), 30.0);

		// The model is built from the bill history and read at once, with no totals asked for
		// first.
		BillsTableModel model = new BillsTableModel(Arrays.asList(account.getBillHistory(false)));
		assertEquals(30.0, ((Number) model.getValueAt(0, BillsTableModel.COL_PAT_PAID)).doubleValue(), 0.001);
	}

	@Test
	public void aStatementGivesNoPatientLineForADebitNote() throws Exception {
		Account account = newAccount("Statement Job");
		writeBill(account, 40.0);
		// as DetailedAccountStatement fills DetailedStatement: the debit note is stored with no patient
		DetailedStatementDataSource source = new DetailedStatementDataSource(account, new Date(), true, false, false, true, true, false);
		source.build();
		assertTrue(source.next());
		JRDesignField field = new JRDesignField();
		field.setName("basicDetails");
		// No patient details for the debit note line; its 40.00 outstanding still comes through as
		// os.
		assertNull(source.getFieldValue(field));
		field.setName("os");
		assertEquals(40.0, ((Number) source.getFieldValue(field)).doubleValue(), 0.001);
	}

	@Test
	public void reversingAClosedRemittanceRestoresTheClaimAndItsSuspenseLine() throws Exception {
		Account account = newAccount("Remittance Job");
		// a bill of 500.00 on claim with the medical aid, as the medical aid debit note of a remittance is written
		Bill bill = Bill.createBill(account);
		bill.setMedicalAidOption(Option.getPrivateOption());
		bill.setBillingDate(new Date());
		DebitNoteBillItem item = new DebitNoteBillItem(bill);
		bill.setDebitNoteItem(item);
		item.setDescription("Consultation");
		item.setPrice(500.0);
		item.setMedicalAidPrice(500.0);
		try (Connection con = CacheManager.createConnection()) {
			con.setAutoCommit(false);
			bill.write(con);
			bill.setStatus(Bill.STATUS_CLAIMED);
			bill.updateStatus(con);
			Transaction tran = new Transaction(account);
			tran.setType(Transaction.TYPE_BILL);
			tran.setSubType(Transaction.BILL_DEBIT_NOTE_NO_VAT);
			tran.setAmount(500.0);
			tran.setMedicalAidAmount(500.0);
			tran.setPatientAmount(0.0);
			tran.write(con);
			// All of the 500.00 is the medical aid's, none the patient's.
			tran.allocateToBillItem(con, bill.getDebitNoteItem(), 500.0, null, 500.0, 0.0, Allocation.AllocationRefType.TYPE_BILL);
			con.commit();
		}
		// Counted first, as other tests leave unallocated payments in the shared database; the
		// checks below are relative to it.
		int unallocated = Transaction.getUnallocatedPayments().length;

		// the remittance: 300.00 for the bill, the rest made the patient's, and 50.00 to suspense
		PaymentBatch batch = PaymentBatch.create(PaymentBatch.Type.REMITTANCE);
		batch.setDescription("Scheme");
		batch.setReferenceNumber("RA" + System.nanoTime());
		batch.getPaymentInfo();
		PaymentBatchItem paid = PaymentBatchItem.create(batch);
		paid.setDebitItem(Bill.getBill(CacheManager.getConnection(), bill.getBillNumber()).getDebitNoteItem());
		// What the medical aid does not pay moves to the patient: 500.00 − 300.00 = 200.00 liable,
		// nothing left on claim.
		paid.setBalanceToPatient(true);
		paid.setAmount(300.0);
		paid.calculateAllocations(300.0);
		batch.addItem(paid);
		PaymentBatchItem suspense = PaymentBatchItem.create(batch);
		suspense.setAccount(Account.getSuspenseAccount());
		// The 50.00 to suspense is the one extra unallocated payment checked below.
		suspense.setAmount(50.0);
		batch.addItem(suspense);
		close(batch);
		Account closed = Account.getAccount(account.getNumber());
		assertEquals(200.0, closed.getOutstandingBalance(true), 0.001);
		assertEquals(0.0, closed.getBalanceOnClaim(false), 0.001);
		assertEquals(200.0, closed.getBalanceLiable(false), 0.001);
		assertEquals(unallocated + 1, Transaction.getUnallocatedPayments().length);

		// as ViewRemittanceStep reverses it
		try (Connection con = CacheManager.createConnection()) {
			con.setAutoCommit(false);
			PaymentBatch.get(batch.getId()).reverse(con);
			con.commit();
		}
		Account reversed = Account.getAccount(account.getNumber());
		// The reversal undoes both: the full 500.00 is back on claim, nothing is on the patient,
		// and the unallocated count is as before.
		assertEquals(500.0, reversed.getOutstandingBalance(true), 0.001);
		assertEquals(500.0, reversed.getBalanceOnClaim(false), 0.001);
		assertEquals(0.0, reversed.getBalanceLiable(false), 0.001);
		assertEquals(unallocated, Transaction.getUnallocatedPayments().length);
	}

	/**
	 * Reverse Bill of a bill whose only allocation is the 0.00 a payment allocated to another bill saved on it (as Tab
	 * after an Alloc amount saves it): the bill is reversed and the payment stays allocated to the other bill, whose
	 * allocation still holds its reversal back.
	 */
	@Test
	public void aBillWhoseOnlyAllocationHoldsNothingIsReversedAndThePaymentStaysOnTheOtherBill() throws Exception {
		Account account = newAccount("Reversal Other Bill Job");
		Bill paid = writeBill(account, 50.0);
		Bill other = writeBill(account, 120.0);
		Transaction payment = writeCashPayment(account, 50.0);
		allocate(Bill.getBill(CacheManager.getConnection(), paid.getBillNumber()), payment, 50.0);
		// A 0.00 allocation of the same payment, as Tab after an Alloc amount saves it; it is the
		// other bill's only allocation.
		allocate(Bill.getBill(CacheManager.getConnection(), other.getBillNumber()), payment, 0.0);
		assertTrue(Bill.getBill(CacheManager.getConnection(), paid.getBillNumber()).hasAllocations());
		// as BillHistoryStep reverses it
		try (Connection con = CacheManager.createConnection()) {
			con.setAutoCommit(false);
			Bill.getBill(con, other.getBillNumber()).reverse(con, "Job", false);
			con.commit();
		}
		try (Connection con = CacheManager.createConnection();
				PreparedStatement st = con.prepareStatement("SELECT COALESCE(SUM(amount), 0) FROM allocation WHERE tranid = ? AND billno = ? AND NOT cancelled")) {
			st.setLong(1, payment.getId());
			st.setLong(2, paid.getBillNumber());
			ResultSet rs = st.executeQuery();
			rs.next();
			// The payment's 50.00 stays on the paid bill, negative as the payment's allocations
			// are held.
			assertEquals(-50.0, rs.getDouble(1), 0.001);
		}
		assertEquals(Bill.STATUS_REVERSED, Bill.getBill(CacheManager.getConnection(), other.getBillNumber()).getStatus());
	}

	/** Reverse Bill of a bill whose outstanding was shown before: asked again, the outstanding is a number. */
	@Test
	public void aReversedBillStillGivesItsOutstanding() throws Exception {
		Account account = newAccount("Reversed Outstanding Job");
		// Read back, and its outstanding asked once before reversing, so the later call is on a
		// bill that has given it already.
		Bill bill = Bill.getBill(CacheManager.getConnection(), writeBill(account, 60.0).getBillNumber());
		assertEquals(60.0, bill.getTotalOutstanding(), 0.001);
		try (Connection con = CacheManager.createConnection()) {
			con.setAutoCommit(false);
			bill.reverse(con, "Job", false);
			con.commit();
		}
		// Only that the value is a number after the reversal; the amount itself is not checked.
		assertTrue(!Double.isNaN(bill.getTotalOutstanding()));
	}

	/** The client as GaldaFen starts it: the application with its container, and the look and feel. */
	private static void startClient() throws Exception {
		// The two Application methods are called through reflection with access forced.
		Method instance = Application.class.getDeclaredMethod("setInstance", Application.class);
		instance.setAccessible(true);
		instance.invoke(null, GaldaFen.getInstance());
		Method register = Application.class.getDeclaredMethod("registerManager", Class.class, Object.class);
		register.setAccessible(true);
		// The container is registered under IObjectContainer, the manager the e-mail helper is
		// given below.
		register.invoke(GaldaFen.getInstance(), IObjectContainer.class, new ObjectContainer());
		UIManager.setLookAndFeel(new MesLookAndFeel());
	}

	/**
	 * Outstanding Accounts > Charge Interest at 24%: 450.00 overdue and 50.00 unallocated credit, allocated to the
	 * bill; on return from the allocation step the interest is a month's on the 400.00 still overdue.
	 */
	@Test(timeout = 60000)
	public void interestAfterAnAllocationIsOnTheOverdueAmountLeft() throws Exception {
		startClient();
		Account account = newAccount("Interest Job");
		Bill bill = writeBill(account, 450.0);
		try (Connection con = CacheManager.createConnection();
				PreparedStatement st = con.prepareStatement("UPDATE bill SET billingdate = billingdate - interval '40 days' WHERE billno = ?")) {
			st.setLong(1, bill.getBillNumber());
			st.executeUpdate();
		}
		Transaction credit = writeCashPayment(account, 50.0);
		OutstandingAccountsPanel panel = new OutstandingAccountsPanel(null, OutstandingAccountsPanel.MODE_INTEREST, true);
		// the Interest % field, then the accounts listed
		((JTextField) ((JPanel) panel.getComponent(0)).getComponent(3)).setText("24");
		// The first listing sees 450.00 overdue. The allocation below brings it to 400.00, and the
		// second activate has to pick that up.
		panel.activate();
		allocate(Bill.getBill(CacheManager.getConnection(), bill.getBillNumber()), credit, 50.0);
		panel.activate();
		assertInterestOn400(panel, account);
	}

	/**
	 * Outstanding Accounts > Charge Interest at 24%: 400.00 overdue and interest of 8.00 charged ten days ago, not yet
	 * overdue; the interest is a month's on the 400.00.
	 */
	@Test(timeout = 60000)
	public void interestNotYetOverdueIsNotTakenOffTheOverdueAmount() throws Exception {
		startClient();
		Account account = newAccount("Interest On Interest Job");
		Bill bill = writeBill(account, 400.0);
		Bill interest = writeBill(account, 8.0);
		try (Connection con = CacheManager.createConnection();
				PreparedStatement st = con.prepareStatement("UPDATE bill SET billingdate = billingdate - CASE WHEN billno = ? "
						+ "THEN interval '40 days' ELSE interval '10 days' END WHERE billno IN (?, ?); UPDATE billitem SET type = 9 WHERE billno = ?")) {
			st.setLong(1, bill.getBillNumber());
			st.setLong(2, bill.getBillNumber());
			st.setLong(3, interest.getBillNumber());
			st.setLong(4, interest.getBillNumber());
			st.executeUpdate();
		}
		OutstandingAccountsPanel panel = new OutstandingAccountsPanel(null, OutstandingAccountsPanel.MODE_INTEREST, true);
		((JTextField) ((JPanel) panel.getComponent(0)).getComponent(3)).setText("24");
		panel.activate();
		assertInterestOn400(panel, account);
	}

	/** The account's row of the interest table: 400.00 overdue, a month's interest at 24% of it. */
	private static void assertInterestOn400(OutstandingAccountsPanel panel, Account account) {
		TableModel model = ((JTable) ((JScrollPane) panel.getComponent(1)).getViewport().getView()).getModel();
		int row = ((OutstandingAccountsTableModel) model).getRowIndex(account);
		assertEquals(400.0, (Double) model.getValueAt(row, OutstandingAccountsTableModel.COLUMN_PAT_OVERDUE), 0.001);
		// A month's interest at 24% a year: 400.00 × 0.24 / 12 = 8.00.
		assertEquals(8.0, (Double) model.getValueAt(row, OutstandingAccountsTableModel.COLUMN_AMOUNT), 0.001);
	}

	/**
	 * Outstanding Accounts, interest: an account with unallocated credit ticked and "this account only" left chosen in the
	 * dialog; on return from the allocation step only that account is worked out again, the other rows stay unticked.
	 */
	@Test(timeout = 60000)
	public void allocatingForOneAccountLeavesTheOtherRowsUnticked() throws Exception {
		startClient();
		Account credit = newAccount("Unallocated Credit");
		writeCashPayment(credit, 100.0);
		// rows as OutstandingAccountsPanel.load reads them, both with interest to charge
		Object[][] records = new Object[2][27];
		records[0][OutstandingAccountsTableModel.ACCNO_IDX] = credit.getNumber();
		// Unallocated credit is held negative, as receipts are stored.
		records[0][OutstandingAccountsTableModel.UNALLOC_IDX] = -100.0;
		records[1][OutstandingAccountsTableModel.ACCNO_IDX] = newAccount("Nothing Unallocated").getNumber();
		for (Object[] record : records) {
			record[OutstandingAccountsTableModel.SELECTED_IDX] = Boolean.FALSE;
			record[OutstandingAccountsTableModel.AMOUNT_IDX] = 10.0;
		}
		OutstandingAccountsTableModel model = new OutstandingAccountsTableModel() {
			// the allocation step, a screen of the main frame, is left out
			@Override
			public void allocatePayments(Account... accounts) {
			}
		};
		model.setRecords(records);
		model.setChargeInterest(true);

		// Armed before the tick, so the Ok press is already waiting when ticking row 0 shows the
		// dialog.
		ModalDialogs.pressWhenShown(AllocatePaymentsDialog.class, "Ok");
		model.setValueAt(true, 0, 0);
		// as OutstandingAccountsPanel.activate on return
		model.updateAllocatedRecord();
		// Row 1 had no unallocated credit and was never ticked; working out the ticked account
		// again must not tick it.
		assertEquals(Boolean.FALSE, model.getValueAt(1, 0));
	}

	/**
	 * View Response > Email Statement to one account: the e-mail dialog gives back its To as the account's contact, and
	 * the message built from it goes to that address once, not once more to the account.
	 */
	@Test(timeout = 60000)
	public void aStatementMailedToOneAccountIsAddressedOnce() throws Exception {
		startClient();
		Account account = newAccount("Mail Job");
		ContactBuilder to = new ContactBuilder();
		to.setType("account");
		to.setId(account.getId());
		to.addValue("email", "mail.job@example.com");
		MessageBuilder dialog = new MessageBuilder();
		dialog.setSummary("Statement");
		dialog.addContacts(to.toContact());
		EmailServiceHelper helper = new EmailServiceHelper(Application.getInstance().getManager(IObjectContainer.class));
		// One contact on the first message: the account is not added again beside the To already
		// naming it.
		assertEquals(1, helper.buildMessages(GaldaFen.getInstance().getCurrentNode().getNode("email-statement"),
				dialog.toMessage(), account)[0].getContacts().size());
	}

	private static PaymentBatch newRemittance() {
		PaymentBatch batch = PaymentBatch.create(PaymentBatch.Type.REMITTANCE);
		batch.setDescription("Scheme");
		batch.setReferenceNumber("RA" + System.nanoTime());
		return batch;
	}

	private static PaymentBatchItem addPayment(PaymentBatch batch, DebitItem debitItem, double amount) {
		PaymentBatchItem item = PaymentBatchItem.create(batch);
		item.setDebitItem(debitItem);
		item.setBalanceToPatient(true);
		item.setAmount(amount);
		// Balance-to-patient is set before the allocations are worked out for the same amount.
		item.calculateAllocations(amount);
		batch.addItem(item);
		return item;
	}

	private static void close(PaymentBatch batch) throws Exception {
		batch.calculateTotals();
		// The check total is set from the batch total computed just before, so the two agree when
		// the batch closes.
		batch.setCheckTotal(batch.getBatchTotal());
		try (Connection con = CacheManager.createConnection()) {
			con.setAutoCommit(false);
			batch.write(con);
			// Written, then closed, on one connection and committed together.
			batch.close(con);
			con.commit();
		}
	}

	/** Record Remittance > Save of a new remittance whose EFT number was never shown. */
	@Test
	public void aNewRemittanceIsSavedWithoutItsPaymentInfoRead() throws Exception {
		Bill bill = writeBill(newAccount("Remittance Save Job"), 100.0, 100.0);
		PaymentBatch batch = newRemittance();
		addPayment(batch, bill.getDebitNoteItem(), 100.0);
		batch.calculateTotals();
		try (Connection con = CacheManager.createConnection()) {
			con.setAutoCommit(false);
			batch.write(con);
			con.commit();
		}
		assertNotNull(PaymentBatch.get(batch.getId()));
	}

	/** A remittance paying 80.00 of a 100.00 claim with 20.00 written off: the payment is linked to its write-off. */
	@Test
	public void anUnderPaymentWrittenOffOnARemittanceIsLinkedToThePayment() throws Exception {
		Account account = newAccount("Remittance Write-Off Job");
		Bill bill = writeBill(account, 100.0, 100.0);
		PaymentBatch batch = newRemittance();
		batch.getPaymentInfo();
		PaymentBatchItem paid = addPayment(batch, bill.getDebitNoteItem(), 80.0);
		paid.setWriteOffAmount(20.0);
		// Worked out again after the write-off is set, so the allocations take the 20.00 into
		// account.
		paid.calculateAllocations(80.0);
		close(batch);

		// The payment's transaction points to its write-off through its link id.
		Long writeOff = Transaction.get(paid.getTransactionId()).getLinkId();
		assertNotNull(writeOff);
		assertEquals(-20.0, Transaction.get(writeOff).getAmount(), 0.001);
		// 80.00 paid plus 20.00 written off covers the 100.00 claim.
		assertEquals(0.0, Account.getAccount(account.getNumber()).getOutstandingBalance(true), 0.001);
	}

	/**
	 * An electronic remittance paying a 100.00 claim in four parts of 60, 50, 20 and 5, with over-payments up to 50.00
	 * written off: the write-offs add up to the 35.00 over-paid, each part's own excess.
	 */
	@Test
	public void anOverPaidClaimPaidInPartsIsWrittenOffByWhatEachPartOverPaid() throws Exception {
		Bill bill = writeBill(newAccount("Remittance Over-Payment Job"), 100.0, 100.0);
		DebitItem claimed = bill.getDebitNoteItem();
		PaymentBatch batch = newRemittance();
		// Marks the batch as system generated, the electronic remittance of the method comment.
		batch.setSystemGenerated(true);
		batch.getPaymentInfo();
		PaymentBatchItem[] parts = new PaymentBatchItem[4];
		// Running paid totals are 60, 110, 130 and 135 against 100. The first part overpays
		// nothing and the others overpay by 10, 20 and 5, 35 in all.
		double[] amounts = { 60.0, 50.0, 20.0, 5.0 };
		for (int i = 0; i < amounts.length; i++) {
			parts[i] = addPayment(batch, claimed, amounts[i]);
		}
		// The limit lives on the shared Practice instance, so it is put back in finally even if
		// closing fails.
		double limit = Practice.getInstance().getOverPaymentAutoWriteOffAmount();
		Practice.getInstance().setOverPaymentAutoWriteOffAmount(50.0);
		try {
			close(batch);
		} finally {
			Practice.getInstance().setOverPaymentAutoWriteOffAmount(limit);
		}
		// Write-offs come back negative. The first part is not checked, its 60.00 being under the
		// claim.
		assertEquals(-10.0, parts[1].getWriteOffAmount(), 0.001);
		assertEquals(-20.0, parts[2].getWriteOffAmount(), 0.001);
		assertEquals(-5.0, parts[3].getWriteOffAmount(), 0.001);
	}

	/**
	 * Two remittance lines paying 50.00 and 40.00 of a 100.00 bill, 80.00 of it the medical aid's: the 10.00 over the
	 * medical aid's part goes to the patient's 20.00, so 10.00 of it is still the patient's.
	 */
	@Test
	public void twoLinesPayingAClaimLeaveThePatientWhatTheyDidNotCover() throws Exception {
		// 100.00 billed, 80.00 of it the medical aid's and 20.00 the patient's.
		Bill bill = writeBill(newAccount("Matched Group Job"), 100.0, 80.0);
		PaymentBatch batch = newRemittance();
		batch.getPaymentInfo();
		PaymentBatchItem first = addPayment(batch, bill.getDebitNoteItem(), 50.0);
		PaymentBatchItem second = addPayment(batch, bill.getDebitNoteItem(), 40.0);
		batch.calculateTotals();
		try (Connection con = CacheManager.createConnection()) {
			con.setAutoCommit(false);
			batch.write(con);
			con.commit();
		}
		MatchedGroup group = new MatchedGroup(first);
		group.addItem(second);
		// 90.00 paid of 100.00 leaves 10.00: 80.00 covers the medical aid's part and the other
		// 10.00 half the patient's 20.00.
		assertEquals(10.0, group.getAmountOutstanding(), 0.001);
		assertEquals(10.0, group.getPatientOutstanding(), 0.001);
	}

	private static PaymentBatchItem addLine(PaymentBatch batch, Account account, String description, double amount) {
		PaymentBatchItem item = PaymentBatchItem.create(batch);
		item.setAccount(account);
		item.setDescription(description);
		item.setAmount(amount);
		batch.addItem(item);
		return item;
	}

	/** Once a dialog shows, closes it with its window's close button, once. */
	private static void closeWhenShown() {
		// A Swing timer polls every 20 ms on the event thread, which keeps running while a modal
		// dialog waits.
		final Timer timer = new Timer(20, null);
		timer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						// Stopped before the close is sent, so one dialog is closed and later ones
						// are left alone.
						timer.stop();
						// WINDOW_CLOSING is what the window's close button sends, so the dialog
						// sees it closed without an answer.
						window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
						return;
					}
				}
			}
		});
		timer.start();
	}

	/** Blanking a suspense line's description asks to remove it; closing that question keeps the line. */
	@Test(timeout = 60000)
	public void closingTheRemoveQuestionKeepsTheLine() throws Exception {
		startClient();
		PaymentBatch batch = PaymentBatch.create(PaymentBatch.Type.REMITTANCE);
		PaymentBatchItem line = addLine(batch, Account.getSuspenseAccount(), "UNKNOWN EFT", 75.0);
		AddAccountPaymentItemTableModel model = new AddAccountPaymentItemTableModel();
		model.setAccount(Account.getSuspenseAccount());
		model.setRemittance(batch);

		// Started first, as the question opens inside the setValueAt below.
		closeWhenShown();
		model.setValueAt("", 0, AddAccountPaymentItemTableModel.COLUMN_DESCRIPTION);

		assertEquals(1, batch.getItemsForAccount(Account.getSuspenseAccount()).length);
		assertSame(line, model.getRemittanceItemAt(0));
	}

	/** Add Suspense Account Payments for an account, a line typed in, then Discard: the batch is as it was. */
	@Test(timeout = 60000)
	public void discardingTheSuspensePaymentsStepTakesTheTypedLineOut() throws Exception {
		startClient();
		Account account = newAccount("Suspense Discard Job");
		PaymentBatch batch = PaymentBatch.create(PaymentBatch.Type.REMITTANCE);
		addLine(batch, account, "CONSULTATION", 120.0);
		AddPaymentsForSuspenseAccountStep step = new AddPaymentsForSuspenseAccountStep(new SimpleTask("Remittance"),
				"Add Suspense Account Payments", null, batch, account);
		step.activate();

		// as the step's table takes a line typed into its blank row
		AddAccountPaymentItemTableModel model = new AddAccountPaymentItemTableModel();
		model.setAccount(Account.getSuspenseAccount());
		model.setRemittance(batch);
		// Row 0 takes the typed line, description first and then amount, as the blank row is
		// filled.
		model.setValueAt("UNKNOWN EFT", 0, AddAccountPaymentItemTableModel.COLUMN_DESCRIPTION);
		model.setValueAt(50.0, 0, AddAccountPaymentItemTableModel.COLUMN_AMOUNT);
		assertEquals(1, batch.getItemsForAccount(Account.getSuspenseAccount()).length);

		// Discard must take out only the typed suspense line; the account's CONSULTATION line
		// stays.
		step.discardChanges();

		assertEquals(0, batch.getItemsForAccount(Account.getSuspenseAccount()).length);
		assertEquals(1, batch.getItemsForAccount(account).length);
	}
}
