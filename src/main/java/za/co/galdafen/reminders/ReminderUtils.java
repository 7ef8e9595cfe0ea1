/*
 * Reads the reminder time of day from settings as an "HH:mm" string and parses it into a Date. If
 * the stored value does not parse, it falls back to 08:00.
 */
package za.co.galdafen.reminders;

import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ReminderUtils {

	private static final String REMINDER_SCHEDULE_DEFAULT_TIME = "08:00"; //$NON-NLS-1$

	private static final String REMINDER_SCHEDULE_DATE_FORMAT = "HH:mm"; //$NON-NLS-1$

	private static final Logger LOG = Logger.getLogger(ReminderUtils.class.getName());

	public static Date getReminderSchedule(Settings settings) {
		Date scheduleTime = null;
		try {
			scheduleTime = Utils.stringToDate(settings.getString("ReminderSchedule", REMINDER_SCHEDULE_DEFAULT_TIME), REMINDER_SCHEDULE_DATE_FORMAT); //$NON-NLS-1$
		} catch (ParseException e) {
			// The warning and the stack trace are logged only when WARNING is enabled, so with
			// quieter logging a bad setting falls back silently.
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.warning("Failed to Parse Scheduled Reminders Time. Setting Time to '"+REMINDER_SCHEDULE_DEFAULT_TIME+"'"); //$NON-NLS-1$ //$NON-NLS-2$
				LogUtils.logThrowable(Level.WARNING, e);
			}

			// Only this second parse can give a null result. If even the default fails, the error
			// is logged and null is returned.
			try {
				scheduleTime = Utils.stringToDate(REMINDER_SCHEDULE_DEFAULT_TIME, REMINDER_SCHEDULE_DATE_FORMAT);
			} catch (ParseException e1) {
				LogUtils.logException(e1);
			}

		}

		return scheduleTime;
	}
}
