/*
 * Holds one reminder tied to either a patient or an account, and reads and writes it through
 * CacheManager using query text built from keyed templates in Strings. Each static finder runs a
 * query, creates one instance per result row and fills it with readFromArray. That column order
 * matches the parameter order used by write() and writeSentDate(), so the three must change
 * together. The linked patient or account is loaded lazily from linkId and kept on the instance.
 * delete() checks the stored row, not this instance, before recording an event history entry and
 * removing it.
 */
package za.co.galdafen.reminders;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class Reminder {
	/**
	 * Codes for contactType. The _TEXT strings below pair with them by name, but nothing in this
	 * class maps a code to its text.
	 */
	public static final int CONTACT_TYPE_NO_CONTACT = 0;

	public static final int CONTACT_TYPE_PATIENT_PHONED = 1;

	public static final int CONTACT_TYPE_PATIENT_CAME_IN = 2;

	public static final int CONTACT_TYPE_PATIENT_OTHER = 3;

	public static final int CONTACT_TYPE_PRACTICE_PHONED = 4;

	public static final int CONTACT_TYPE_PRACTICE_MAILED = 5;

	public static final int CONTACT_TYPE_PRACTICE_FAXED = 6;

	public static final String NO_CONTACT_TEXT = "NO CONTACT";

	public static final String PATIENT_PHONED_TEXT = "PATIENT PHONED";

	public static final String PATIENT_CAME_IN_TEXT = "PATIENT CAME IN";

	public static final String PATIENT_OTHER_TEXT = "PATIENT OTHER";

	public static final String PRACTICE_PHONED_TEXT = "PRACTICE PHONED";

	public static final String PRACTICE_MAILED_TEXT = "PRACTICE MAILED";

	public static final String PRACTICE_FAXED_TEXT = "PRACTICE FAXED";
	
	/**
	 * A negative id marks an unsaved reminder, as isNew() tests; write() replaces it with the id
	 * returned by an insert.
	 */
	private long id = Long.MIN_VALUE;
	
	/**
	 * Decides what linkId means: an account number when true, a patient number when false.
	 * getPatient and getAccount each return null for the other kind.
	 */
	private boolean isAccount;
	
	private long linkId = Long.MIN_VALUE;
	
	private Date sendDate = new Date();
	
	private Date lastSentDate = null; // Date the reminder was sent, null if
										// this is a new reminder
	
	private int interval = 1;
	
	private int maxRepeats = 0;
	
	private boolean sms = false;
	
	private boolean email = false;
	
	private String message;
	
	private String note;
	
	private Patient patient;
	
	private Account account;
	
	private boolean active = true;
	
	/**
	 * Stored as given; neither the setter nor readFromArray checks it against the CONTACT_TYPE_
	 * codes.
	 */
	private int contactType;
	
	private Date closedDate;
	
	private String smsDateTimeEventId;
	
	private long userId = Long.MIN_VALUE;
	
	/**
	 * Stays negative for reminders built by the public constructors. write() then sends the
	 * current practice's id instead but does not store it back, so getPractice() still looks up a
	 * negative id.
	 */
	private long practiceId = Long.MIN_VALUE;

	/**
	 * Columns are read in a fixed order that write() and writeSentDate() repeat as parameters.
	 * Inserting or moving a column here shifts every later field.
	 */
	private void readFromArray(Object[] line) {
		int n = 0;
		id = SQLUtils.fieldToLong(line[n++]);
		practiceId = SQLUtils.fieldToLong(line[n++]);
		linkId = SQLUtils.fieldToLong(line[n++]);
		sendDate = SQLUtils.fieldToDate(line[n++]);
		interval = SQLUtils.fieldToInt(line[n++]);
		maxRepeats = SQLUtils.fieldToInt(line[n++]);
		sms = SQLUtils.fieldToBoolean(line[n++]);
		email = SQLUtils.fieldToBoolean(line[n++]);
		message = SQLUtils.fieldToString(line[n++]);
		note = SQLUtils.fieldToString(line[n++]);
		active = SQLUtils.fieldToBoolean(line[n++]);
		contactType = SQLUtils.fieldToInt(line[n++]);
		userId = SQLUtils.fieldToLong(line[n++]);
		closedDate = SQLUtils.fieldToDate(line[n++]);
		smsDateTimeEventId = SQLUtils.fieldToString(line[n++]);
		lastSentDate = SQLUtils.fieldToDate(line[n++]);
		isAccount = SQLUtils.fieldToBoolean(line[n++]);
		n++; // unused column
	}
	
	/**
	 * A null account leaves linkId at Long.MIN_VALUE, so getAccount() returns null rather than
	 * querying.
	 */
	public Reminder(Account account) {
		isAccount = true;
		if (account!=null) {
			linkId = account.getNumber();
		}
	}
	
	public Reminder(Patient patient) {
		isAccount = false;
		if (patient!=null) {
			linkId = patient.getNumber();
		}
	}

	private Reminder() {
	}

	/**
	 * Returns null when the query yields no row; only the first row is used if there are several.
	 */
	public static Reminder getReminder(long reminderId) throws CacheException {
		Reminder reminder = null;
		Object[][] commonId = CacheManager.executeQuery(Strings.formatString(
				"Reminder.Get", SQLUtils.valueToParam(reminderId)));
		if (commonId.length > 0) {
			reminder = new Reminder();
			reminder.readFromArray(commonId[0]);
		}
		return reminder;
	}

	public final static Reminder[] getRemindersForPatient(
			Patient patient) throws CacheException {
		Reminder[] reminders = null;
		// Returns null, not an empty array, when the patient number is negative. A row that fails
		// to read is logged and leaves a null element, so callers must check each entry. The
		// patient constructor is only a starting point: readFromArray overwrites linkId and
		// isAccount with the row's values.
		if (patient.getNumber() >= 0) {
			Object[][] commonId = CacheManager
					.executeQuery(Strings
							.formatString(
									"Reminder.getForPatient", SQLUtils.valueToParam(patient.getNumber()), SQLUtils.valueToParam(Practice.getInstance().getId())));
			reminders = new Reminder[commonId.length];
			for (int i = 0; i < commonId.length; i++) {
				try {
					reminders[i] = new Reminder(patient);
					reminders[i].readFromArray(commonId[i]);
				} catch (Exception e) {
					LogUtils.logException(e);
				}
			}
		}
		return reminders;
	}
	
	public final static Reminder[] getRemindersForAccount(Account account) throws CacheException {
		Reminder[] reminders = null;
		// Same rules as the patient variant: null array for a negative account number, and a null
		// element for a row that fails to read.
		if (account.getNumber()>=0) {
			Object[][] commonId = CacheManager.executeQuery(Strings.formatString("Reminder.getForAccount", SQLUtils.valueToParam(account.getNumber()), SQLUtils.valueToParam(Practice.getInstance().getId())));
			reminders = new Reminder[commonId.length];
			for (int i = 0; i < commonId.length; i++) {
				try {
					reminders[i] = new Reminder(account);
					reminders[i].readFromArray(commonId[i]);
				} catch (Exception e) {
					LogUtils.logException(e);
				}
			}
		}
		return reminders;
	}
	
	public final static Reminder[] getActiveReminders() throws CacheException {
		return getReminders(Strings.getString("Reminder.getActiveReminders"));
	}

	public final static Reminder[] getActiveRemindersForPractice() throws CacheException {
		return getReminders(Strings.formatString("Reminder.getActiveRemindersForPractice",SQLUtils.valueToParam(Practice.getInstance().getId())));
	}

	/**
	 * Unlike the patient and account finders, rows are not read inside a try block, so one bad row
	 * makes the whole call throw.
	 */
	private static Reminder[] getReminders(String query) throws CacheException {
		Reminder[] reminders = null;
		Object[][] commonId = CacheManager.executeQuery(query);
		reminders = new Reminder[commonId.length];
		for (int i = 0; i < commonId.length; i++) {
			reminders[i] = new Reminder();
			reminders[i].readFromArray(commonId[i]);
		}
		return reminders;
	}

	public final static Reminder[] getPendingReminders() throws CacheException {
		Reminder[] reminders = null;
		Object[][] commonId = CacheManager
				.executeQuery(Strings
						.getString("Reminder.getPendingReminders"));
		reminders = new Reminder[commonId.length];
		for (int i = 0; i < commonId.length; i++) {
			reminders[i] = new Reminder();
			reminders[i].readFromArray(commonId[i]);
		}
		return reminders;
	}

	public final static Reminder[] getOpenRemindersForDateRange(Date start, Date end) throws CacheException {
		Reminder[] reminders = null;
		// Each date goes through Utils.cloneDate before SQLUtils.valueToParam builds the
		// parameter. The current practice id is the third parameter.
		Object[][] commonId = CacheManager.executeQuery(Strings.formatString(
			"Reminder.getOpenReminders",
			SQLUtils.valueToParam(Utils.cloneDate(start)),
			SQLUtils.valueToParam(Utils.cloneDate(end)),
			SQLUtils.valueToParam(Practice.getInstance().getId())));
		reminders = new Reminder[commonId.length];
		for (int i = 0; i < commonId.length; i++) {
			reminders[i] = new Reminder();
			reminders[i].readFromArray(commonId[i]);
		}
		return reminders;
	}

	public final static Reminder[] getRemindersWithPendingMessages() throws CacheException {
		Reminder[] reminders = null;
		Object[][] commonId = CacheManager.executeQuery(Strings.getString("Reminder.getRemindersWithPendingMessages"));
		reminders = new Reminder[commonId.length];
		for (int i = 0; i < commonId.length; i++) {
			reminders[i] = new Reminder();
			reminders[i].readFromArray(commonId[i]);
		}
		return reminders;
	}

	public long getId() {
		return id;
	}

	public boolean isAccount() {
		return isAccount;
	}
	
	public Patient getPatient() {
		// Returns without a lookup when the patient is already loaded, when this is an account
		// reminder, or when linkId is negative. After an IOException the field stays null, so the
		// next call tries again.
		if (patient!=null || isAccount || linkId < 0) return patient;
		try {
			patient = Patient.getPatient(linkId);
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).severe(e.getMessage());
			LogUtils.logException(e);
		}
		return patient;
	}
	
	public Account getAccount() {
		// Mirrors getPatient but has no catch, so any exception from Account.getAccount reaches
		// the caller.
		if (account!=null || !isAccount || linkId < 0) return account;
		account = Account.getAccount(linkId);
		return account;
	}

	public Date getSendDate() {
		return Utils.cloneDate(sendDate);
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = Utils.cloneDate(sendDate);
	}

	public Date getLastSentDate() {
		return Utils.cloneDate(lastSentDate);
	}

	public void setLastSentDate(Date lastSentDate) {
		this.lastSentDate = Utils.cloneDate(lastSentDate);
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getMaxRepeats() {
		return maxRepeats;
	}

	public void setMaxRepeats(int maxRepeats) {
		this.maxRepeats = maxRepeats;
	}

	public boolean isSMS() {
		return sms;
	}

	public void setSMS(boolean sms) {
		this.sms = sms;
	}
	
	public boolean isEmail() {
		return email;
	}

	public void setEmail(boolean email) {
		this.email = email;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean getActive() {
		return active;
	}

	public int getContactType() {
		return contactType;
	}

	/**
	 * Looks the user up on every call; nothing is cached.
	 */
	public User getUser() {
		return User.getUser(userId);
	}
	
	public long getUserId() {
		return userId;
	}
	
	public Date getClosedDate() {
		return Utils.cloneDate(closedDate);
	}

	public boolean isClosed() {
		return closedDate != null;
	}
	
	public String getSMSDateTimeEventId() {
		return smsDateTimeEventId;
	}
	
	public void setDateTimeEventId(String eventId) {
		smsDateTimeEventId = eventId;
	}

	/**
	 * Keeps closedDate in step with active: deactivating stamps the current time and reactivating
	 * clears it, so isClosed() turns true exactly when active turns false.
	 */
	public void setActive(boolean active) {
		this.active = active;
		if (!active)
			closedDate = new Date();
		else
			closedDate = null;
	}

	public void setContactType(int contactType) {
		this.contactType = contactType;
	}

	public void setLinkId(long linkId) {
		if (this.linkId != linkId) {
			this.linkId = linkId;
		}
	}

	public boolean isNew() {
		return id < 0;
	}

	/**
	 * An unsaved reminder (negative id) is equal only to itself; saved ones compare by id. The
	 * cast assumes o is a Reminder.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		else if (o == this)
			return true;
		else
			return id >= 0 && id == ((Reminder) o).getId();
	}

	/**
	 * Keeps only the low 32 bits of id. For an unsaved reminder, (int) Long.MIN_VALUE is 0.
	 */
	@Override
	public int hashCode() {
		return (int) id;
	}

	/**
	 * Inserts when the id is negative, taking the new row's id, else updates. The current user, if
	 * any, becomes the recorded user, and a negative practice id falls back to the current practice.
	 */
	public void write() throws ValidationException, IOException {
		// When no user is logged in, the userId already held, from a row or from Long.MIN_VALUE,
		// is what gets written.
		if (User.getCurrentUser() != null)
			userId = User.getCurrentUser().getId();
		// The id is passed to the insert template too. The parameter order must match
		// readFromArray's column order.
		Object result = CacheManager
				.executeCommand(Strings
						.formatString(
								isNew() ? "Reminder.Insert"
										: "Reminder.Update",
								SQLUtils.valueToParam(id),
								SQLUtils
										.valueToParam(practiceId < 0 ? Practice
												.getInstance().getId()
												: practiceId),
								SQLUtils.valueToParam(linkId),
								SQLUtils.valueToParam(sendDate),
								SQLUtils.valueToParam(interval),
								SQLUtils.valueToParam(maxRepeats),
								SQLUtils.valueToParam(sms),
								SQLUtils.valueToParam(email),
								SQLUtils.valueToParam(escapeString(message)),
								SQLUtils.valueToParam(escapeString(note)),
								SQLUtils.valueToParam(active),
								SQLUtils.valueToParam(contactType),
								SQLUtils.valueToParam(userId),
								SQLUtils.valueToParam(closedDate),
								SQLUtils.valueToParam(smsDateTimeEventId),
								SQLUtils.valueToParam(lastSentDate),
								SQLUtils.valueToParam(isAccount)));
		// A null result leaves id unchanged, so an insert that returns nothing keeps the reminder
		// marked as new.
		if (result != null)
			id = SQLUtils.fieldToLong(result);
	}

	/**
	 * Sends the same full set of fields as write() under the UpdateSentDate template. Unlike
	 * write(), it does not refresh userId from the current user and never changes id.
	 */
	public void writeSentDate() throws ValidationException, IOException {
		CacheManager
				.executeCommand(
					Strings.formatString("Reminder.UpdateSentDate",
								SQLUtils.valueToParam(id),
								SQLUtils
										.valueToParam(practiceId < 0 ? Practice
												.getInstance().getId()
												: practiceId),
								SQLUtils.valueToParam(linkId),
								SQLUtils.valueToParam(sendDate),
								SQLUtils.valueToParam(interval),
								SQLUtils.valueToParam(maxRepeats),
								SQLUtils.valueToParam(sms),
								SQLUtils.valueToParam(email),
								SQLUtils.valueToParam(escapeString(message)),
								SQLUtils.valueToParam(escapeString(note)),
								SQLUtils.valueToParam(active),
								SQLUtils.valueToParam(contactType),
								SQLUtils.valueToParam(userId),
								SQLUtils.valueToParam(closedDate),
								SQLUtils.valueToParam(smsDateTimeEventId),
								SQLUtils.valueToParam(lastSentDate),
								SQLUtils.valueToParam(isAccount)));
	}

	/**
	 * Puts a backslash before each \, ?, % and _ (so "50% off_x" becomes "50\% off\_x"), then
	 * turns CR and LF into the two-character sequences \r and \n. Special characters are escaped
	 * first so that the backslashes added for line breaks are not doubled.
	 */
	private String escapeString(String message) {
		if (message == null)
			return null;
		return message.replaceAll("([^\\\\]?)([\\\\?%_])", "$1\\\\$2")
				.replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n");
	}

	public void delete() throws CacheException {
		// Eligibility is judged on the stored row, not on this instance: the reminder must never
		// have been sent and must not be closed. Otherwise only a warning is shown and nothing is
		// thrown.
		Reminder dbReminder = getReminder(getId());

		if (dbReminder != null && dbReminder.getLastSentDate() == null
				&& dbReminder.getClosedDate() == null) {

			Object[] oParams = new Object[3];
			oParams[0] = SQLUtils.valueToParam(getId());
			oParams[1] = SQLUtils.valueToParam(Practice.getInstance().getId());
			oParams[2] = SQLUtils.valueToParam("patient.reminder");

			String entityType = "patient";
			// For account reminders the account number replaces this value, so "patientNumber"
			// carries whichever number the reminder links to. The event type stays
			// "patient.reminder" in both cases.
			Long patientNumber = dbReminder.getPatient() == null ? null : dbReminder.getPatient().getNumber();
			if (dbReminder.isAccount()) {
				entityType = "account";
				patientNumber = dbReminder.getAccount() == null ? null : dbReminder.getAccount().getNumber();
			}
			EventHistory eventHistory = new ClientEventHistory();
			// The history entry is added before the delete command runs. It takes its practice and
			// user from the stored row.
			eventHistory.addEventHistory(CacheManager.getConnection(), "deleted", "patient.reminder", entityType,
				patientNumber, "Reminder deleted", null, null,
				dbReminder.getPractice().getPracticeId(), dbReminder.getUser().getUserId(), null);
			CacheManager.executeCommand(Strings.formatString("Reminder.Delete", oParams));
		} else {
			Application.showWarning("Cannot delete this reminder");
		}
	}
	
	public Practice getPractice() {
		return Practice.getPractice(practiceId);
	}
	
	/**
	 * The lazily loaded patient and account are not carried over, so the copy loads them again on
	 * first use. closedDate and lastSentDate go through Utils.cloneDate, while sendDate is
	 * assigned directly.
	 */
	public Reminder copy() {
		Reminder copy = new Reminder();
		copy.id = id;
		copy.practiceId = practiceId;
		copy.linkId = linkId;
		copy.sendDate = sendDate;
		copy.interval = interval;
		copy.maxRepeats = maxRepeats;
		copy.sms = sms;
		copy.email= email;
		copy.message = message;
		copy.note = note;
		copy.active = active;
		copy.contactType = contactType;
		copy.userId = userId;
		copy.closedDate = Utils.cloneDate(closedDate);
		copy.smsDateTimeEventId = smsDateTimeEventId;
		copy.lastSentDate = Utils.cloneDate(lastSentDate);
		copy.isAccount = isAccount;
		return copy;
	}
}
