/*
 * Stores mailbox folders through named prepared statements taken from the SQL adapter that the
 * base class holds in adapterRef. Each operation fetches the adapter, binds the folder id and name
 * as strings, and runs the statement as a command or a query. Query rows become folders through
 * readfromArray, which reads the id from column 0 and the name from column 1.
 * findByMailboxfolderbyId passes its id to read, which returns the folder from the first row or
 * null when no row comes back.
 */
package za.co.galdafen.services.messaging;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import za.co.galdafen.ioc.Inject;
import za.co.galdafen.utils.SQLUtils;

public class MailboxFoldersSQLRepository<TT> extends
		AbstractSQLRespository<MailboxFolder, Void> implements MailboxFolderRepository<Void> {

	
	@Inject
	public MailboxFoldersSQLRepository(SqlRepositoryAdapter<Void> adapter) {
		super(adapter);
	}
	
	@Override
	public MailboxFolder create(Void key, MailboxFolder model) throws Exception {
		PreparedStatement s;	
		
		SqlRepositoryAdapter adapter = this.adapterRef.get();
		
		s = adapter.getStatement("Services.InsertMailboxFolder");	
		// Parameter 1 is the folder id and parameter 2 the name. The model is returned as given,
		// and no generated key is read back.
		s.setString(1, model.getFolderId());		
		s.setString(2, model.getFolderName());
		adapter.executePreparedCommand(s);
		return model;
	}

	@Override
	public void delete(MailboxFolder model) throws Exception {
		// Deletion is keyed by folder id alone, so the model's other fields play no part.
		delete(model.getFolderId());
	}

	public void delete(Object key) throws Exception{
		PreparedStatement s;	
		
		SqlRepositoryAdapter adapter = this.adapterRef.get();
		
		s = adapter.getStatement("Services.DeleteMailboxFolder");	
		// The key must be a String folder id; a key of any other type fails the cast with
		// ClassCastException.
		s.setString(1, (String) key);

		adapter.executePreparedCommand(s);
	}

	public List<MailboxFolder> find(Map<String, Object> criteria) throws Exception {
		throw new UnsupportedOperationException("Method not impletemented yet");
	}

	@Override
	public List<MailboxFolder> find(MailboxFolder model) throws Exception {
		throw new UnsupportedOperationException("Method not impletemented yet");
	}

	@Override
	public MailboxFolder findByMailboxfolderbyId(String folderID)
			throws Exception {
		return read(folderID);
	}

	public Class<MailboxFolder> getModelClass() {
		return MailboxFolder.class;
	}

	@Override
	public MailboxFolder read(Object key) throws Exception {
		
		PreparedStatement s;	
		Object[][] result;
		
		SqlRepositoryAdapter adapter = this.adapterRef.get();
		
		s = adapter.getStatement("Services.GetMailboxfolderbyId");	
		s.setString(1, (String) key);
		
		result = adapter.executePreparedQuery(s);		
		
		// All rows are converted but only the first is returned; a null or empty result gives
		// null.
		if (result != null && result.length > 0) {
			return this.readfromArray(result)[0];
		}
		return null;
	}

	@Override
	public MailboxFolder update(MailboxFolder model) throws Exception {
		PreparedStatement s;	
		
		SqlRepositoryAdapter adapter = adapterRef.get();
		
		s = adapter.getStatement("Services.UpdateMailboxFolder");		
		// Unlike the insert, the name is bound first and the id second, so these positions must
		// follow the update statement's parameter order.
		s.setString(1, model.getFolderName());
		s.setString(2, model.getFolderId());
		
		adapter.executePreparedCommand(s);
		return model;
	}

	@Override
	MailboxFolder[] readfromArray(Object[][] result) {
		
		ArrayList<MailboxFolder> list = new ArrayList<MailboxFolder>();
		
		// Rows map one to one and in order to folders, so an empty result gives an empty array.
		for (Object[] o : result) {
			list.add(readfromArray(o));
		}
		
		return list.toArray(new MailboxFolder[list.size()]);
	}
	
	/**
	 * Needs at least two columns: the id at index 0 and the name at index 1, each converted with
	 * SQLUtils.fieldToString.
	 */
	private static MailboxFolder readfromArray(Object[] o){
	
		MailboxFolder p = new MailboxFolder();
	
		p.setFolderId(SQLUtils.fieldToString(o[0]));
		p.setFolderName(SQLUtils.fieldToString(o[1]));

		return p;
	}

	@Override
	public MailboxFolder[] getAll() throws Exception  {
		PreparedStatement s;	
		
		SqlRepositoryAdapter adapter = adapterRef.get();
		
		s = adapter.getStatement("Services.GetAllMailboxFolders");	
		// Returns every folder row the query yields, in the order the query returns them.
		return readfromArray(adapter.executePreparedQuery(s));

	}

}
