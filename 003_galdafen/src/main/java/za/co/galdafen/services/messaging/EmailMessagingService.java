package za.co.galdafen.services.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import za.co.galdafen.services.Outcome;

/**
 * The "email" channel of the {@link RoutingMessagingService}: sends the messages that allow email
 * through SMTP with the mail settings of the practice (MailSettings.* of its settings file
 * Practice&lt;id&gt;.cfg), one mail a contact with an "email" value: the summary as the subject,
 * the content and the attachments as its parts. Without a callback the send fails unless every
 * contact of those messages was mailed, so the routing service counts it as sent only then; with
 * one, each contact's outcome goes to the callback (a statement run prints what was not mailed).
 */
public class EmailMessagingService implements MessagingService, EmailSenderService {

	@Override
	public Future<Outcome<UUID>> send(Long sourceID, Callback cb, Message... messages) throws MessagingException {
		List<Message> mails = new ArrayList<Message>();
		for (Message message : messages) {
			if (message.isServiceSupported(getServiceId()))
				mails.add(message);
		}
		if (mails.isEmpty())
			throw new MessagingException("No message for " + getServiceId());
		Outcome<UUID> outcome;
		try {
			EmailSettings settings = EmailSettings.create(SmsMessagingService.practiceSettings(sourceID));
			if (settings.getOutgoingMailServer().trim().length() == 0)
				throw new MessagingException("No outgoing mail server set for practice " + sourceID);
			outcome = send(EmailUtils.createSmtpSession(settings),
					new InternetAddress(settings.getEmailAddress(), settings.getDisplayName()), cb,
					mails.toArray(new Message[mails.size()]));
		} catch (MessagingException e) {
			throw e;
		} catch (Exception e) {
			throw new MessagingException(e.getMessage(), e);
		}
		if (cb == null && outcome.hasFailures()) {
			String text = "The e-mail was not sent";
			for (Outcome<UUID> sent : outcome) {
				if (sent.getType() == Outcome.Type.FAILURE && sent.getText() != null)
					text = sent.getText();
			}
			throw new MessagingException(text);
		}
		FutureTask<Outcome<UUID>> done = new FutureTask<Outcome<UUID>>(new Runnable() {
			public void run() {
			}
		}, outcome);
		done.run();
		return done;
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
					if (address == null || address.trim().length() == 0)
						throw new MessagingException("No e-mail address for " + contact.getName());
					MimeMessage mail = new MimeMessage(session);
					mail.setFrom(from);
					mail.setReplyTo(new InternetAddress[] { from });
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
					error = e;
					outcome = new Outcome<UUID>(Outcome.Type.FAILURE, address, message.getId(), getServiceId(), e.getMessage());
				}
				outcomes.add(outcome);
				if (cb != null)
					cb.call(message, contact, outcome, error);
			}
		}
		return new Outcome<UUID>(getServiceId(), null, getServiceId(), outcomes);
	}

	@Override
	public Future<Outcome<UUID>> send(Long sourceID, Message... messages) throws MessagingException {
		return send(sourceID, null, messages);
	}

	@Override
	public String getServiceId() {
		return "email";
	}
}
