package za.co.galdafen.services.messaging;

import java.util.UUID;
import java.util.concurrent.Future;

import za.co.galdafen.services.Outcome;

/**
 * The Interface MessagingService.
 */
public interface MessagingService {
	
	/**
	 * Send.
	 *
	 * @param sourceID the source id
	 * @param cb the cb
	 * @param messages the messages
	 * @return the future
	 * @throws MessagingException the messaging exception
	 */
	Future<Outcome<UUID>> send(Long sourceID, Callback cb, Message... messages) throws MessagingException;

	/**
	 * Send.
	 *
	 * @param sourceID the source id
	 * @param messages the messages
	 * @return the future
	 * @throws MessagingException the messaging exception
	 */
	Future<Outcome<UUID>> send(Long sourceID, Message... messages) throws MessagingException;

	/**
	 * Gets the service id.
	 *
	 * @return the service id
	 */
	String getServiceId();

	/**
	 * The Interface Callback.
	 */
	public interface Callback {
		
		/**
		 * Call.
		 *
		 * @param message the message
		 * @param contact the contact
		 * @param outcome the outcome
		 * @param t the t
		 */
		void call(Message message, Contact contact, Outcome<UUID> outcome, Throwable t);
	}
}
