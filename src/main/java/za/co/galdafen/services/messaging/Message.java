/*
 * Describes a serializable message: sender, summary, MIME content and attachments, contacts (all
 * of them or only those of one type), the services that may or must handle it, and a table of
 * named values that callers read back as a type they choose.
 */
package za.co.galdafen.services.messaging;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.mail.internet.MimeBodyPart;

public interface Message extends Serializable{

	public abstract UUID getId();

	public abstract String getFrom();

	public abstract String getSummary();

	public abstract MimeBodyPart getContent();

	public abstract MimeBodyPart[] getAttachments();

	public abstract List<Contact> getContacts();

	public abstract boolean isServiceSupported(final String service);

	public abstract boolean isServiceRequired(final String service);

	public abstract List<String> getRequiredServices();

	public abstract List<String> getAllowedServices();

	public abstract Hashtable<String, Object> getValues();

	public abstract <T> T getValue(String name);

	public abstract List<Contact> getContacts(String type);

}
