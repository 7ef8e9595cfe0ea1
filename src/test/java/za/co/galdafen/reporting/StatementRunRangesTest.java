package za.co.galdafen.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

/**
 * The scheme and account range of the medical aid statement run, the accounts the account
 * statement run selects with its default settings (database test_b), and the date range of the
 * report dates chooser.
 */
public class StatementRunRangesTest {

	/**
	 * The arguments are the scheme and account number, then the lower scheme and account bound,
	 * then the upper ones. Account bounds are text, and a blank bound is open.
	 */
	@Test
	public void schemeAccountRangeIsOrderedBySchemeThenAccount() {
		// Bounds on both ends.
		assertTrue(MedAidStatementRunPanel.SchemeAccountCondition.inRange("DISCOVERY", 50, "BONITAS", "", "GEMS", ""));
		assertFalse(MedAidStatementRunPanel.SchemeAccountCondition.inRange("MEDSHIELD", 50, "BONITAS", "", "GEMS", ""));
		// The account bounds only cut within the bounding schemes.
		assertFalse(MedAidStatementRunPanel.SchemeAccountCondition.inRange("BONITAS", 9, "BONITAS", "10", "GEMS", "20"));
		assertTrue(MedAidStatementRunPanel.SchemeAccountCondition.inRange("BONITAS", 10, "BONITAS", "10", "GEMS", "20"));
		// A scheme strictly between the bounding schemes passes whatever its account number.
		assertTrue(MedAidStatementRunPanel.SchemeAccountCondition.inRange("DISCOVERY", 99999, "BONITAS", "10", "GEMS", "20"));
		assertFalse(MedAidStatementRunPanel.SchemeAccountCondition.inRange("GEMS", 21, "BONITAS", "10", "GEMS", "20"));
		// Blank bounds are open, and scheme names compare without case.
		assertTrue(MedAidStatementRunPanel.SchemeAccountCondition.inRange("Zeta", 1, "gems", "", "", ""));
		assertTrue(MedAidStatementRunPanel.SchemeAccountCondition.inRange("AECI", 1, "", "", "gems", ""));
	}

	@Test
	public void accountStatementRunWithItsDefaultSettingsSelectsAnAccountWithATransaction() throws Exception {
		MoneyTestDatabase.open();
		Account account = new Account();
		// The practice's next account number, so the row matched below is the account this test
		// wrote.
		account.setNumber(Practice.getInstance().getNextAccountNumber());
		account.setName("Statement Run");
		Transaction tran = new Transaction(account);
		tran.setType(Transaction.TYPE_BILL);
		tran.setAmount(100);
		tran.setPatientAmount(100);
		tran.setDate(new Date());
		try (Connection con = CacheManager.createConnection()) {
			account.write(con);
			tran.write(con);
		}

		// as StatementRun.loadAccounts runs the query of the run's options panel
		String sql = new AccountStatementRunPanel().getQuery().getSQL();
		// Every row is scanned because the query returns other accounts too. The SQL is the
		// failure message.
		boolean found = false;
		for (Object[] row : CacheManager.executeQuery(sql)) {
			found |= SQLUtils.fieldToLong(row[0]) == account.getNumber();
		}
		assertTrue(sql, found);
	}

	@Test
	public void reportDatesEndTheDayAfterTheLastDayAndRefuseAReversedRange() {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds that getInstance() carries, so these dates
		// can equal the range's.
		c.clear();
		c.set(2024, Calendar.FEBRUARY, 28, 15, 30);
		Date first = c.getTime();
		c.set(2024, Calendar.FEBRUARY, 29, 9, 0);
		Date last = c.getTime();

		// The range runs from midnight of the first day to midnight after the last day. 2024 is a
		// leap year, so a range ending on 29 February ends at 1 March.
		Date[] range = ReportDatesChooser.getRange(first, last);
		c.clear();
		c.set(2024, Calendar.FEBRUARY, 28);
		assertEquals(c.getTime(), range[0]);
		c.set(2024, Calendar.MARCH, 1);
		assertEquals(c.getTime(), range[1]);

		// One day: from its start to the next day's start.
		range = ReportDatesChooser.getRange(last, last);
		c.set(2024, Calendar.FEBRUARY, 29);
		assertEquals(c.getTime(), range[0]);

		// A last day before the first gives null, not an empty range.
		assertNull(ReportDatesChooser.getRange(last, first));
	}
}
