/*
 * Reads the reminder time from the "ReminderSchedule" setting through
 * ReminderUtils.getReminderSchedule. Only the hour and minute of the returned Date are compared,
 * in the default time zone. An unset or unreadable value gives 08:00.
 */
package za.co.galdafen.reminders;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import za.co.galdafen.utils.Settings;

public class ReminderUtilsTest {

	private static String time(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// The fields are zero-padded, so eight o'clock reads "08:00".
		return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	@Test
	public void scheduleComesFromSettings() {
		Settings settings = new Settings();
		settings.putString("ReminderSchedule", "17:45");
		assertEquals("17:45", time(ReminderUtils.getReminderSchedule(settings)));
	}

	@Test
	public void scheduleDefaultsToEightWhenUnsetOrUnreadable() {
		assertEquals("08:00", time(ReminderUtils.getReminderSchedule(new Settings())));

		Settings settings = new Settings();
		settings.putString("ReminderSchedule", "tomorrow");
		assertEquals("08:00", time(ReminderUtils.getReminderSchedule(settings)));
	}
}
