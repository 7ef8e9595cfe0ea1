/*
 * Runs the SMS command end to end over in-memory streams. Each test writes a request with
 * ObjectOutputStream, passes it to execute, and the first test then parses the reply with
 * DataInputStream. A stub sender stands in for the gateway: it reports success for every contact
 * of every message through the callback. The first test checks that the long JSON result reaches
 * the client intact, emoji included. The second checks that a serialised object which is not a
 * message is refused while the request is being read.
 */
package za.co.galdafen.datacenter.messaging.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.UUID;

import org.junit.Test;

import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.ContactBuilder;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.services.messaging.SmsSenderService;

/**
 * The bulk SMS command: the messages are handed to the SmsSenderService and its outcome goes back
 * to the client as JSON, in chunks that writeUTF takes.
 */
public class SendSMSCommandTest {

	@Test
	public void longResultWithEmojiIsSentBack() throws Exception {
		// the request ClientSmsSenderService.send writes: user, password, 300 reminders with an emoji
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ObjectOutputStream request = new ObjectOutputStream(data);
		// The leading flag is false here and the user string follows it. The ints after it are a
		// zero and the number of message objects to come, which matches the 300 writeObject calls
		// below.
		request.writeBoolean(false);
		request.writeUTF("practice");
		request.writeInt(0);
		request.writeInt(300);
		for (int i = 1; i <= 300; i++) {
			ContactBuilder contact = new ContactBuilder();
			contact.setName("Patient " + i);
			contact.setType("sms");
			contact.addValue("cell", "082123" + (4000 + i));
			MessageBuilder message = new MessageBuilder();
			// Each summary ends in the emoji, written as two char escapes. The final contains
			// check passes only if the text survives writeUTF and the JSON intact.
			message.setSummary("Reminder " + i + ": your appointment is tomorrow at 10:00 \uD83D\uDE42");
			message.setContacts(contact.toContact());
			request.writeObject(message.toMessage());
		}
		request.close();

		SendSMSCommand command = new SendSMSCommand();
		command.setConnectionManager(ConnectionManager.getInstance());
		// The stub sends nothing. For each contact of each message it hands the callback a success
		// outcome carrying the message id, then returns an overall success with a null id. Credits
		// are reported as zero.
		command.setSmsSenderService(new SmsSenderService() {
			public Outcome<UUID> send(String userId, char[] password, MessagingService.Callback cb, Message... messages) {
				for (Message message : messages) {
					for (Contact contact : message.getContacts()) {
						cb.call(message, contact, new Outcome<UUID>(Outcome.Type.SUCCESS, "sms", message.getId(), "sms.gateway"), null);
					}
				}
				return new Outcome<UUID>(Outcome.Type.SUCCESS, "sms", null, "sms.gateway");
			}

			public int getAvailableCredits(String userId, char[] password) {
				return 0;
			}
		});
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// The first argument is null. Both streams live in memory, so the whole reply is in the
		// buffer by the time it is read below.
		command.execute(null, new ByteArrayInputStream(data.toByteArray()), reply);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply.toByteArray()));
		// The reply is read in the order the command writes it: a leading byte that must be 15,
		// the command name, an int that is skipped, a sent flag that must be 1, and then a count
		// of UTF chunks.
		assertEquals(15, in.read());
		assertEquals("messaging.sendsms", in.readUTF());
		in.readInt();
		assertEquals("sent", 1, in.readByte());
		StringBuilder json = new StringBuilder();
		// Each chunk must fit within the 65535 bytes that writeUTF allows, so a result for 300
		// reminders may arrive in several chunks. They are joined in order before the text is
		// searched.
		for (int chunks = in.readInt(); chunks > 0; chunks--) {
			json.append(in.readUTF());
		}
		assertTrue(json.toString().contains("Reminder 300: your appointment is tomorrow at 10:00 \uD83D\uDE42"));
	}

	@Test(expected = InvalidClassException.class)
	public void refusesObjectsThatAreNoMessages() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ObjectOutputStream request = new ObjectOutputStream(data);
		// Here the flag is true and no string is written, so the two ints and the object follow
		// directly. A File sits where a Message belongs, and reading it must fail with
		// InvalidClassException.
		request.writeBoolean(true);
		request.writeInt(0);
		request.writeInt(1);
		request.writeObject(new File("reminders.txt"));
		request.close();
		new SendSMSCommand().execute(null, new ByteArrayInputStream(data.toByteArray()), new ByteArrayOutputStream());
	}
}
