package za.co.galdafen.reporting;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reminders.Reminder;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Event history rows scoped to the current practice; each row maps onto one instance through
 * readFromFieldArray.
 */
public final class ClientEventHistory extends EventHistory {
	/**
	 * Returns the last date that an event of the specified type occured on the
	 * specified account.  If the specified account is null, null is
	 * returned.
	 * 
	 * @param account
	 * @param eventType
	 * @return Date The date for the eventType, or null if there isn't one.
	 * @throws CacheException
	 */
	
	public static Date getLastEventDate(Account account, String eventType) throws CacheException{
		// A null account short-circuits before any query is built, so callers get null rather than
		// an exception.
		if (account == null)
			return null;
		
		//get the last date of this event type
		String query = za.co.galdafen.data.Strings.formatString("EventHistory.getLastEventDate", 
				SQLUtils.valueToParam(account.getNumber()), SQLUtils.valueToParam(eventType),
				SQLUtils.valueToParam(Practice.getInstance().getId()));
		
		// The scalar result is converted directly, so an account with no matching event yields
		// whatever fieldToDate gives for an empty result.
		return SQLUtils.fieldToDate(CacheManager.executeScalar(query));
	}
	
	/**
	 * Loads and returns the last date that an event of the specified type occurred
	 * for the specified account and for action. If the specified 
	 * account is null, NULL is returned.
	 * 
	 * @param account
	 * @param eventType
	 * @param action 
	 * @return java.util.Date The date for eventType and action, or NULL if there isn't one.
	 * @throws CacheException
	 */
	
	public static Date getLastEventDate(Account account, String eventType, String action) throws CacheException {
		// Same null-account rule as the two-argument overload; the action narrows the match
		// further.
		if (account == null)
			return null;
		
		//get the last date of this event type and action
		String query = za.co.galdafen.data.Strings.formatString("EventHistory.getLastDateForAction", 
				SQLUtils.valueToParam(account.getNumber()), SQLUtils.valueToParam(eventType),
				SQLUtils.valueToParam(action), SQLUtils.valueToParam(Practice.getInstance().getId()));
		
		return SQLUtils.fieldToDate(CacheManager.executeScalar(query));
	}
	
	/**
	 * Returns the history details of this account.
	 * 
	 * @param id
	 * @return ClientEventHistory[]
	 * @throws CacheException
	 */
	
	public static ClientEventHistory[] getHistory(long id) throws CacheException {
		Object params = null;
		
		//read the event history details from the database
		String query = za.co.galdafen.data.Strings.formatString("EventHistory.Get", 
				SQLUtils.valueToParam(id), SQLUtils.valueToParam(
						Practice.getInstance().getId()));
		
		// One result row becomes one history entry, in the order the query returns them.
		Object[][] data = CacheManager.executeQuery(query);
		ClientEventHistory[] reminders = new ClientEventHistory[data.length];
		
		for (int i = 0; i < data.length; i++) {
			reminders[i] = new ClientEventHistory();
			reminders[i].readFromFieldArray(data[i]);
		}
		
		return reminders;
	}
	
	/**
	 * Returns all the event history details for a particular reminder.
	 * 
	 * @param r the reminder.
	 * 
	 * @return ClientEventHistory[] all the reminder details for this account.
	 */
	
	public static final ClientEventHistory[] getReminderHistory(Reminder r) throws CacheException {
		Object params = null;
		// A reminder without a patient is still queried, with a null account parameter.
		Long accountNo = (r.getPatient() == null ? null : r.getPatient().getNumber());
		
		//retrieve all the reminder history for this account
		String query = za.co.galdafen.data.Strings.formatString("EventHistory.GetReminderHistory",
				SQLUtils.valueToParam(r.getId()), 
				SQLUtils.valueToParam(Practice.getInstance().getId()), 
				SQLUtils.valueToParam("patient.reminder"), SQLUtils.valueToParam(accountNo));
		
		Object[][] data = CacheManager.executeQuery(query);
		ClientEventHistory[] adjustments = new ClientEventHistory[data.length];
		
		for (int i = 0; i < data.length; i++) {
			adjustments[i] = new ClientEventHistory();
			adjustments[i].readFromFieldArray(data[i]);
		}
		
		return adjustments;
	}
	
	/**
	 * Returns null when no row matches the event id for the current practice.
	 */
	public static String getEventType(long eventId) {
		String query = za.co.galdafen.data.Strings.formatString("EventHistory.GetEventType",
			SQLUtils.valueToParam(eventId),
			SQLUtils.valueToParam(Practice.getInstance().getId()));
		
		Object result = CacheManager.executeScalar(query);
		
		if (result != null) 
			return SQLUtils.fieldToString(result);
		else
			return null;
	}
	
	/**
	 * Column order is fixed: id, type, contact type, contact id, date, amount, user, action,
	 * recipients, description, link key, notes. The query must select exactly this order, or
	 * fields are read into the wrong members.
	 */
	private void readFromFieldArray(Object[] fields) {
		//read the data from the fields array
		int i = 0;
		eventId = SQLUtils.fieldToLong(fields[i++]);
		eventType = SQLUtils.fieldToString(fields[i++]);
		contactType = SQLUtils.fieldToString(fields[i++]);
		contactId = SQLUtils.fieldToLong(fields[i++]);
		eventDate = SQLUtils.fieldToDate(fields[i++]);
		amount = SQLUtils.fieldToDouble(fields[i++]);
		userId = SQLUtils.fieldToLong(fields[i++]);
		action = SQLUtils.fieldToString(fields[i++]);
		recipients = SQLUtils.fieldToString(fields[i++]);
		description = SQLUtils.fieldToString(fields[i++]);
		linkKey = SQLUtils.fieldToLong(fields[i++]);
		notes = SQLUtils.fieldToString(fields[i++]);
	}
	
	/**
	 * Any failure, including getting the connection, is logged and reported as false rather than
	 * thrown.
	 */
	public boolean write() {
		try {
			return write(CacheManager.getConnection());
		} catch (Exception e) {
			LogUtils.logException(e);
			return false;
		}
	}	
	
	/**
	 * Loaded lazily on first getUser call and then reused.
	 */
	private User user = null;
	
	public User getUser() {
		// A negative user id means no user, so no lookup is made and null is returned.
		if (user == null && userId >= 0)
			user = User.getUser(userId);
		
		return user;
	}
	
	public String getEventTypeDescription() {
		
		// A description already read from the row is kept; the template lookup runs only when it
		// is null.
		if (description == null) {
			Object paramValue = null;
			
			try {
				PreparedStatement statement = CacheManager.getPreparedStatement("EventHistory.GetDescription",
					"select description from message_template_keys where template_key = ?");
				
				statement.setString(1, eventType);
				Object[][] data = CacheManager.executePreparedQuery(statement);
				
				if (data != null && data.length > 0) {
					// Only the first matching template key row is used, and the result is cached
					// in description for later calls.
					description = SQLUtils.fieldToString(data[0][0]);
					
					return description;
				}
					
			} catch (SQLException e) {
				LogUtils.logException(e);
			}
		}
		
		return description;
	}
}
