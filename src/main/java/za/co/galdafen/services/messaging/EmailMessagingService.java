/*
 * Sends messages by SMTP, one mail per contact. The base class calls the package-private send with
 * the practice settings, which builds the mail settings, a session and the sender address. The
 * public send then loops over every message and contact, builds and sends each mail, and collects
 * one outcome per contact into an aggregate outcome.
 */
package za.co.galdafen.services.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import za.co.galdafen.services.Outcome;
import za.co.galdafen.utils.Settings;

/**
 * The "email" channel of the {@link RoutingMessagingService}: sends the messages that allow email
 * through SMTP with the mail settings of the practice (MailSettings.* of its settings file
 * Practice&lt;id&gt;.cfg), one mail a contact with an "email" value: the summary as the subject,
 * the content and the attachments as its parts.
 */
public class EmailMessagingService extends AbstractChannelMessagingService implements EmailSenderService {

	@Override
	Outcome<UUID> send(Settings practiceSettings, Callback cb, Message... messages) throws Exception {
		EmailSettings settings = EmailSettings.create(practiceSettings);
		// A blank server name stops the whole send with an exception before any mail is built, so
		// no per-contact outcome is made.
		if (settings.getOutgoingMailServer().trim().length() == 0)
			throw new MessagingException("No outgoing mail server set for the practice");
		return send(EmailUtils.createSmtpSession(settings),
				new InternetAddress(settings.getEmailAddress(), settings.getDisplayName()), cb, messages);
	}

	@Override
	public Outcome<UUID> send(Session session, InternetAddress from, Callback cb, Message... messages) {
		List<Outcome<UUID>> outcomes = new ArrayList<Outcome<UUID>>();
		for (Message message : messages) {
			for (Contact contact : message.getContacts()) {
				String address = contact.getValue(Contact.EMAIL);
				Outcome<UUID> outcome;
				Throwable error = null;
				try {
					// A contact without an address becomes a failure outcome for that contact
					// only, and the loop goes on to the next contact.
					if (address == null || address.trim().length() == 0)
						throw new MessagingException("No e-mail address for " + contact.getName());
					MimeMessage mail = new MimeMessage(session);
					mail.setFrom(from);
					mail.setReplyTo(new InternetAddress[] { from });
					// The contact's value is parsed as an address list, so a comma-separated value
					// sends one mail to all of those recipients.
					mail.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(address));
					mail.setSubject(message.getSummary());
					MimeMultipart parts = new MimeMultipart();
					if (message.getContent() != null)
						parts.addBodyPart(message.getContent());
					if (message.getAttachments() != null) {
						for (MimeBodyPart attachment : message.getAttachments())
							parts.addBodyPart(attachment);
					}
					mail.setContent(parts);
					Transport.send(mail);
					outcome = new Outcome<UUID>(Outcome.Type.SUCCESS, address, message.getId(), getServiceId());
				} catch (Exception e) {
					// Any failure while building or sending is caught, so one bad contact does not
					// stop the others. The exception's message becomes the outcome text.
					error = e;
					outcome = new Outcome<UUID>(Outcome.Type.FAILURE, address, message.getId(), getServiceId(), e.getMessage());
				}
				outcomes.add(outcome);
				// The callback hears each contact's outcome as it happens, with a null error on
				// success.
				if (cb != null)
					cb.call(message, contact, outcome, error);
			}
		}
		// The aggregate carries every contact's outcome. The base class uses its failures to
		// decide whether a send without a callback fails.
		return new Outcome<UUID>(getServiceId(), null, getServiceId(), outcomes);
	}

	@Override
	public String getServiceId() {
		return "email";
	}
}
