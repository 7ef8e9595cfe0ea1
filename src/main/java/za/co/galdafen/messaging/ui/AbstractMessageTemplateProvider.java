/*
 * Base class for message template providers that keeps templates in the database as JSON, through
 * prepared statements whose SQL text is looked up by key in Strings. Subclasses call
 * getTemplatePrototype to load the stored "email" template and to let an optional callback edit it
 * through a MessageBuilder. They call storeTemplate to save whatever message they end up with. Any
 * database or JSON error is wrapped in MessagingException, except in getKeyDescription, which logs
 * the error and falls back to the key itself.
 */
package za.co.galdafen.messaging.ui;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;

import java.sql.PreparedStatement;
import java.util.logging.Level;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.services.messaging.CancellationException;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.services.messaging.MessageJson;
import za.co.galdafen.services.messaging.MessageTemplateProvider;
import za.co.galdafen.services.messaging.MessagingException;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public abstract class AbstractMessageTemplateProvider implements
		MessageTemplateProvider {

	static {
		// Registers the Message JSON handling once, when the class loads, before any template is
		// written or read.
		MessageJson.register();
	}

	public Message getTemplate(Long practiceId, String viewKey, String documentType)
			throws MessagingException, CancellationException {
		
		// The three-argument form is the four-argument getTemplate with no callback.
		return getTemplate(practiceId, viewKey, documentType, null);
	}

	protected void storeTemplate(Long practiceId, String viewKey, String deliveryType,
			String documentType, Message message) throws MessagingException {
		try {

			PreparedStatement statement = CacheManager.getPreparedStatement(
					"TemplateProvider.InsertTemplate", Strings
							.getString("TemplateProvider.InsertTemplate"));
			// The binding order of practice, delivery type, document type, view key, then JSON
			// must match the InsertTemplate SQL.
			statement.setLong(1, practiceId);
			statement.setString(2, deliveryType);
			statement.setString(3, documentType);
			statement.setString(4, viewKey);
			statement.setString(5, JsonWriter.toJson(message));
			CacheManager.executePreparedQuery(statement);
			
		} catch (Exception e) {
			throw new MessagingException(e);
		}

	}

	protected Message getStoredTemplate(Long practiceId, String deliveryType,
			String documentType) throws MessagingException {
		try {
			PreparedStatement statement = CacheManager.getPreparedStatement(
					"TemplateProvider.GetTemplate", Strings
							.getString("TemplateProvider.GetTemplate"));
			statement.setLong(1, practiceId );
			statement.setString(2, deliveryType);
			statement.setString(3, documentType);
			// Reads one scalar string, the stored JSON, and turns it back into a Message.
			String templateString = (String) CacheManager
					.executePreparedScalar(statement);

			Message typeMessage = (Message) JsonReader
					.toJava(templateString);
			return typeMessage;
		} catch (Exception e) {
			throw new MessagingException(e);
		}

	}
	
	public String getKeyDescription(String key){
		String result = null;
		
		try {
			PreparedStatement statement = CacheManager.getPreparedStatement(
					"TemplateProvider.GetTemplateKeyDescription", Strings
							.getString("TemplateProvider.GetTemplateKeyDescription"));
			statement.setString(1, key);
			
			result = (String) CacheManager.executePreparedScalar(statement);
		} catch (Exception e) {
			LogUtils.logThrowable(Level.WARNING, e);
					
		}
		
		// When the lookup fails or finds nothing, the key itself is returned as its description.
		return Utils.coallesce(result, key);
	}

	protected final Message getTemplatePrototype(Long practiceId, String documentType,
			Callback callback) throws CancellationException,
			MessagingException {

		// Always reads the "email" delivery type, whatever the subclass.
		Message result = getStoredTemplate(practiceId, "email", documentType);

		// The callback runs only when a stored template exists; it edits a builder copy, and the
		// rebuilt message replaces the loaded one.
		if (callback != null && result != null) {
			MessageBuilder builder = MessageBuilder.create(result);
			callback.call(practiceId, documentType, builder);
			result = builder.toMessage();
		}

		return result;
	}

}
