/*
 * Holds one contact linked to a message. Its fields are a row id, the message's UUID, a contact
 * type, an optional numeric contact id, and an address and name. The typed accessors are final.
 * key is a separate untyped value for the Model interface, and MessageContactSQLRepository never
 * sets it.
 */
package za.co.galdafen.services.messaging;

import java.util.UUID;

import za.co.galdafen.modelling.model.Model;

public class MessageContact implements Model {

	/**
	 * Filled from the value the insert command returns; read, update and delete are keyed by it.
	 */
	private Long messageContactId;
	private UUID messageId;
	private String contactType;
	/**
	 * Boxed so it can be null; the repository then binds SQL NULL for it.
	 */
	private Long contactId;
	private String contactAddress;
	private String contactName;
	private Object key;

	public final Long getMessageContactId() {
		return this.messageContactId;
	}

	public final void setMessageContactId(final Long messageContactId) {
		this.messageContactId = messageContactId;
	}

	public final UUID getMessageId() {
		return this.messageId;
	}

	public final void setMessageId(final UUID messageId) {
		this.messageId = messageId;
	}

	public final String getContactType() {
		return this.contactType;
	}

	public final void setContactType(final String contactType) {
		this.contactType = contactType;
	}

	public final Long getContactId() {
		return this.contactId;
	}

	public final void setContactId(final Long contactId) {
		this.contactId = contactId;
	}

	public final String getContactAddress() {
		return this.contactAddress;
	}

	public final void setContactAddress(final String contactAddress) {
		this.contactAddress = contactAddress;
	}

	public final String getContactName() {
		return this.contactName;
	}

	public final void setContactName(final String contactName) {
		this.contactName = contactName;
	}

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	

}
