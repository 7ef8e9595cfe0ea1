/*
 * Tests the e-mail path from practice settings to an SMTP session and a MIME message, and how
 * EmailMessagingService reports a message it cannot send. practiceMailSettings turns
 * MailSettings.* keys into EmailSettings. createSmtpSession maps those onto mail.smtp properties,
 * and createMimeMessage uses them for the sender. The send tests point the application folder at a
 * temporary directory for a saved practice configuration and restore the property afterwards. When
 * a callback is given the failure is reported to it; without one, the send throws
 * MessagingException.
 */
package za.co.galdafen.services.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import za.co.galdafen.services.Outcome;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.Utils;

@SuppressWarnings("deprecation")
public class EmailUtilsTest {

	private static EmailSettings practiceMailSettings() {
		Settings settings = new Settings();
		settings.putString("MailSettings.Sender", "Dr Test Practice");
		settings.putString("MailSettings.MailAccount", "rooms@practice.test");
		settings.putString("MailSettings.OutgoingMail", "127.0.0.1");
		settings.putString("MailSettings.Port", "2525");
		settings.putString("MailSettings.Authentication", "true");
		settings.putString("MailSettings.User", "rooms");
		return EmailSettings.create(settings);
	}

	@Test
	public void smtpSessionFollowsPracticeSettings() throws Exception {
		Session session = EmailUtils.createSmtpSession(practiceMailSettings());
		assertEquals("127.0.0.1", session.getProperty("mail.smtp.host"));
		// A mail.smtp.port system property, when set, takes the place of the configured 2525.
		assertEquals(System.getProperty("mail.smtp.port", "2525"), session.getProperty("mail.smtp.port"));
		assertEquals("true", session.getProperty("mail.smtp.auth"));
		assertEquals("rooms", session.getProperty("mail.smtp.user"));
	}

	@Test
	public void mimeMessageCarriesSenderRecipientsBodyAndExistingAttachments() throws Exception {
		EmailSettings settings = practiceMailSettings();
		Session session = EmailUtils.createSmtpSession(settings);

		File statement = File.createTempFile("statement", ".pdf");
		statement.deleteOnExit();
		FileOutputStream out = new FileOutputStream(statement);
		// Gives the attachment real bytes on disk so that it counts as existing.
		out.write("%PDF-1.4".getBytes("US-ASCII"));
		out.close();

		EmailUtils.EmailMessage email = new EmailUtils.EmailMessage();
		email.setSubject("Your statement");
		email.setBody("Please find your statement attached.");
		email.addRecipient("patient@home.test");
		email.addRecipient(new EmailUtils.EmailMessage.Recipient(RecipientType.CC, "accounts@practice.test"));
		email.addAttachment(statement);
		// This file is absent and is left out without an error; the part count below shows that.
		email.addAttachment(new File(statement.getParentFile(), "no-such-file.pdf"));

		MimeMessage message = EmailUtils.createMimeMessage(settings, session, email);

		InternetAddress from = (InternetAddress) message.getFrom()[0];
		assertEquals("rooms@practice.test", from.getAddress());
		// The display name comes from MailSettings.Sender and the address from
		// MailSettings.MailAccount.
		assertEquals("Dr Test Practice", from.getPersonal());
		assertEquals("patient@home.test", message.getRecipients(RecipientType.TO)[0].toString());
		assertEquals("accounts@practice.test", message.getRecipients(RecipientType.CC)[0].toString());
		assertEquals("Your statement", message.getSubject());

		Multipart content = (Multipart) message.getContent();
		// the body and the one attachment that exists
		assertEquals(2, content.getCount());
		// Part 0 is the body text and part 1 is the attachment, named after the temporary file.
		assertEquals("Please find your statement attached.", content.getBodyPart(0).getContent());
		assertEquals(statement.getName(), content.getBodyPart(1).getFileName());
	}

	@Test
	public void aContactWithoutAddressFailsTheSendOnlyWhenNoCallbackIsTold() throws Exception {
		String home = System.getProperty(Utils.APPLICATION_FOLDER_PROPERTY);
		// The previous value is kept in home so the finally block can put it back.
		System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, Files.createTempDirectory("mail").toString());
		try {
			// Writes a practice configuration with an outgoing server into the temporary folder
			// before any send is made.
			Settings practice = new Settings("Practice1.cfg", true);
			practice.putString("MailSettings.OutgoingMail", "127.0.0.1");
			practice.save("Practice Settings");
			ContactBuilder contact = new ContactBuilder();
			contact.setName("NKOSI, S MR");
			MessageBuilder builder = new MessageBuilder();
			builder.setAllowedServices("email");
			builder.setSummary("Statement");
			builder.setContacts(contact.toContact());
			Message statement = builder.toMessage();

			// a statement run is told of the contact and prints the statement instead
			final List<Outcome.Type> told = new ArrayList<Outcome.Type>();
			// With a callback, the failure arrives as a single FAILURE outcome and send does not
			// throw; otherwise the test would stop before the check below.
			new EmailMessagingService().send(1L, new MessagingService.Callback() {
				public void call(Message message, Contact to, Outcome<java.util.UUID> outcome, Throwable t) {
					told.add(outcome.getType());
				}
			}, statement);
			assertEquals(Arrays.asList(Outcome.Type.FAILURE), told);
			try {
				// Without a callback, the same contact makes send throw, and the message names the
				// contact.
				new EmailMessagingService().send(1L, statement);
				fail("the routing service must see the send fail");
			} catch (MessagingException expected) {
				assertEquals("No e-mail address for NKOSI, S MR", expected.getMessage());
			}
		} finally {
			// clearProperty restores an unset value, because setProperty rejects a null value.
			if (home == null)
				System.clearProperty(Utils.APPLICATION_FOLDER_PROPERTY);
			else
				System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, home);
		}
	}

	@Test
	public void aSendWithNoMessageSendsNothingAndFailsNothing() throws Exception {
		// a statement run's batch that its filters left without an account
		assertFalse(new EmailMessagingService().send(1L).get().hasFailures());
		// a message for another service only is still not sent by this one, as the routing service counts it
		MessageBuilder sms = new MessageBuilder();
		sms.setAllowedServices("sms");
		RoutingMessagingService routing = new RoutingMessagingService(Executors.newSingleThreadExecutor());
		routing.addMessagingService(new EmailMessagingService());
		// The routing service holds only the e-mail service, so the sms-only message ends in
		// FAILURE.
		assertEquals(Outcome.Type.FAILURE, routing.send(1L, sms.toMessage()).get().getType());
	}
}
