package za.co.galdafen.services.messaging;

import java.io.IOException;
import java.util.UUID;

import za.co.galdafen.services.Outcome;

/**
 * The Interface SmsSenderService.
 */
public interface SmsSenderService {
	
	/**
	 * Send.
	 *
	 * @param userId the user id
	 * @param password the password
	 * @param cb the cb
	 * @param messages the messages
	 * @return the outcome
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	Outcome<UUID> send(String userId, char[] password, MessagingService.Callback cb, Message... messages) throws IOException;

	/**
	 * Gets the available credits.
	 *
	 * @param userId the user id
	 * @param password the password
	 * @return the available credits
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	int getAvailableCredits(String userId, char[] password) throws IOException;

}
