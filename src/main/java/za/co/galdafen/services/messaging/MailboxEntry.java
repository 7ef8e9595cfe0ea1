package za.co.galdafen.services.messaging;

import java.util.Date;
import java.util.UUID;

import za.co.galdafen.modelling.model.Model;

/**
 * Entry in an e-mail mailbox
 * 
 */
public class MailboxEntry implements Model {

	private UUID messageId;
	private Long sourceId;
	private String serviceId;
	private Date created;
	private Date sent;
	private Message message;
	private String subject;
	private String folderId;
	/**
	 * Boxed Boolean; it stays null until set, and the repository unboxes it when writing.
	 */
	private Boolean sending;
	/**
	 * The repository identifies rows by messageId, not by this key.
	 */
	private Object key;
	
	/**
	 * Get the message ID
	 * 
	 * @return The message ID
	 */
	public final UUID getMessageId() {
		return messageId;
	}

	/**
	 * Set the message ID
	 * 
	 * @param messageId
	 *            The message ID to set
	 */
	public final void setMessageId(UUID messageId) {
		this.messageId = messageId;
	}

	/**
	 * Get the source ID
	 * 
	 * @return The source ID
	 */
	public final Long getSourceId() {
		return sourceId;
	}

	/**
	 * Set the source ID
	 * 
	 * @param sourceId
	 *            The source ID to set
	 */
	public final void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}

	public final Date getCreatedDate() {
		return created;
	}

	public final void setCreatedDate(Date created) {
		this.created = created;
	}

	public final Date getSentDate() {
		return sent;
	}

	public final void setSentDate(Date sent) {
		this.sent = sent;
	}

	public final Message getMessage() {
		return message;
	}

	public final void setMessage(Message message) {
		this.message = message;
	}

	public final String getSubject() {
		return subject;
	}

	public final void setSubject(String subject) {
		this.subject = subject;
	}

	public final String getFolderId() {
		return folderId;
	}

	public final void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	/**
	 * May return null when the sending flag has not been set.
	 */
	public final Boolean isSending() {
		return sending;
	}

	/**
	 * Get the service ID
	 * 
	 * @return The service ID
	 */
	public final String getServiceId() {
		return serviceId;
	}

	/**
	 * Set the service ID
	 * 
	 * @param serviceId
	 *            The service ID to set
	 */
	public final void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public final void setSending(Boolean sending) {
		this.sending = sending;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public void setKey(Object key) {
		this.key = key;		
	}

}
