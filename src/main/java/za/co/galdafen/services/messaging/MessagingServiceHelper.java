package za.co.galdafen.services.messaging;

import java.util.Dictionary;
import java.util.UUID;
import java.util.concurrent.Future;

import javax.mail.internet.MimeBodyPart;

import za.co.galdafen.services.Outcome;

/**
 * The Interface MessagingServiceHelper.
 *
 * @param <T> the specialized {@link Dictionary} type
 */
public interface MessagingServiceHelper<T extends Dictionary<? extends Object, Object>> {

	/**
	 * The Interface AttachmentProvider.
	 *
	 * @param <T> the context type
	 * @param <TT> the attachment type
	 */
	public interface AttachmentProvider<T, TT> {
		
		/**
		 * Gets the attachments.
		 *
		 * @param t the t
		 * @param tt the tt
		 * @return the attachments
		 * @throws MessagingException the messaging exception
		 */
		MimeBodyPart[] getAttachments(T t, TT tt) throws MessagingException;
	}
	
	/**
	 * The Interface ContactProvider.
	 *
	 * @param <T> the context type
	 * @param <TT> the contact type
	 */
	public interface ContactProvider<T, TT> {
		
		/**
		 * Gets the contact.
		 *
		 * @param t the t
		 * @param tt the tt
		 * @return the contact
		 */
		Contact getContact(T t, TT tt);

		/**
		 * Gets the contacts.
		 *
		 * @param t the t
		 * @param tt the tt
		 * @return the contacts
		 */
		Contact[] getContacts(T t, TT[] tt);

		/**
		 * Gets the view key.
		 *
		 * @return the view key
		 */
		String getViewKey();

		/**
		 * Gets the recipient type.
		 *
		 * @return the recipient type
		 */
		String getRecipientType();
	}

	/**
	 * Gets the display address.
	 *
	 * @param contact the contact
	 * @return the display address
	 */
	String getDisplayAddress(Contact contact);

	/**
	 * Gets the messaging service id.
	 *
	 * @return the messaging service id
	 */
	String getMessagingServiceId();

	/**
	 * Gets the service display name.
	 *
	 * @return the service display name
	 */
	String getServiceDisplayName();

	/**
	 * Gets the template provider.
	 *
	 * @return the template provider
	 * @throws MessagingException the messaging exception
	 */
	MessageTemplateProvider getTemplateProvider() throws MessagingException;

	/**
	 * Gets the messaging service.
	 *
	 * @return the messaging service
	 * @throws MessagingException the messaging exception
	 */
	MessagingService getMessagingService() throws MessagingException;

	/**
	 * Builds an {@link Array} of {@link Message}s using a {@link ContactProvider}, template and data provided
	 *
	 * @param <TT> the data type
	 * @param context the context
	 * @param contactProvider the {@link ContactProvider} to use
	 * @param template the template to use
	 * @param data the data to use
	 * @return the resulting {@link Array}
	 * @throws MessagingException the messaging exception
	 */
	<TT>Message[] buildMessages(T context, ContactProvider<T, TT> contactProvider, Message template, TT... data) throws MessagingException;

	/**
	 * Builds the messages.
	 *
	 * @param <TT> the generic type
	 * @param context the context
	 * @param contactProvider the contact provider
	 * @param attachmentProvider the attachment provider
	 * @param template the template
	 * @param data the data
	 * @return the message[]
	 * @throws MessagingException the messaging exception
	 */
	<TT> Message[] buildMessages(T context, ContactProvider<T, TT> contactProvider, AttachmentProvider<T, TT> attachmentProvider,
			Message template, TT... data) throws MessagingException;

	/**
	 * Builds an {@link Array} of {@link Message}s using a {@link ContactProvider}, template and data provided
	 *
	 * @param <TT> the data type
	 * @param context the context
	 * @param contactProvider the contact provider
	 * @param templateName the name of the template in the {@link ContactProvider} to use
	 * @param data the data to use
	 * @return the resulting {@link Array} of {@link Message}s
	 * @throws CancellationException the cancellation exception
	 * @throws MessagingException the messaging exception
	 */
	<TT> Message[] buildMessages(T context, ContactProvider<T, TT> contactProvider, String templateName, TT... data)
			throws CancellationException, MessagingException;

	/**
	 * Builds the messages.
	 *
	 * @param <TT> the generic type
	 * @param context the context
	 * @param contactProvider the contact provider
	 * @param attachmentProvider the attachment provider
	 * @param templateName the template name
	 * @param data the data
	 * @return the message[]
	 * @throws CancellationException the cancellation exception
	 * @throws MessagingException the messaging exception
	 */
	<TT> Message[] buildMessages(T context, ContactProvider<T, TT> contactProvider, AttachmentProvider<T, TT> attachmentProvider,
			String templateName, TT... data) throws CancellationException, MessagingException;

	/**
	 * Send the {@link Message}s provided
	 *
	 * @param context the context
	 * @param historyViewKey the history view key
	 * @param cb the cb
	 * @param messages the messages
	 * @return the future
	 * @throws MessagingException the messaging exception
	 * @throws Exception the exception
	 */
	Future<Outcome<UUID>> sendMessages(T context, String historyViewKey, MessagingService.Callback cb,
			Message... messages) throws Exception;
	
	/**
	 * Send.
	 *
	 * @param context the context
	 * @param historyViewKey the history view key
	 * @param historyProvider the history provider
	 * @param cb the cb
	 * @param messages the messages
	 * @return the future
	 * @throws MessagingException the messaging exception
	 */
	Future<Outcome<UUID>> sendMessages(T context, String historyViewKey,
			MessageEventHistoryProvider<T> historyProvider, MessagingService.Callback cb, Message... messages) throws MessagingException;

	/**
	 * Send.
	 *
	 * @param <TT> the data type
	 * @param context the context
	 * @param contactProvider the {@link ContactProvider} to use
	 * @param templateName the template name
	 * @param cb the cb
	 * @param data the data
	 * @return a {@link Future} which will be updated with an Outcome of this attempt
	 * @throws MessagingException the messaging exception
	 * @throws CancellationException the cancellation exception
	 */
	<TT> Future<Outcome<UUID>> sendMessages(T context, ContactProvider<T, TT> contactProvider, String templateName, MessagingService.Callback cb,
			TT... data) throws MessagingException, CancellationException;

	/**
	 * Send messages.
	 *
	 * @param <TT> the data type
	 * @param context the context
	 * @param contactProvider the contact provider
	 * @param templateName the template name
	 * @param historyProvider the history provider
	 * @param cb the cb
	 * @param data the data
	 * @return the future
	 * @throws MessagingException the messaging exception
	 * @throws CancellationException the cancellation exception
	 */
	<TT> Future<Outcome<UUID>> sendMessages(T context, ContactProvider<T, TT> contactProvider, String templateName,
			MessageEventHistoryProvider<T> historyProvider, MessagingService.Callback cb, TT... data) throws MessagingException,
			CancellationException;

	/**
	 * Send a message using a {@link ContactProvider}, template and data provided
	 *
	 * @param <TT> the data type
	 * @param context the context
	 * @param contactProvider the {@link ContactProvider} to use
	 * @param templateName the name of the template in the {@link ContactProvider} to use
	 * @param template the template to use
	 * @param cb the cb
	 * @param data the data to use
	 * @return a {@link Future} which will be updated with an Outcome of this attempt
	 * @throws MessagingException the messaging exception
	 */
	<TT> Future<Outcome<UUID>> sendMessages(T context, ContactProvider<T, TT> contactProvider, String templateName,
			Message template, MessagingService.Callback cb, TT... data) throws MessagingException;

	/**
	 * Send.
	 *
	 * @param <TT> the data type
	 * @param context the context
	 * @param contactProvider the contact provider
	 * @param templateName the template name
	 * @param historyProvider the history provider
	 * @param template the template
	 * @param cb the cb
	 * @param data the data
	 * @return the future
	 * @throws MessagingException the messaging exception
	 */
	<TT> Future<Outcome<UUID>> sendMessages(T context, ContactProvider<T, TT> contactProvider, String templateName,
			MessageEventHistoryProvider<T> historyProvider, Message template, MessagingService.Callback cb, TT... data)
			throws MessagingException;

	/**
	 * Send.
	 *
	 * @param <TT> the data type
	 * @param context the context
	 * @param contactProvider the {@link ContactProvider} to use
	 * @param attachmentProvider the {@link AttachmentProvider} to use
	 * @param templateName the template name
	 * @param cb the cb
	 * @param data the data
	 * @return a {@link Future} which will be updated with an Outcome of this attempt.
	 * @throws CancellationException the cancellation exception
	 * @throws MessagingException the messaging exception
	 */
	<TT> Future<Outcome<UUID>> sendMessages(T context, ContactProvider<T, TT> contactProvider,
			AttachmentProvider<T, TT> attachmentProvider, String templateName, MessagingService.Callback cb, TT... data)
			throws CancellationException, MessagingException;

	/**
	 * Send.
	 *
	 * @param <TT> the data type
	 * @param context the context
	 * @param contactProvider the contact provider
	 * @param attachmentProvider the attachment provider
	 * @param historyProvider the history provider
	 * @param templateName the template name
	 * @param cb the cb
	 * @param data the data
	 * @return the future
	 * @throws CancellationException the cancellation exception
	 * @throws MessagingException the messaging exception
	 */
	<TT> Future<Outcome<UUID>> sendMessages(T context, ContactProvider<T, TT> contactProvider,
			AttachmentProvider<T, TT> attachmentProvider, MessageEventHistoryProvider<T> historyProvider,
			String templateName, MessagingService.Callback cb, TT... data) throws CancellationException, MessagingException;

	/**
	 * Send.
	 *
	 * @param <TT> the data type
	 * @param context the context
	 * @param contactProvider the {@link ContactProvider} to use
	 * @param attachmentProvider the {@link AttachmentProvider} to use
	 * @param templateName the template name
	 * @param msg the msg
	 * @param cb the cb
	 * @param data the data
	 * @return the future
	 * @throws MessagingException the messaging exception
	 */
	<TT> Future<Outcome<UUID>> sendMessages(T context, ContactProvider<T, TT> contactProvider,
			AttachmentProvider<T, TT> attachmentProvider, String templateName, Message msg, MessagingService.Callback cb,
			TT... data) throws MessagingException;

	/**
	 * Send messages.
	 *
	 * @param <TT> the generic type
	 * @param context the context
	 * @param contactProvider the contact provider
	 * @param attachmentProvider the attachment provider
	 * @param historyProvider the history provider
	 * @param templateName the template name
	 * @param msg the msg
	 * @param cb the cb
	 * @param data the data
	 * @return the future
	 * @throws MessagingException the messaging exception
	 */
	<TT> Future<Outcome<UUID>> sendMessages(T context, ContactProvider<T, TT> contactProvider,
			AttachmentProvider<T, TT> attachmentProvider, MessageEventHistoryProvider<T> historyProvider,
			String templateName, Message msg, MessagingService.Callback cb, TT... data) throws MessagingException;

	/**
	 * Build a {@link Message} for a contact from the template and attachments provided
	 *
	 * @param context the context
	 * @param contact the contact
	 * @param mimeBodyParts the mime body parts
	 * @param template the template
	 * @return the message
	 * @throws MessagingException the messaging exception
	 */
	Message buildMessage(T context, Contact contact, MimeBodyPart[] mimeBodyParts, Message template) throws MessagingException;

	/**
	 * Process messages.
	 *
	 * @param context the context
	 * @param cb the cb
	 * @param messages the messages
	 * @return the message[]
	 * @throws MessagingException the messaging exception
	 */
	Message[] processMessages(T context, MessagingService.Callback cb, Message... messages) throws MessagingException;

	/**
	 * Gets the local callback.
	 *
	 * @param context the context
	 * @param cb the cb
	 * @return the local callback
	 */
	MessagingService.Callback getLocalCallback(T context, MessagingService.Callback cb);

	/**
	 * Gets the history provider.
	 *
	 * @param name the name
	 * @return the history provider
	 */
	MessageEventHistoryProvider<T> getHistoryProvider(String name);
}
