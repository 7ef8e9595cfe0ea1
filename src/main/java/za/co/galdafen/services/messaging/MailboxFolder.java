/*
 * Describes a mailbox folder by id and name. The FOLDER enum supplies the two known folder codes,
 * "outbox" and "sent". MailboxEntrySQLRepository.findByFolder binds those codes as the folder
 * parameter in its query.
 */
package za.co.galdafen.services.messaging;

import za.co.galdafen.modelling.model.Model;

/**
 * Mailbox folder that contains messages
 * 
 *
 */
public class MailboxFolder implements Model {
	public static final String FOLDER_OUTBOX = "outbox";
	public static final String FOLDER_SENT = "sent";

	public enum FOLDER {
		OUTBOX(FOLDER_OUTBOX),SENT(FOLDER_SENT);
		
		private String type;

		/**
		 * Get the code associated with the folder
		 * @return The folder code
		 */
		public String getCode() {
			// Returns the matching FOLDER_OUTBOX or FOLDER_SENT string constant.
			return type;
		}
		
		FOLDER(String type) {
			this.type = type;
		}
	}

	private String folderId;
	private String folderName;

	public final String getFolderId() {
		return folderId;
	}

	public final void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public final String getFolderName() {
		return folderName;
	}

	public final void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	@Override
	public Object getKey() {
		return  null;
	}

	@Override
	public void setKey(Object key) {
	}

}
