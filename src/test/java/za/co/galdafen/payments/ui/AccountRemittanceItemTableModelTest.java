/*
 * Checks how the remittance table model shares a fixed amount of funds over the lines of one bill.
 * Each test gives two lines of 60.00 outstanding against 100.00 of funds, with part of the funds
 * already placed on the first line. The static item helper builds those lines and is also used by
 * the medical aid payment tests.
 */
package za.co.galdafen.payments.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Debit;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.payments.PaymentBatchItem;

/**
 * Filling the remittance rows of one account from the funds available.
 */
public class AccountRemittanceItemTableModelTest {

	/**
	 * Builds a payment line over a fake debit item whose amount, balance and medical aid
	 * outstanding all equal the given value, with nothing owed by the patient. The bill is
	 * returned as the item's debit, so lines made with one bill belong together.
	 */
	static PaymentBatchItem item(final Bill bill, final int itemNo, final double outstanding) {
		PaymentBatchItem item = PaymentBatchItem.create(null);
		item.setDebitItem(new DebitItem() {
			public int getItemNo() { return itemNo; }
			public String getCode() { return "0190"; }
			public String getDescription() { return "Consultation"; }
			public double getAmount() { return outstanding; }
			public double getBalanceOutstanding() { return outstanding; }
			public double getMedicalAidOutstanding() { return outstanding; }
			public double getPatientOutstanding() { return 0.0; }
			public Debit getDebit() { return bill; }
			public void calcBalances() { }
		});
		return item;
	}

	@Test
	public void fillingOutstandingSharesOutAmountsAlreadyAllocated() {
		Bill bill = Bill.createBill(new Account());
		AccountRemittanceItemTableModel model = new AccountRemittanceItemTableModel();
		model.setRemittanceItems(new PaymentBatchItem[] { item(bill, 1, 60.0), item(bill, 2, 60.0) });
		model.setAvailableFunds(100.0);
		model.setCellValue(40.0, 0, AccountRemittanceItemTableModel.COLUMN_AMOUNT);

		// 100.00 of funds is filled line by line. The first line rises from 40.00 to its 60.00
		// outstanding, which leaves 40.00 for the second line, though 60.00 is owed there. The
		// 40.00 already on the first line is not counted twice.
		model.fillOutstandingAmountAll(0);

		assertEquals(Double.valueOf(60.0), model.getEntryAt(0).getAmount());
		assertEquals(Double.valueOf(40.0), model.getEntryAt(1).getAmount());
	}

	@Test
	public void allocatingTheBillSharesOutItsOwnAmounts() {
		Bill bill = Bill.createBill(new Account());
		AccountRemittanceItemTableModel model = new AccountRemittanceItemTableModel();
		model.setRemittanceItems(new PaymentBatchItem[] { item(bill, 1, 60.0), item(bill, 2, 60.0) });
		model.setAvailableFunds(100.0);
		model.setCellValue(60.0, 0, AccountRemittanceItemTableModel.COLUMN_AMOUNT);

		// Allocating on the second line counts the 60.00 already on the first line of the same
		// bill. Of the 100.00, only 40.00 is left for the second line, and the first keeps its
		// 60.00.
		model.allocateDefaultBillAmount(1, AccountRemittanceItemTableModel.COLUMN_AMOUNT);

		assertEquals(Double.valueOf(60.0), model.getEntryAt(0).getAmount());
		assertEquals(Double.valueOf(40.0), model.getEntryAt(1).getAmount());
	}
}
