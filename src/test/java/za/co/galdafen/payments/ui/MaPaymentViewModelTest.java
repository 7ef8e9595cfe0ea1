/*
 * Runs the same allocation cases as the remittance table model test through the medical aid
 * payment view model and its panel, with the same numbers: two lines of 60.00 outstanding and
 * 100.00 of funds. The view model writes amounts into the payment lines themselves, so the
 * assertions read the items directly.
 */
package za.co.galdafen.payments.ui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.plaf.MesLookAndFeel;
import za.co.galdafen.ui.GaldaFen;

/**
 * Allocating a medical aid payment over the lines of an account.
 */
public class MaPaymentViewModelTest {

	@BeforeClass
	public static void startClient() throws Exception {
		// the client as GaldaFen starts it, for the panel's table settings and look and feel
		Method instance = Application.class.getDeclaredMethod("setInstance", Application.class);
		instance.setAccessible(true);
		instance.invoke(null, GaldaFen.getInstance());
		UIManager.setLookAndFeel(new MesLookAndFeel());
	}

	/** Funds of 100.00 over the given lines, with the first line already holding the given amount. */
	private static MaPaymentViewModel viewModel(double firstAmount, PaymentBatchItem... items) {
		MaPaymentViewModel viewModel = new MaPaymentViewModel();
		// The view model and panel are linked both ways, and the panel has to exist before any
		// amount is set.
		AllocateCreditsPanel panel = new AllocateCreditsPanel(null);
		viewModel.setPaymentPanel(panel);
		panel.setViewModel(viewModel);
		for (PaymentBatchItem item : items) {
			PaymentAllocationTableModel.PaymentEntry entry = new PaymentAllocationTableModel.PaymentEntry();
			entry.setPaymentItem(item);
			viewModel.getPaymentItems().add(entry);
		}
		viewModel.setAvailableFunds(100.0);
		// Totals are updated before the first amount is set, so the first line's amount is taken
		// from funds that are already known.
		viewModel.updateTotals();
		viewModel.setAmount(viewModel.getPaymentItems().get(0), 0, firstAmount);
		return viewModel;
	}

	@Test
	public void fillingOutstandingSharesOutAmountsAlreadyAllocated() {
		Bill bill = Bill.createBill(new Account());
		PaymentBatchItem first = AccountRemittanceItemTableModelTest.item(bill, 1, 60.0);
		PaymentBatchItem second = AccountRemittanceItemTableModelTest.item(bill, 2, 60.0);

		// The first line goes from 40.00 to 60.00 and the remaining 40.00 goes to the second, as
		// in the table model case.
		viewModel(40.0, first, second).fillOutstandingAmountAll(0);

		assertEquals(Double.valueOf(60.0), first.getAmount());
		assertEquals(Double.valueOf(40.0), second.getAmount());
	}

	@Test
	public void allocatingTheBillSharesOutItsOwnAmounts() {
		Bill bill = Bill.createBill(new Account());
		PaymentBatchItem first = AccountRemittanceItemTableModelTest.item(bill, 1, 60.0);
		PaymentBatchItem second = AccountRemittanceItemTableModelTest.item(bill, 2, 60.0);

		// The 60.00 already on the first line of the same bill leaves 40.00 for the second line.
		viewModel(60.0, first, second).allocateDefaultBillAmount(1, PaymentAllocationTableModel.COLUMN_AMOUNT);

		assertEquals(Double.valueOf(60.0), first.getAmount());
		assertEquals(Double.valueOf(40.0), second.getAmount());
	}
}
