/*
 * Holds a message event: a Long event id, the UUID of the message it belongs to, and an untyped
 * Model key that MessageEventSQLRepository never sets.
 */
package za.co.galdafen.services.messaging;

import java.util.UUID;

import za.co.galdafen.modelling.model.Model;

public class MessageEvent implements Model {

	private Long eventId;
	private UUID messageId;
	private Object key;

	public final Long getEventId() {
		return this.eventId;
	}

	public final void setEventId(final Long eventId) {
		this.eventId = eventId;
	}

	public final UUID getMessageId() {
		return this.messageId;
	}

	public final void setMessageId(final UUID messageId) {
		this.messageId = messageId;
	}

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}
	
	

}
