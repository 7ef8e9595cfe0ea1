/*
 * Gets email templates by showing the EmailPane dialog on the Swing thread, prefilled with a
 * prototype template. The prototype is the stored template, or one built from the practice's email
 * settings when none is stored. When the user confirms, the message is stored as the new template
 * and returned. When the dialog gives back no message, nothing is stored and CancellationException
 * is thrown. Stored copies keep only cc and bcc contacts, and account statements are never stored,
 * so each statement starts again from the settings.
 */
package za.co.galdafen.messaging.ui;

import java.util.List;

import javax.mail.internet.MimeBodyPart;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.services.messaging.CancellationException;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.EmailSettings;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.services.messaging.MessageTemplateProvider;
import za.co.galdafen.services.messaging.MessagingException;

public class EmailMessageTemplateProvider extends
		AbstractMessageTemplateProvider {

	private static final String TO = "to";
	private static final String CC = "cc";
	private static final String BCC = "bcc";
	private static final String ACCOUNT_STATEMENT = "account.statement";
	/**
	 * Set inside the Runnable and read once safeInvokeAndWait returns, so the read depends on the
	 * dialog having finished by then.
	 */
	private EmailPane pane;

	@Override
	public Message getTemplate(Long practiceId, final String viewKey,
			String documentType, Callback callback)
			throws CancellationException, MessagingException {

		final Message prototype = getTemplatePrototype(practiceId,
				documentType, callback);
		final Practice practice = Practice.getPractice(practiceId);

		Application.safeInvokeAndWait(new Runnable() {

			@Override
			public void run() {

				// The dialog opens on "to" unless the prototype has exactly one contact, whose
				// type is used instead; a prototype with one "bcc" contact opens on bcc.
				String contactType = TO;
				if (prototype != null && prototype.getContacts() != null
						&& prototype.getContacts().size() == 1) {
					contactType = prototype.getContacts().get(0).getType();
				}

				pane = EmailPane.showDialog(Application.getInstance()
						.getApplicationFrame(), viewKey, practice.getEmail(),
						prototype, contactType);
			}

		});

		Message message = pane.getMessage();
		// A null message from the pane is treated as the user cancelling.
		if (message != null) {
			storeTemplate(practiceId, viewKey, "email", documentType, message);
			return message;
		} else {
			throw new CancellationException();
		}

	}

	@Override
	protected Message getStoredTemplate(Long practiceId, String deliveryType,
			String documentType) throws MessagingException {
		Message result = super.getStoredTemplate(practiceId, deliveryType,
				documentType);
		// No stored template means the practice's email settings supply one.
		if (result == null) {
			result = getTemplateFromSettings(practiceId, documentType);
		}
		return result;
	}

	@Override
	protected void storeTemplate(Long practiceId, String viewKey, String deliveryType,
			String documentType, Message message) throws MessagingException {

		if (shouldStoreTemplate(documentType)) {
			// Builds a reduced copy rather than storing the message as given: services, content,
			// sender and summary are kept, but only cc and bcc contacts.
			MessageBuilder builder = new MessageBuilder();
			List<String> services = message.getAllowedServices();
			builder.setAllowedServices(services.toArray(new String[services
					.size()]));

			services = message.getRequiredServices();
			builder.setRequiredServices(services.toArray(new String[services
					.size()]));

			MimeBodyPart content = message.getContent();
			if (content != null) {
				try {
					// Any failure reading the MIME content is rethrown as MessagingException, and
					// nothing is stored.
					builder.setContent(content.getContentType(), content
							.getContent());
				} catch (Exception e) {
					throw new MessagingException(e);
				}
			}

			builder.setFrom(message.getFrom());
			builder.setSummary(message.getSummary());

			for (Contact contact : (List<Contact>) (List) message.getContacts()) {
				if (CC.equals(contact.getType())
						|| BCC.equals(contact.getType())) {
					builder.addContacts(contact);
				}
			}

			super.storeTemplate(practiceId, viewKey, deliveryType, documentType, builder
					.toMessage());
		}

	}

	private static boolean shouldStoreTemplate(String documentType) {
		// Account statements are never written, so they always fall back to the settings when
		// loaded.
		return !ACCOUNT_STATEMENT.equals(documentType);
	}

	private static Message getTemplateFromSettings(Long practiceId, String documentType)
			throws MessagingException {
		Message result;
		MessageBuilder builder = new MessageBuilder();

		EmailSettings settings = Practice.getPractice(practiceId)
				.getEmailSettings();

		// Without email settings, the result is a message built from an empty builder.
		if (settings != null) {
			String from = settings.getEmailAddress();
			String summary = settings.getSubject();
			String content = null;
			// Statements take the settings' statement text and every other document type takes the
			// default text; either way it is set as text/html.
			if (ACCOUNT_STATEMENT.equals(documentType)) {
				content = settings.getStatementContent();
			} else {
				content = settings.getDefaultContent();
			}

			builder.setFrom(from);
			builder.setSummary(summary);

			builder.setContent("text/html", content);
		}

		result = builder.toMessage();
		return result;
	}
}
