/*
 * Stores message events through named prepared statements from the base class's SQL adapter,
 * binding a Long event id and a message UUID. Unlike contacts, the event id comes from the caller
 * on insert and is not read back. findByEventId passes its id to read. findByMessageId returns
 * every matching event, or null when none match. Rows must have exactly two columns, id then
 * message UUID; any other row maps to null.
 */
package za.co.galdafen.services.messaging;

import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import za.co.galdafen.ioc.Inject;
import za.co.galdafen.utils.SQLUtils;

public class MessageEventSQLRepository<TT> extends
		AbstractSQLRespository<MessageEvent, Void> implements
		MessageEventRepository<Void> {

	@Inject
	public MessageEventSQLRepository(SqlRepositoryAdapter<Void> adapter) {
		super(adapter);
	}

	@Override
	public MessageEvent findByEventId(Long eventId) throws Exception {
		return this.read(eventId);
	}

	@Override
	public MessageEvent[] findByMessageId(UUID messageId) throws Exception {
		Object[][] result;
		PreparedStatement s = null;

		SqlRepositoryAdapter adapter = this.adapterRef.get();
		s = adapter.getStatement("Services.GetMessageEventByMessageId");
		s.setObject(1, messageId, Types.OTHER);
		result = adapter.executePreparedQuery(s);
		if (result != null && result.length > 0) {
			// Every matching row is returned, in query order.
			return this.readfromArray(result);
		}
		// No rows gives null rather than an empty array, so callers must check for null.
		return null;
	}

	@Override
	public MessageEvent create(Void key, MessageEvent model) throws Exception {
		PreparedStatement s = null;

		SqlRepositoryAdapter adapter = this.adapterRef.get();

		s = adapter.getStatement("Services.InsertMessageEvent");

		int idx = 1;
		// The event id must be non-null because setLong unboxes it. The UUID is bound as an object
		// with Types.OTHER.
		s.setLong(idx++, model.getEventId());
		// This is the last parameter, so idx is not advanced.
		s.setObject(idx, model.getMessageId(), Types.OTHER);

		adapter.executePreparedCommand(s);
		return model;
	}

	@Override
	public MessageEvent read(Object key) throws Exception {
		PreparedStatement s = null;
		Object[][] r;
		MessageEvent result = null;
		SqlRepositoryAdapter adapter = this.adapterRef.get();
		s = adapter.getStatement("Services.GetMessageEventByKey");
		// The key must be a Long: another type fails the cast, and null fails unboxing.
		s.setLong(1, (Long) key);
		r = adapter.executePreparedQuery(s);
		// Only the first row is used; no rows gives null.
		if (r != null && r.length > 0) {
			result = buildEvent(r[0]);
		}
		return result;

	}

	@Override
	public MessageEvent update(MessageEvent model) throws Exception {
		PreparedStatement s = null;

		SqlRepositoryAdapter adapter = this.adapterRef.get();

		// Binds the same two values in the same order as the insert, so this statement must take
		// the event id first and the message id second.
		s = adapter.getStatement("Services.Update.MessageEvent");

		int idx = 1;
		s.setLong(idx++, model.getEventId());
		s.setObject(idx, model.getMessageId(), Types.OTHER);

		adapter.executePreparedCommand(s);
		return model;
	}

	public void delete(Object key) throws Exception {
		PreparedStatement s = null;

		SqlRepositoryAdapter adapter = this.adapterRef.get();

		s = adapter.getStatement("Services.DeleteMessageEvent");

		s.setLong(1, (Long) key);

		adapter.executePreparedCommand(s);

	}

	@Override
	public void delete(MessageEvent model) throws Exception {
		// Deletes by event id alone.
		this.delete(model.getEventId());

	}

	@Override
	public List<MessageEvent> find(MessageEvent model) throws Exception {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public List<MessageEvent> find(Map<String, Object> criteria)
			throws Exception {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public Class<MessageEvent> getModelClass() {
		return MessageEvent.class;
	}

	@Override
	MessageEvent[] readfromArray(Object[][] result) {
		final List<MessageEvent> messageEvents = new ArrayList<MessageEvent>();
		if (result != null && result.length > 0) {
			for (final Object[] o : result) {
				messageEvents.add((buildEvent(o)));
			}
		}

		return messageEvents.toArray(new MessageEvent[messageEvents.size()]);
	}

	private static MessageEvent buildEvent(final Object[] o) {
		// A null row, or one whose width is not 2, gives null, so arrays from readfromArray can
		// contain nulls.
		if (o == null || o.length != 2) {
			return null;
		}
		final MessageEvent e = new MessageEvent();
		e.setEventId(SQLUtils.fieldToLong(o[0]));
		e.setMessageId(SQLUtils.fieldToUUID(o[1]));
		return e;
	}

}
