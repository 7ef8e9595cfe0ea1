/*
 * Declares storage for mailbox folders: the generic repository operations, plus lookup of one
 * folder by id and listing of every folder.
 */
package za.co.galdafen.services.messaging;

import za.co.galdafen.modelling.model.Repository;

public interface MailboxFolderRepository<TT> extends
		Repository<MailboxFolder, TT> {

	MailboxFolder findByMailboxfolderbyId(String folderID) throws Exception;

	public MailboxFolder[] getAll() throws Exception;
}
