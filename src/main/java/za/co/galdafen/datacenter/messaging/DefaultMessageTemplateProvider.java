/*
 * Builds a message template by passing one new MessageBuilder through each registered callback in
 * the order they were added, then through an optional per-call callback, and returns the built
 * message. Callbacks are kept in a synchronized list that addCallback and removeCallback change.
 */
package za.co.galdafen.datacenter.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.services.messaging.MessageTemplateProvider;
import za.co.galdafen.services.messaging.MessagingException;

public class DefaultMessageTemplateProvider implements MessageTemplateProvider {
	
	/**
	 * Callbacks are applied in the order they were added, and a callback added twice runs twice.
	 */
	private List<Callback> callbacks = Collections.synchronizedList(new ArrayList<Callback>());

	@Override
	public Message getTemplate(Long practiceId, String eventType, String linkField) throws MessagingException {
		// Delegates with no extra callback. eventType is never passed on to any callback.
		return getTemplate(practiceId, eventType, linkField, null);
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.services.messaging.MessageTemplateProvider#getTemplate(java.lang.Long, java.lang.String, java.lang.String, za.co.galdafen.services.messaging.MessageTemplateProvider.Callback)
	 */
	@Override
	public Message getTemplate(Long practiceId, String eventType, String linkField, Callback callback) throws MessagingException {
		MessageBuilder builder = new MessageBuilder();
		// Every callback writes into the same builder and receives only practiceId and linkField.
		for (Callback c : callbacks)
			c.call(practiceId, linkField, builder);
		// The per-call callback runs last, after all registered callbacks.
		if (callback != null)
			callback.call(practiceId, linkField, builder);
		return builder.toMessage();
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.services.messaging.MessageTemplateProvider#getKeyDescription(java.lang.String)
	 */
	@Override
	public String getKeyDescription(String eventType) {
		// No key descriptions are provided
		return null;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.services.messaging.MessageTemplateProvider#addCallback(za.co.galdafen.services.messaging.MessageTemplateProvider.Callback)
	 */
	public void addCallback(Callback c) {
		callbacks.add(c);
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.services.messaging.MessageTemplateProvider#removeCallback(za.co.galdafen.services.messaging.MessageTemplateProvider.Callback)
	 */
	public void removeCallback(Callback c) {
		// List.remove drops only the first equal entry, so a callback added twice needs two
		// removals.
		callbacks.remove(c);
	}

}
