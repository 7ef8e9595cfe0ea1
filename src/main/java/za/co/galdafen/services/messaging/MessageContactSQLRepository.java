/*
 * Persists message contacts through named prepared statements from the base class's SQL adapter.
 * An insert binds the message UUID, type, optional contact id, address and name, then stores the
 * command's return value as the new row id. Read, update and delete are all keyed by that Long id.
 * Query rows must have exactly six columns in the order buildMessageContact reads them; any other
 * row maps to null.
 */
package za.co.galdafen.services.messaging;

import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import za.co.galdafen.ioc.Inject;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class MessageContactSQLRepository<TT> extends
		AbstractSQLRespository<MessageContact, Void> implements
		MessageContactRepository<Void> {

	@Inject
	public MessageContactSQLRepository(SqlRepositoryAdapter<Void> adapter) {
		super(adapter);
	}

	@Override
	public MessageContact create(Void key, MessageContact model)
			throws Exception {

		PreparedStatement s = null;
		SqlRepositoryAdapter adapter = this.adapterRef.get();
		s = adapter.getStatement("Services.InsertMessageContact");
		int idx = 1;
		// The UUID is bound as an object with Types.OTHER rather than as a string.
		s.setObject(idx++, model.getMessageId(), Types.OTHER);
		s.setString(idx++, model.getContactType());
		// A null contact id is bound as SQL NULL of type BIGINT, because setLong would throw
		// NullPointerException unboxing a null Long.
		if (model.getContactId() == null) {
			s.setNull(idx++, Types.BIGINT);
		} else {
			s.setLong(idx++, model.getContactId());
		}
		s.setString(idx++, model.getContactAddress());
		s.setString(idx++, model.getContactName());
		
		
		// The command's return value is converted with SQLUtils.fieldToLong and becomes the row
		// id; for example, a returned 42 gives messageContactId 42.
		final Object id = adapter.executePreparedCommand(s);
		model.setMessageContactId(SQLUtils.fieldToLong(id));

		return model;

	}

	@Override
	public MessageContact read(Object key) throws Exception {
		PreparedStatement s = null;
		MessageContact result = null;
		SqlRepositoryAdapter adapter = this.adapterRef.get();
		s = adapter.getStatement("Services.GetMessageContactByKey");
		// The key must be a Long: another type fails the cast, and null fails unboxing in setLong.
		s.setLong(1, (Long) key);
		Object[][] r = adapter.executePreparedQuery(s);
		// Only the first row is used; no rows gives null.
		if (r != null && r.length > 0) {
			result = buildMessageContact(r[0]);
		}
		return result;

	}

	@Override
	public MessageContact update(MessageContact model) throws Exception {
		PreparedStatement s = null;

		SqlRepositoryAdapter adapter = this.adapterRef.get();

		s = adapter.getStatement("Services.UpdateMessageContact");

		int idx = 1;
		s.setObject(idx++, model.getMessageId(), Types.OTHER);
		s.setString(idx++, model.getContactType());
		if (model.getContactId() == null) {
			s.setNull(idx++, Types.BIGINT);
		} else {
			s.setLong(idx++, model.getContactId());
		}
		s.setString(idx++, model.getContactAddress());
		// A blank name is stored as NULL and cleared on the model to match. The insert does not do
		// this.
		if (ValidationUtils.isBlank(model.getContactName())) {
			s.setString(idx++, null);
			model.setContactName(null);
		} else {
			s.setString(idx++, model.getContactName());
		}
		// The row id goes last, after the five data fields; a null id fails unboxing.
		s.setLong(idx, model.getMessageContactId());

		adapter.executePreparedCommand(s);
		return model;

	}

	public void delete(Object key) throws Exception {
		PreparedStatement s = null;

		SqlRepositoryAdapter adapter = this.adapterRef.get();

		s = adapter.getStatement("Services.DeleteMessageContact");
		s.setLong(1, (Long) key);

		adapter.executePreparedCommand(s);

	}

	@Override
	public void delete(MessageContact model) throws Exception {
		// Deletes by row id, so a model whose id was never set fails unboxing in setLong.
		delete(model.getMessageContactId());

	}

	public List<MessageContact> find(Map<String, Object> criteria)
			throws Exception {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public List<MessageContact> find(MessageContact model) throws Exception {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public Class<MessageContact> getModelClass() {
		return MessageContact.class;
	}

	@Override
	MessageContact[] readfromArray(Object[][] result) {
		final List<MessageContact> messageContacts = new ArrayList<MessageContact>();
		if (result != null && result.length > 0) {
			for (final Object[] o : result) {
				messageContacts.add(buildMessageContact(o));
			}
		}

		return messageContacts
				.toArray(new MessageContact[messageContacts.size()]);
	}

	private static MessageContact buildMessageContact(final Object[] o) {
		// A null row, or one of any other width, gives null instead of a contact, so arrays from
		// readfromArray can contain nulls.
		if (o == null || o.length != 6) {
			return null;
		}
		final MessageContact result = new MessageContact();
		// Column order: row id, message UUID, type, contact id, address, name.
		result.setMessageContactId(SQLUtils.fieldToLong(o[0]));
		result.setMessageId(SQLUtils.fieldToUUID(o[1]));
		result.setContactType(SQLUtils.fieldToString(o[2]));
		result.setContactId(SQLUtils.fieldToLong(o[3]));
		result.setContactAddress(SQLUtils.fieldToString(o[4]));
		result.setContactName(SQLUtils.fieldToString(o[5]));

		return result;
	}

}
