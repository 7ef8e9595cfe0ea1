/*
 * Writes a new reminder twice against the test database and checks that the second write updates
 * the same row instead of inserting another one.
 */
package za.co.galdafen.reminders;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.SQLUtils;

/**
 * Saving reminders as the reminder panels do (practice database test_b).
 */
public class ReminderTest {

	@BeforeClass
	public static void openDatabase() throws Exception {
		MoneyTestDatabase.open();
	}

	@Test
	public void aSecondWriteOfANewReminderUpdatesItsRow() throws Exception {
		// Removes rows left by earlier runs, so the count below sees only this test's writes.
		CacheManager.executeCommand("DELETE FROM reminder WHERE linkid = 987654");
		Reminder reminder = new Reminder((Patient) null);
		reminder.setLinkId(987654);
		reminder.setMessage("first");
		reminder.write();
		reminder.setMessage("second");
		// The reminder is already stored by the first write, so this write must update that row.
		reminder.write();

		// Exactly one row has the link id, and reading it back by id gives the later message.
		assertEquals(1, SQLUtils.fieldToLong(CacheManager.executeScalar("SELECT count(*) FROM reminder WHERE linkid = 987654")));
		assertEquals("second", Reminder.getReminder(reminder.getId()).getMessage());
	}
}
