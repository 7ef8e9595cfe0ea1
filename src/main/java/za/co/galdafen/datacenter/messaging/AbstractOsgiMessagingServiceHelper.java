/*
 * A base messaging helper for server-side message types that uses Properties objects as message
 * contexts. The messaging service, template provider, connection manager and variable manager are
 * injected through set methods, and most have unset methods that clear the field only for the
 * instance passed in. sendMessages takes the practice node from the context, sends the messages
 * for that practice through the messaging service, and wraps the caller's callback. After each
 * successful result, the wrapper writes an event history row to the practice's own database.
 * Subclasses supply the type name, the display name and getDisplayAddress.
 */
package za.co.galdafen.datacenter.messaging;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.services.messaging.AbstractMessagingHelper;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageEventHistoryProvider;
import za.co.galdafen.services.messaging.MessageTemplateProvider;
import za.co.galdafen.services.messaging.MessagingException;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.services.messaging.MessagingServiceHelper;
import za.co.galdafen.services.variables.VariableManager;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.INode;

public abstract class AbstractOsgiMessagingServiceHelper extends AbstractMessagingHelper<Properties> {
	private static final Logger LOG = Logger.getLogger(AbstractOsgiMessagingServiceHelper.class.getName());
	/**
	 * Recorded as the acting user on each event history row that sendMessages writes.
	 */
	protected static final long SYSTEM_USER_ID = -1L;
	private MessagingService messagingService;
	private MessageTemplateProvider templateProvider;
	private VariableManager<Properties> variableManager;
	protected ConnectionManager connectionManager;

	/**
	 * Subclasses pass a type and a display label, such as "email" and "Email" or "sms" and "SMS".
	 */
	protected AbstractOsgiMessagingServiceHelper(String type, String display) {
		super(type, display);
	}

	public MessageTemplateProvider getTemplateProvider() throws MessagingException {
		return templateProvider;
	}

	public MessagingService getMessagingService() throws MessagingException {
		return messagingService;
	}

	public void setMessagingService(MessagingService m) {
		messagingService = m;
	}

	public void unsetMessagingService(MessagingService m) {
		// The field is cleared only when Utils.equals matches the passed service with the current
		// one, so unbinding an old service after a new one is bound leaves the new one in place.
		if (Utils.equals(messagingService, m))
			messagingService = null;
	}

	public void setTemplateProvider(MessageTemplateProvider t) {
		templateProvider = t;
	}

	public void unsetTemplateProvider(MessageTemplateProvider t) {
		if (Utils.equals(templateProvider, t))
			templateProvider = null;
	}

	public void setConnectionManager(ConnectionManager cm) {
		connectionManager = cm;
	}

	protected void unsetConnectionManager(ConnectionManager cm) {
		if (Utils.equals(connectionManager, cm))
			connectionManager = null;
	}

	@Override
	protected Properties createSubContext(Properties parent, String context) {
		// The child uses parent as its defaults, so a key missing from the child is looked up in
		// parent. It is also stored in parent under the context name, so createSubContext(root,
		// "patient") can later be found as root.get("patient").
		Properties p = new Properties(parent);
		parent.put(context, p);
		return p;
	}

	/**
	 * @return the variableManager
	 */
	protected VariableManager<Properties> getVariableManager() throws MessagingException {
		return variableManager;
	}

	/**
	 * @param variableManager
	 *            the variableManager to set
	 */
	public void setVariableManager(VariableManager<Properties> variableManager) {
		this.variableManager = variableManager;
	}

	public MessageEventHistoryProvider<Properties> getHistoryProvider(String eventType) {
		throw new UnsupportedOperationException("Not implemented on server side");
	}

	@Override
	public Future<Outcome<UUID>> sendMessages(final Properties context, final String eventType, final MessageEventHistoryProvider<Properties> historyProvider,
			final MessagingService.Callback callback, final Message... messages) throws MessagingException {
		// The context must hold an INode under "practice"; if it is missing, practice is null and
		// the getLong call throws NullPointerException.
		final INode  practice = (INode)context.get("practice");
		final Long practiceId = practice.getLong("practiceId");
		// The future from the messaging service is returned unchanged, and the anonymous callback
		// below receives each result the service reports.
		return getMessagingService().send(practiceId, new MessagingService.Callback() {
			@Override
			public void call(Message message, Contact contact, Outcome<UUID> outcome, Throwable throwable) {
				// The caller's callback sees every result, failures included, before any history
				// is written.
				if (callback != null)
					callback.call(message, contact, outcome, throwable);
				// A non-null throwable marks a failed send, so no event history row is recorded
				// for it.
				if (throwable != null)
					return;
				Connection conn = null;
				try {
					conn = createConnection(practice);
					EventHistory eventHistory = new EventHistory();
					// A null contact still gives a row, with its contact type, key and detail left
					// null.
					String contactType = contact == null ? null : contact.getType();
					Long contactKey = contact == null ? null : contact.getKey();
					String contactDetail = contact == null ? null : getDisplayAddress(contact);
					String notes = historyProvider == null ? null : historyProvider.getNotes(context, contact);
					// The link key comes from the message's "linkKey" value and must be a Long, or
					// the cast throws ClassCastException.
					eventHistory.addEventHistory(conn, getMessagingServiceId(), eventType, contactType, contactKey, contactDetail, null, (Long)message.getValue("linkKey"), practiceId, SYSTEM_USER_ID, notes);
				} catch (SQLException e) {
					// SQL failures are logged at WARNING and swallowed, so they do not reach the
					// messaging service.
					LogUtils.logThrowable(LOG, Level.WARNING, e);
				} finally {
					try {
						if (conn != null) {
							conn.commit();
							conn.close();
							conn = null;
						}
					} catch (SQLException e) {
						LogUtils.logThrowable(LOG, Level.WARNING, e);
					}
				}
			}

			private Connection createConnection(INode  p) throws SQLException {
				// The practice node's "dataSet" value names the database to open, so each
				// practice's history is stored in its own data set.
				String dataSet = p.getString("dataSet");

				if (LOG.isLoggable(Level.FINEST))
					LOG.finest(String.format("Creating connection to database %s", dataSet));
				// connectionManager is read when the callback runs, not when send is called, so it
				// must still be bound at that time.
				return connectionManager.createConnection(dataSet);
			}

		}, messages);
	}

	@Override
	public <TT> Message[] buildMessages(Properties context, MessagingServiceHelper.ContactProvider<Properties, TT> contactProvider, MessagingServiceHelper.AttachmentProvider<Properties, TT> attachmentProvider,
			String eventType, TT... linkKeys) throws MessagingException {
		throw new UnsupportedOperationException("Not Implemented!");
	}

}
