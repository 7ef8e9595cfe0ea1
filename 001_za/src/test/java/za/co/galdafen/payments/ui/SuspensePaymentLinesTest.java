package za.co.galdafen.payments.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.sql.Connection;

import javax.swing.JDialog;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.ioc.ObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.plaf.MesLookAndFeel;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;

/**
 * The suspense account's payment lines of a remittance as the user edits them.
 */
public class SuspensePaymentLinesTest {

	@BeforeClass
	public static void startClient() throws Exception {
		MoneyTestDatabase.open();
		Method instance = Application.class.getDeclaredMethod("setInstance", Application.class);
		instance.setAccessible(true);
		instance.invoke(null, GaldaFen.getInstance());
		Method register = Application.class.getDeclaredMethod("registerManager", Class.class, Object.class);
		register.setAccessible(true);
		register.invoke(GaldaFen.getInstance(), IObjectContainer.class, new ObjectContainer());
		UIManager.setLookAndFeel(new MesLookAndFeel());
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
		final Timer timer = new Timer(20, null);
		timer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						timer.stop();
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
		PaymentBatch batch = PaymentBatch.create(PaymentBatch.Type.REMITTANCE);
		PaymentBatchItem line = addLine(batch, Account.getSuspenseAccount(), "UNKNOWN EFT", 75.0);
		AddAccountPaymentItemTableModel model = new AddAccountPaymentItemTableModel();
		model.setAccount(Account.getSuspenseAccount());
		model.setRemittance(batch);

		closeWhenShown();
		model.setValueAt("", 0, AddAccountPaymentItemTableModel.COLUMN_DESCRIPTION);

		assertEquals(1, batch.getItemsForAccount(Account.getSuspenseAccount()).length);
		assertSame(line, model.getRemittanceItemAt(0));
	}

	/** Add Suspense Account Payments for an account, a line typed in, then Discard: the batch is as it was. */
	@Test(timeout = 60000)
	public void discardingTheSuspensePaymentsStepTakesTheTypedLineOut() throws Exception {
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
		model.setValueAt("UNKNOWN EFT", 0, AddAccountPaymentItemTableModel.COLUMN_DESCRIPTION);
		model.setValueAt(50.0, 0, AddAccountPaymentItemTableModel.COLUMN_AMOUNT);
		assertEquals(1, batch.getItemsForAccount(Account.getSuspenseAccount()).length);

		step.discardChanges();

		assertEquals(0, batch.getItemsForAccount(Account.getSuspenseAccount()).length);
		assertEquals(1, batch.getItemsForAccount(account).length);
	}
}
