package za.co.galdafen.account.ui;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Practice;

/**
 * The account screens' lists against database test_b: the transaction history and the account name
 * lookup.
 */
public class AccountHistoryTest {

	/**
	 * The cache is opened once for the whole class, before the first test.
	 */
	@BeforeClass
	public static void openDatabase() throws Exception {
		MoneyTestDatabase.open();
	}

	/** Three transactions of one day: the history lists them newest first, as the account query returns them. */
	@Test
	public void theTransactionHistoryKeepsTheOrderOfTheAccountsTransactions() throws Exception {
		Account account = new Account();
		account.setNumber(Practice.getInstance().getNextAccountNumber());
		account.setName("History Order");
		Date date = new Date();
		try (Connection con = CacheManager.createConnection()) {
			account.write(con);
			// Amounts 1, 2 and 3 are written in that order with one shared date, so only the write
			// order tells them apart.
			for (int amount = 1; amount <= 3; amount++) {
				Transaction tran = new Transaction(account);
				tran.setType(0);
				tran.setAmount(amount);
				tran.setPatientAmount(amount);
				tran.setDate(date);
				tran.write(con);
			}
		}

		// as ViewTransactionHistoryPanel shows it, with claim adjustments rolled up
		TransactionHistoryTableModel model = new TransactionHistoryTableModel(account);
		model.refresh(true);
		assertEquals(3, model.getRowCount());
		for (int row = 0; row < 3; row++) {
			// Newest first: row 0 holds the last one written, and 3.0 - row gives 3, 2, 1.
			assertEquals(3.0 - row, (Double) model.getValueAt(row, TransactionHistoryTableModel.COLUMN_AMOUNT), 0.001);
		}
	}

	/** A surname typed in lower case finds the account of that name, not the next one. */
	@Test
	public void theAccountLookupFindsANameTypedInAnotherCase() {
		ChooseAccountTableModel model = new ChooseAccountTableModel();
		String[] names = { "abbott", "Baker", "carter" };
		// The accounts are set straight on the model, with no database read. Baker is index 1,
		// between two lower-case names; 2 would be the next row.
		model.accounts = new Account[names.length];
		for (int i = 0; i < names.length; i++) {
			model.accounts[i] = new Account();
			model.accounts[i].setName(names[i]);
		}
		assertEquals(1, model.find("baker"));
	}
}
