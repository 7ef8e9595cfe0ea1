/*
 * Builds a plain-text message, copies it with MessageBuilder.create, and checks that the copy
 * keeps the sender, the content type and the text.
 */
package za.co.galdafen.services.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A message rebuilt from a template (as buildMessage does for every contact) keeps what the
 * template holds.
 */
public class MessageBuilderTest {

	@Test
	public void rebuiltMessageKeepsItsSenderAndTextContent() throws Exception {
		MessageBuilder builder = new MessageBuilder();
		builder.setFrom("reception@practice1.example.com");
		builder.setSummary("Appointment reminder");
		builder.setContent("text/plain", "Your appointment is tomorrow at 10:00.");
		Message template = builder.toMessage();

		// The copy goes through a builder again, the same way a message is rebuilt for each
		// contact.
		Message rebuilt = MessageBuilder.create(template).toMessage();

		assertEquals("reception@practice1.example.com", rebuilt.getFrom());
		// Compares only the start, so parameters after the type, such as a charset, do not fail
		// the check.
		assertTrue(rebuilt.getContent().getContentType().startsWith("text/plain"));
		assertEquals("Your appointment is tomorrow at 10:00.", rebuilt.getContent().getContent());
	}
}
