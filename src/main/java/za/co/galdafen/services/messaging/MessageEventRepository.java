/*
 * Message event storage: the generic repository operations, plus lookup of one event by id and of
 * every event for one message.
 */
package za.co.galdafen.services.messaging;

import java.util.UUID;

import za.co.galdafen.modelling.model.Repository;

public interface MessageEventRepository<TT> extends
		Repository<MessageEvent, TT> {

	public MessageEvent findByEventId(Long eventId) throws Exception;

	public MessageEvent[] findByMessageId(UUID messageId) throws Exception;
}
