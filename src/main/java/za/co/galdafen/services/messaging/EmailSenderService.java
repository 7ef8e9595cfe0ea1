/*
 * Sends prepared messages through a given mail session from a sender address, taking a callback,
 * and returns an outcome.
 */
package za.co.galdafen.services.messaging;

import java.util.UUID;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import za.co.galdafen.services.Outcome;

public interface EmailSenderService {

    Outcome<UUID> send(Session session, InternetAddress from, MessagingService.Callback cb, Message... messages)
            throws Exception;
}
