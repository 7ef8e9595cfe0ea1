/*
 * Builds immutable-looking messages from mutable state. Callers set the sender, summary, raw
 * content with its type, contacts, allowed and required services, attachments and named values,
 * and toMessage then copies all of it into a fresh MessageImpl. create runs the other way, loading
 * an existing message back into a builder so it can be changed and rebuilt. MessageImpl serializes
 * its MIME parts by hand, because MimeBodyPart itself is not Serializable.
 */
package za.co.galdafen.services.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.mail.internet.MimeBodyPart;

import za.co.galdafen.utils.Utils;

public class MessageBuilder {

	/**
	 * toMessage fills these package-visible fields directly. The getters return copies of the
	 * sets, lists and value table, so callers cannot change the message through them.
	 */
	static protected final class MessageImpl implements Message {

		private static final long serialVersionUID = 1L;
		String from;
		String summary;
		/**
		 * Transient because MimeBodyPart is not Serializable; writeObject and readObject carry it
		 * as raw MIME bytes.
		 */
		transient MimeBodyPart content;
		/**
		 * Set when the object is constructed and serialized with the default fields, so a
		 * deserialized message keeps its original id.
		 */
		UUID id = UUID.randomUUID();
		Hashtable<String, Object> context = new Hashtable<String, Object>();
		Set<String> allowedServices = new HashSet<String>();
		Set<String> requiredServices = new HashSet<String>();
		/**
		 * Written by hand like content. Field initializers do not run on deserialization, so
		 * readObject has to assign this list itself.
		 */
		transient List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();
		public List<Contact> contacts = new ArrayList<Contact>();

		@Override
		public UUID getId() {
			return id;
		}

		@Override
		public String getFrom() {
			return from;
		}

		@Override
		public String getSummary() {
			return summary;
		}

		@Override
		public MimeBodyPart getContent() {
			return content;
		}

		@Override
		public MimeBodyPart[] getAttachments() {
			// Returns a fresh array, but the parts in it are the same objects the message holds.
			return attachments.toArray(new MimeBodyPart[attachments.size()]);
		}

		@Override
		public List<Contact> getContacts() {
			return new ArrayList<Contact>(this.contacts);
		}

		@Override
		public boolean isServiceSupported(final String service) {
			// An empty allowed set means any service is supported. With {} every name gives true;
			// with {email}, only email does.
			return this.allowedServices.size() == 0
					|| this.allowedServices.contains(service);
		}

		@Override
		public boolean isServiceRequired(final String service) {
			return this.requiredServices.contains(service);
		}

		@Override
		public String toString() {
			return "MessageImpl [summary=" + summary + ", content=" + content
					+ ", allowedServices=" + allowedServices
					+ ", requiredServices=" + requiredServices
					+ ", attachments=" + attachments + ", contacts=" + contacts
					+ "]";
		}

		@Override
		public List<String> getRequiredServices() {
			return new ArrayList<String>(this.requiredServices);
		}

		@Override
		public List<String> getAllowedServices() {
			return new ArrayList<String>(this.allowedServices);
		}

		private void writeObject(final ObjectOutputStream stream)
				throws IOException {
			// This write order is the stream format: default fields, then content, then the
			// attachment count, then each attachment. readObject must read in exactly this order.
			stream.defaultWriteObject();
			writeBodyPart(stream, this.content);
			stream.writeInt(this.attachments.size());
			for (final MimeBodyPart part : this.attachments) {
				writeBodyPart(stream, part);
			}
		}

		private static void writeBodyPart(final ObjectOutputStream stream,
				final MimeBodyPart part) throws IOException {
			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream(512);
				// A null part is written as length 0 with no bytes, and readBodyPart turns that
				// back into null.
				if (part != null) {
					part.writeTo(baos);
				}
				stream.writeInt(baos.size());
				stream.write(baos.toByteArray());
			} catch (final javax.mail.MessagingException ex) {
				// MIME errors are wrapped here because the serialization hooks can only throw
				// IOException.
				throw new IOException(ex);
			} finally {
				if (baos != null) {
					baos.close();
				}
			}
		}

		private void readObject(final ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			in.defaultReadObject();
			this.content = readBodyPart(in);
			// For example, the values int 0, int 1, int 5 followed by 5 bytes give null content
			// and one attachment.
			final int len = in.readInt();
			final List<MimeBodyPart> attachment = new ArrayList<MimeBodyPart>();
			for (int i = 0; i < len; i++) {
				attachment.add(readBodyPart(in));
			}
			this.attachments = attachment;
		}

		private static MimeBodyPart readBodyPart(final ObjectInputStream in)
				throws IOException {
			byte[] bytes;
			MimeBodyPart part = null;
			final int count = in.readInt();
			// A count of 0 gives null. Otherwise exactly count bytes are read and parsed as one
			// MIME part.
			if (count > 0) {
				bytes = new byte[count];
				in.readFully(bytes);
				final ByteArrayInputStream bais = new ByteArrayInputStream(
						bytes);
				try {
					part = new MimeBodyPart(bais);
				} catch (final javax.mail.MessagingException ex) {
					throw new IOException(ex);
				} finally {
					bais.close();
				}
			}
			return part;
		}

		@Override
		public Hashtable<String, Object> getValues() {
			return new Hashtable<>(this.context);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T getValue(String name) {
			// Unchecked cast: if the caller expects the wrong type, ClassCastException is thrown
			// at the caller's assignment, not here. A missing name gives null.
			return (T) this.context.get(name);
		}

		@Override
		public List<Contact> getContacts(String type) {
			final List<Contact> c = new ArrayList<>();
			for (final Contact contact : this.contacts) {
				// Keeps contacts whose type matches according to Utils.equals. The result is a new
				// list, which is empty when nothing matches.
				if (Utils.equals(contact.getType(), type)) {
					c.add(contact);
				}
			}
			return c;
		}

	}

	private String from;
	private String summary;

	/**
	 * Raw content paired with contentType; it becomes a MIME part only when toMessage runs.
	 */
	private Object content;

	private String contentType;

	private List<Contact> contacts = new ArrayList<Contact>();

	private Set<String> allowedServices = new HashSet<String>();

	private Set<String> requiredServices = new HashSet<String>();

	private List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();

	private Hashtable<String, Object> context = new Hashtable<String, Object>();

	/**
	 * The content part is unpacked into its object and its type so that toMessage can build a
	 * fresh part from them. Any failure, including one while reading MIME content, is rethrown as
	 * MessagingException.
	 */
	public static MessageBuilder create(final Message message)
			throws MessagingException {
		try {
			final MessageBuilder builder = new MessageBuilder();
			builder.allowedServices.addAll(message.getAllowedServices());
			builder.requiredServices.addAll(message.getRequiredServices());
			builder.contacts.addAll(message.getContacts());
			builder.content = message.getContent() == null ? null : message
					.getContent().getContent();
			builder.contentType = message.getContent() == null ? null : message
					.getContent().getContentType();
			builder.summary = message.getSummary();
			builder.from = message.getFrom();
			// Replaces the builder's own table with the one getValues returns, so later setValue
			// calls write into that table.
			builder.context = message.getValues();

			final MimeBodyPart[] attachments = message.getAttachments();
			if (attachments != null) {
				// The same MimeBodyPart objects are shared with the source message; only the list
				// holding them is new.
				builder.attachments.addAll(Arrays.asList(attachments));
			}

			return builder;
		} catch (final Exception ex) {
			throw new MessagingException(ex);
		}
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSummary(String s) {
		this.summary = s;
	}

	/**
	 * Replaces every contact. Duplicates are kept, since contacts is a list.
	 */
	public void setContacts(final Contact... contacts) {
		this.contacts.clear();
		addContacts(contacts);
	}

	public void addContacts(final Contact... contacts) {
		for (final Contact c : contacts) {
			this.contacts.add(c);
		}
	}

	/**
	 * Clears only the allowed set. Names that addRequiredServices copied into it are removed too,
	 * while requiredServices is left as it was.
	 */
	public void setAllowedServices(final String... services) {
		this.allowedServices.clear();
		addAllowedServices(services);

	}

	public void addAllowedServices(final String... services) {
		for (final String s : services) {
			this.allowedServices.add(s);
		}
	}

	/**
	 * Clears only the required set; names already copied into allowedServices stay there. For
	 * example, setRequiredServices("a") then setRequiredServices("b") leaves required {b} and
	 * allowed {a, b}.
	 */
	public void setRequiredServices(final String... services) {
		this.requiredServices.clear();
		addRequiredServices(services);
	}

	/**
	 * Each required service is also made allowed. This makes the allowed set non-empty, so any
	 * service not listed stops being supported.
	 */
	public void addRequiredServices(final String... services) {
		for (final String s : services) {
			this.requiredServices.add(s);
			this.allowedServices.add(s);
		}
	}

	/**
	 * The type comes first and the content second; toMessage uses the two together.
	 */
	public void setContent(String type, final Object content) {
		this.content = content;
		this.contentType = type;
	}

	/**
	 * Builds the part at once through AttachmentHelper, so a bad type or bad content fails here
	 * rather than in toMessage.
	 */
	public void addAttachment(final String type, final String description,
			final Object content) throws Exception {
		addAttachment(buildBodyPart(type, description, content));
	}

	private MimeBodyPart buildBodyPart(final String type,
			final String description, final Object content)
			throws MessagingException {
		final AttachmentHelper helper = new AttachmentHelper();
		return helper.createAttachment(description, type, content);
	}

	public void addAttachment(final MimeBodyPart part) {
		this.attachments.add(part);
	}

	/**
	 * Each call gives a new MessageImpl with its own copies of the sets, lists and value table, so
	 * later builder changes do not reach it. Content is rebuilt from content and contentType with
	 * no description, and null content gives a message with null content.
	 */
	public Message toMessage() throws MessagingException {
		try {
			final MessageImpl message = new MessageImpl();
			message.from = this.from;
			message.allowedServices = new HashSet<String>(this.allowedServices);
			message.requiredServices = new HashSet<String>(
					this.requiredServices);
			message.summary = this.summary;
			message.content = this.content == null ? null : buildBodyPart(
					this.contentType, null, this.content);
			message.attachments = new ArrayList<MimeBodyPart>(this.attachments);
			message.contacts = new ArrayList<Contact>(this.contacts);
			message.context = new Hashtable<String, Object>(this.context);

			return message;
		} catch (final Exception ex) {
			throw new MessagingException(ex);
		}
	}

	@Override
	public String toString() {
		return "MessageBuilder [summary=" + summary + ", content=" + content
				+ ", contentType=" + contentType + ", contacts=" + contacts
				+ ", allowedServices=" + allowedServices
				+ ", requiredServices=" + requiredServices + ", attachments="
				+ attachments + "]";
	}

	/**
	 * Hashtable rejects null keys and values, so a null name or value throws NullPointerException.
	 */
	public void setValue(String name, Object value) {
		this.context.put(name, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(String name) {
		return (T) this.context.get(name);
	}

}
