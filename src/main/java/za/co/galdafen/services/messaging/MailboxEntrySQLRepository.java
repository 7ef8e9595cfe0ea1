/*
 * Persists MailboxEntry objects through named prepared statements taken from the inherited
 * adapterRef. Rows come back as Object arrays in a fixed column order: message id, source id,
 * service id, created, sent, serialized message, subject, folder id, sending. readFromArray relies
 * on that order, and create binds its parameters 1 to 9 in the same order. The message id is the
 * row key for read and delete. The Message object is stored as bytes made by
 * Utils.objectToByteArray and rebuilt with Utils.toObject. The repository's key type is Void, so
 * the key argument to create is ignored.
 */
package za.co.galdafen.services.messaging;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.ioc.Inject;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * SQL repository for MailboxEntry repository
 * 
 */
public class MailboxEntrySQLRepository extends AbstractSQLRespository<MailboxEntry, Void> implements MailboxEntryRepository<Void> {
	private static final Logger LOG = Logger.getLogger(MailboxEntrySQLRepository.class.getName());
	
	public MailboxEntrySQLRepository() {
		this(null);
	}

	@Inject
	public MailboxEntrySQLRepository(SqlRepositoryAdapter<Void> adapter) {
		super(adapter);
	}

	@Override
	public MailboxEntry create(Void key, final MailboxEntry model) throws Exception {
		// The raw adapter type is obtained from the reference on each call, not cached.
		SqlRepositoryAdapter adapter = adapterRef.get();
		PreparedStatement statement = adapter.getStatement("Services.InsertMessage");
		// The UUID is bound with Types.OTHER and passed to the driver without conversion.
		statement.setObject(1, model.getMessageId(), Types.OTHER);
		statement.setLong(2, model.getSourceId());
		statement.setString(3, model.getServiceId());
		statement.setDate(4, SQLUtils.utilDateToSqlDate(model.getCreatedDate()));
		statement.setDate(5, SQLUtils.utilDateToSqlDate(model.getSentDate()));
		statement.setBytes(6, Utils.objectToByteArray(model.getMessage()));
		statement.setString(7, model.getSubject());
		statement.setString(8, model.getFolderId());
		statement.setBoolean(9, model.isSending());
		adapter.executePreparedCommand(statement);

		return model;
	}

	public void delete(MailboxEntry model) throws Exception {
		// Deletes by the entry's message id, not by the value held in its Model key.
		delete(model.getMessageId());
	}

	public void delete(Object key) throws Exception {
		SqlRepositoryAdapter adapter = adapterRef.get();
		PreparedStatement statement = adapter.getStatement("Services.DeleteMessage");
		statement.setObject(1, key, Types.OTHER);
		adapter.executePreparedCommand(statement);
	}

	public List<MailboxEntry> find(MailboxEntry modal) throws Exception {
		throw new UnsupportedOperationException("Method not impletemented yet");
	}

	public List<MailboxEntry> find(Map<String, Object> properties) throws Exception {
		throw new UnsupportedOperationException("Method not impletemented yet");
	}

	@Override
	public MailboxEntry findByMessageId(UUID uuid) throws Exception {
		// Same as read, so it returns null when no row matches.
		return read(uuid);
	}

	@Override
	public MailboxEntry[] findBySending(boolean sending) throws Exception {
		SqlRepositoryAdapter adapter = adapterRef.get();
		PreparedStatement statement = adapter.getStatement("Services.GetMessagesByStatus");
		statement.setBoolean(1, sending);
		Object[][] result = adapter.executePreparedQuery(statement);
		// A null or empty result gives an empty array, never null.
		return ((result != null) && (result.length > 0)) ? readfromArray(result) : new MailboxEntry[0];
	}

	public Class<MailboxEntry> getModelClass() {
		return MailboxEntry.class;
	}

	public MailboxEntry read(Object key) throws Exception {
		SqlRepositoryAdapter adapter = adapterRef.get();
		PreparedStatement statement = adapter.getStatement("Services.GetMessageByKey");
		statement.setObject(1, key, Types.OTHER);
		Object[][] result = adapter.executePreparedQuery(statement);
		// Only the first returned row is mapped. With no rows the result is null.
		return ((result != null) && (result.length > 0)) ? readFromArray(result[0]) : null;
	}

	public MailboxEntry update(MailboxEntry model) throws Exception {
		SqlRepositoryAdapter adapter = adapterRef.get();
		PreparedStatement statement = adapter.getStatement("Services.UpdateMessage");
		// The bind order differs from create: the message id comes last, as parameter 7, and the
		// source and service ids are not rewritten.
		statement.setDate(1, SQLUtils.utilDateToSqlDate(model.getCreatedDate()));
		statement.setDate(2, SQLUtils.utilDateToSqlDate(model.getSentDate()));
		statement.setBytes(3, Utils.objectToByteArray(model.getMessage()));
		statement.setString(4, model.getSubject());
		statement.setString(5, model.getFolderId());
		statement.setBoolean(6, model.isSending());
		statement.setObject(7, model.getMessageId(), Types.OTHER);
		adapter.executePreparedCommand(statement);

		return model;
	}

	@Override
	public MailboxEntry[] findByFolder(MailboxFolder.FOLDER folder) throws Exception {
		// Rejected here because folder.getCode() would otherwise fail with a NullPointerException.
		if (folder == null) throw new MessagingException("Null folder specified for lookup");
		SqlRepositoryAdapter adapter = adapterRef.get();
		PreparedStatement statement = adapter.getStatement("Services.GetMessagesByFolder");
		statement.setString(1, folder.getCode());
		// readfromArray turns a null query result into an empty array.
		return readfromArray(adapter.executePreparedQuery(statement));
	}
	
	/**
	 * Reads column 5, the message bytes, last, so that a failure there still leaves every other
	 * field filled in.
	 */
	private static final MailboxEntry readFromArray(Object[] current) {
		MailboxEntry model = new MailboxEntry();
		
		model.setMessageId(SQLUtils.fieldToUUID(current[0]));
		model.setSourceId(SQLUtils.fieldToLong(current[1]));
		model.setServiceId(SQLUtils.fieldToString(current[2]));
		model.setCreatedDate(SQLUtils.fieldToDate(current[3]));
		model.setSentDate(SQLUtils.fieldToDate(current[4]));
		model.setSubject(SQLUtils.fieldToString(current[6]));
		model.setFolderId(SQLUtils.fieldToString(current[7]));
		model.setSending(SQLUtils.fieldToBoolean(current[8]));
		
		// If deserialization throws IOException or ClassNotFoundException, the warning is logged,
		// the entry keeps a null message, and it is still returned.
		try {
			model.setMessage((Message) Utils.toObject(SQLUtils.fieldToByteArray(current[5])));
		} catch (IOException e) {
			LogUtils.logThrowable(LOG, Level.WARNING, e);
		} catch (ClassNotFoundException e) {
			LogUtils.logThrowable(LOG, Level.WARNING, e);
		}
		
		return model;
	}

	/* (non-Javadoc)
	 * @see za.co.galdafen.services.messaging.AbstractSQLRespository#readfromArray(java.lang.Object[][])
	 */
	@Override
	MailboxEntry[] readfromArray(Object[][] result) {
		// Rows are mapped one by one in query order. Null or empty input yields a zero-length
		// array.
		List<MailboxEntry> models = new ArrayList<MailboxEntry>();
		if((result != null) && (result.length > 0)) {
			for(int i = 0;i < result.length;i++) {
				models.add(readFromArray(result[i]));
			}
		} 
		return models.toArray(new MailboxEntry[models.size()]);
	}

}
