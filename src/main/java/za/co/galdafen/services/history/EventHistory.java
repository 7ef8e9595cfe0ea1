/*
 * EventHistory is one event-history record: the contact, event type, action, amount, user,
 * practice, recipients, link key and notes. Callers set its fields, either directly or through
 * addEventHistory, and then call write, which inserts a row into public.event_history and keeps
 * the generated event_id. The static exists method checks for a prior row by event type and link
 * key. getActionDescription turns the stored action code into display text.
 */
package za.co.galdafen.services.history;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.logging.Level;

import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class EventHistory {

	protected Long eventId;
	protected String contactType;
	protected Long contactId;
	protected Date eventDate;
	protected String eventType;
	protected String action;
	protected Double amount;
	/**
	 * This defaults to Long.MIN_VALUE, so a record with no user set still writes a value. Setting
	 * it to null makes write throw when it unboxes the value.
	 */
	protected Long userId = Long.MIN_VALUE;
	/**
	 * This has no default and is unboxed in write, so it must be non-null before writing.
	 */
	private Long practiceId;
	protected String recipients;
	protected String description;
	protected Long linkKey;
	protected String notes;

	public static final String CONTACT_TYPE_ACCOUNT = "account";
	public static final String CONTACT_TYPE_PATIENT = "patient";

	public static final String EVENT_TYPE_ACCOUNT_STATEMENT = "account.statement";
	public static final String EVENT_TYPE_INVOICE = "account.invoice";
	public static final String EVENT_TYPE_MA_STATEMENT = "account.medaidstatement";
	public static final String EVENT_TYPE_MA_INVOICE = "account.medaidinvoice";
	public static final String EVENT_TYPE_REMINDER = "patient.reminder";
	public static final String EVENT_TYPE_TEXT_MESSAGE = "message";
	public static final String EVENT_TYPE_CLAIM_RESPONSE = "claim.response";
	public static final String EVENT_TYPE_FINAL_NOTICE = "account.finalnotice";
	public static final String EVENT_TYPE_REPORT = "report";

	public static final String ACTION_PRINTED = "print";
	public static final String ACTION_EMAILED = "email";
	public static final String ACTION_PRINTED_EMAILED = "printed";
	public static final String ACTION_TO_FILE = "file";
	public static final String ACTION_SMS = "sms";
	public static final String ACTION_NOT_SENT = "unsent";
	public static final String ACTION_UPDATE_REMINDER = "reminder";
	public static final String ACTION_REMINDER_ERROR = "error";
	public static final String ACTION_REMINDER_DELETED = "deleted";

	public final static String PRINTED = "Printed";
	public final static String EMAILED = "Email Sent";
	public final static String SMS = "SMS Sent";

	/**
	 * Null numbers and blank strings are bound as SQL NULL. It returns true once an event id has
	 * been stored on this object.
	 */
	public boolean write(Connection conn) throws Exception {

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

		// Parameter indexes 1 to 11 follow this column order. The RETURNING clause makes the
		// insert produce a result set.
		ps = conn.prepareStatement("insert into public.event_history (event_type, contact_type, contact_id, accountid,  amount, userid, action, practiceid, recipients, linkkey, notes) values (?,?,?,?,?,?,?,?,?,?,?) returning event_id");
		ps.setString(1, this.eventType);
		if (ValidationUtils.isBlank(this.contactType)) {
			ps.setNull(2, Types.VARCHAR);
		} else {
			ps.setString(2, this.contactType);
		}
		if (this.contactId == null) {
			ps.setNull(3, java.sql.Types.BIGINT);
		} else {
			ps.setLong(3, this.contactId);
		}
		// The accountid column is filled only for account contacts; for example, contact type
		// "patient" with contact id 42 gives contact_id 42 and accountid NULL.
		if (this.getAccountId() == null) {
			ps.setNull(4, Types.BIGINT);
		} else {
			ps.setLong(4, this.getAccountId());
		}
		if (this.amount == null) {
			ps.setNull(5, Types.DOUBLE);
		} else {
			ps.setDouble(5, this.amount);
		}
		// This is unboxed; a null userId throws NullPointerException.
		ps.setLong(6, userId);
		if (this.action == null) {
			ps.setNull(7, Types.VARCHAR);
		} else {
			ps.setString(7, this.action);
		}
		ps.setLong(8, practiceId);
		if (ValidationUtils.isBlank(this.recipients)) {
			ps.setNull(9, java.sql.Types.VARCHAR);
		} else {
			ps.setString(9, this.recipients);
		}
		if (this.linkKey == null) {
			ps.setNull(10, Types.BIGINT);
		} else {
			ps.setLong(10, this.linkKey);
		}

		if (ValidationUtils.isBlank(this.notes)) {
			ps.setNull(11, java.sql.Types.VARCHAR);
		} else {
			ps.setString(11, notes);
		}

		// executeQuery is used instead of executeUpdate because the RETURNING clause yields a row.
		rs = ps.executeQuery();

		if (rs.next()) {
			// If no row comes back, eventId keeps whatever value it held before.
			this.eventId = rs.getLong(1);
		}

		return this.eventId != null;
		} finally {
			// The result set is closed before the statement, even when binding or the query
			// throws.
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}

	/**
	 * This returns the contact id only when the contact type is exactly "account"; otherwise it
	 * returns null.
	 */
	private Long getAccountId() {
		if (CONTACT_TYPE_ACCOUNT.equals(this.contactType)) {
			return this.contactId;
		}
		return null;
	}

	public Date getEventDate() {
		return Utils.cloneDate(eventDate);
	}

	public Long getEventNumber() {
		return eventId;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return this.action;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setLinkKey(Long linkKey) {
		this.linkKey = linkKey;
	}

	/**
	 * The code "printed" maps to "Printed & Emailed", while "print" maps to "Printed". A
	 * deleted-reminder code, null or any other value gives "UNKNOWN".
	 */
	public String getActionDescription() {
		if (ACTION_PRINTED.equals(action)) {
			return "Printed";
		} else if (ACTION_EMAILED.equals(action)) {
			return "Emailed";
		} else if (ACTION_PRINTED_EMAILED.equals(action)) {
			return "Printed & Emailed";
		} else if (ACTION_TO_FILE.equals(action)) {
			return "Exported to File";
		} else if (ACTION_SMS.equals(action)) {
			return "SMS sent";
		} else if (ACTION_NOT_SENT.equals(action)) {
			return "Not sent";
		} else if (ACTION_UPDATE_REMINDER.equals(action)) {
			return "Reminder Updated";
		} else if (ACTION_REMINDER_ERROR.equals(action)) {
			return "Reminder Error";
		} else {
			return "UNKNOWN";
		}
	}

	/**
	 * This returns true only when a matching row's first column reads as an int above zero. No
	 * match gives false, and a null linkkey throws when it is unboxed.
	 */
	public static boolean exists(Connection con, String evntType, Long linkkey) throws SQLException {
		String selectSql = "select * from public.event_history where event_type = ? and linkkey = ?";
		ResultSet rs = null;
		try {
			PreparedStatement aps = con.prepareStatement(selectSql);
			aps.setString(1, evntType);
			aps.setLong(2, linkkey);

			rs = aps.executeQuery();
			if (rs != null && rs.next()) {
				return rs.getInt(1) > 0;
			}

			return false;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}

	/**
	 * @see EventHistory#write(Connection)
	 */
	public void addEventHistory(Connection con, String eventAction, String evetType, String contacType, Long contctId, String toFrom,
	        Double evntAmount, Long eventLinkKey, Long eventPracticeId, Long eventUserId, String eventNotes)
	{
		// All fields are overwritten and then written. Any failure, including a null user or
		// practice id, is logged at WARNING and swallowed, so callers must check getEventNumber.
		setAction(eventAction);
		setAmount(evntAmount);
		setContactId(contctId);
		setContactType(contacType);
		setEventType(evetType);
		setLinkKey(eventLinkKey);
		setRecipients(toFrom);
		setUserId(eventUserId);
		setPracticeId(eventPracticeId);
		setNotes(eventNotes);

		try {
			write(con);
		} catch (Exception ex) {
			LogUtils.logThrowable(Level.WARNING, ex);
		}
	}

	private void setPracticeId(Long eventPracticeId) {
		this.practiceId = eventPracticeId;
	}

	private void setUserId(Long eventUserId) {
		this.userId = eventUserId;
	}

	private void setNotes(String eventNotes) {
		this.notes = eventNotes;
	}

	public String getNotes() {
		return notes;
	}

}
