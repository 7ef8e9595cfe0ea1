package za.co.galdafen.services.messaging;

import java.util.UUID;

import za.co.galdafen.modelling.model.Repository;

/**
 * Mailbox entry repository
 * 
 */
public interface MailboxEntryRepository<TT> extends Repository<MailboxEntry, TT> {

	/**
	 * @param sending 
	 * @return Array of MailboxEntry that satisfied the given criterion
	 * @throws Exception 
	 */
	MailboxEntry[] findBySending(boolean sending) throws Exception;

	/**
	 * @param uuid
	 * @return MailboxEntry 
	 * @throws Exception
	 */
	MailboxEntry findByMessageId(UUID uuid) throws Exception;

	/**
	 * @param folder
	 * @return Array of MailboxEntry in the given folder
	 * @throws Exception
	 */
	MailboxEntry[] findByFolder(MailboxFolder.FOLDER folder) throws Exception;

}
