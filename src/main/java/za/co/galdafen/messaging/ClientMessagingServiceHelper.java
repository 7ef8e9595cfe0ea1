package za.co.galdafen.messaging;

import java.util.UUID;
import java.util.concurrent.Future;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.ContactDetails;
import za.co.galdafen.messaging.ui.SendSimpleMessageWorker;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageEventHistoryProvider;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.services.messaging.MessagingServiceHelper;

/**
 * The ClientSide specialisation of the {@link MessagingServiceHelper} which makes significant use of an {@link InteractionNode}
 * to provide source for a particular use case
 */
public interface ClientMessagingServiceHelper extends MessagingServiceHelper<InteractionNode> {

    /**
     * Get the "Display" appropriate version of this address
     *
     * @param contactDetails the contact details of the party to obtain contact information for
     * @return the display address of contact information from the contact details
     */
    String getDisplayAddress(ContactDetails contactDetails);

    /**
     * Build messages for the specified parties based on the original message
     *
     * @param origin   the origin party
     * @param message  the message to copy to all parties
     * @param accounts the set of parties to copy the message to
     *
     * @return the messages constructed
     *
     * @throws Exception if there are problems instantiating or copying or verifying the messages
     */
    Message[] buildMessages(InteractionNode origin, Message message, Account... accounts) throws Exception;

    /**
     * Build messages for the specified parties based on the original message
     *
     * @param origin             the origin party
     * @param message            the message to copy to all parties
     * @param attachmentProvider the repository providing the document for each party
     * @param accounts           the set of parties to copy the message to
     *
     * @return the messages constructed
     *
     * @throws Exception if there are problems instantiating or copying or verifying the messages
     */
    Message[] buildMessages(InteractionNode origin, Message message, ClientAttachmentProvider<Account> attachmentProvider, Account... accounts) throws Exception;

    /**
     * Build messages for the specified parties based on the original message
     *
     * @param origin   the origin party
     * @param message  the message to copy to all parties
     * @param patients the set of parties to copy the message to
     *
     * @return the messages constructed
     *
     * @throws Exception if there are problems instantiating or copying or verifying the messages
     */
    Message[] buildMessages(InteractionNode origin, Message message, Patient... patients) throws Exception;

    /**
     * Build messages for the specified parties based on the original message
     *
     * @param origin             the origin party
     * @param message            the message to copy to all parties
     * @param attachmentProvider the repository providing the document for each party
     * @param patients            the set of parties to copy the message to
     *
     * @return the messages constructed
     *
     * @throws Exception if there are problems instantiating or copying or verifying the messages
     */
    Message[] buildMessages(InteractionNode origin, Message message, ClientAttachmentProvider<Patient> attachmentProvider, Patient... patients) throws Exception;

    /**
     * Build messages for the specified parties based on the original message
     *
     * @param origin   the origin party
     * @param message  the message to copy to all parties
     * @param accounts the set of parties to copy the message to
     *
     * @return the messages constructed
     *
     * @throws Exception if there are problems instantiating or copying or verifying the messages
     */
    Message[] buildMessages(InteractionNode origin, String message, Account... accounts) throws Exception;

    /**
     * Build messages for the specified parties based on the original message
     *
     * @param origin             the origin party
     * @param message            the message to copy to all parties
     * @param attachmentProvider the repository providing the document for each party
     * @param accounts           the set of parties to copy the message to
     *
     * @return the messages constructed
     *
     * @throws Exception if there are problems instantiating or copying or verifying the messages
     */
    Message[] buildMessages(InteractionNode origin, String message, ClientAttachmentProvider<Account> attachmentProvider, Account... accounts) throws Exception;

    /**
     * Build messages for the specified parties based on the original message
     *
     * @param origin   the origin party
     * @param message  the message to copy to all parties
     * @param patients the set of parties to copy the message to
     *
     * @return the messages constructed
     *
     * @throws Exception if there are problems instantiating or copying or verifying the messages
     */
    Message[] buildMessages(InteractionNode origin, String message, Patient... patients) throws Exception;

    /**
     * Build messages for the specified parties based on the original message
     *
     * @param origin             the origin party
     * @param message            the message to copy to all parties
     * @param attachmentProvider the repository providing the document for each party
     * @param patients            the set of parties to copy the message to
     *
     * @return the messages constructed
     *
     * @throws Exception if there are problems instantiating or copying or verifying the messages
     */
    Message[] buildMessages(InteractionNode origin, String message, ClientAttachmentProvider<Patient> attachmentProvider, Patient... patients) throws Exception;

    /**
     * Send messages for the specified parties
     *
     * @param origin   the origin party
     * @param message  the message to copy to all parties
     * @param callback the callback for each send event
     * @param accounts the set of parties to copy the message to
     *
     * @throws Exception if there are problems sending the messages or creating the document
     */
    Future<Outcome<UUID>> sendMessages(final InteractionNode origin, String message, MessagingService.Callback callback, Account... accounts) throws Exception;

    /**
     * Send messages for the specified parties
     *
     * @param origin             the origin party
     * @param message            the message to copy to all parties
     * @param callback           the callback for each send event
     * @param attachmentProvider the repository providing the document for each party
     * @param accounts           the set of parties to copy the message to
     *
     * @throws Exception if there are problems sending the messages or creating the document
     */
    Future<Outcome<UUID>> sendMessages(final InteractionNode origin, String message, MessagingService.Callback callback, ClientAttachmentProvider<Account> attachmentProvider, Account... accounts) throws Exception;

    /**
     * Send messages for the specified parties
     *
     * @param origin             the origin party
     * @param message            the message to copy to all parties
     * @param callback           the callback for each send event
     * @param attachmentProvider the repository providing the document for each party
     * @param historyProvider    the provider of history behind each message to be sent
     * @param accounts           the set of parties to copy the message to
     *
     * @throws Exception if there are problems sending the messages or creating the document
     */
    Future<Outcome<UUID>> sendMessages(final InteractionNode origin, String message, MessagingService.Callback callback, ClientAttachmentProvider<Account> attachmentProvider, ClientMessageHistoryProvider<Account> historyProvider, Account... accounts) throws Exception;

    /**
     * Send messages for the specified parties
     *
     * @param origin   the origin party
     * @param message  the message to copy to all parties
     * @param callback the callback for each send event
     * @param patients the set of parties to copy the message to
     *
     * @throws Exception if there are problems sending the messages or creating the document
     */
    Future<Outcome<UUID>> sendMessages(final InteractionNode origin, String message, MessagingService.Callback callback, Patient... patients) throws Exception;

    /**
     * Send messages for the specified parties
     *
     * @param origin             the origin party
     * @param message            the message to copy to all parties
     * @param callback           the callback for each send event
     * @param attachmentProvider the repository providing the document for each party
     * @param patients           the set of parties to copy the message to
     *
     * @throws Exception if there are problems sending the messages or creating the document
     */
    Future<Outcome<UUID>> sendMessages(final InteractionNode origin, String message, MessagingService.Callback callback, ClientAttachmentProvider<Patient> attachmentProvider, Patient... patients) throws Exception;

    /**
     * Send messages for the specified parties
     *
     * @param origin             the origin party
     * @param message            the message to copy to all parties
     * @param callback           the callback for each send event
     * @param attachmentProvider the repository providing the document for each party
     * @param historyProvider    the provider of history behind each message to be sent
     * @param patients           the set of parties to copy the message to
     *
     * @throws Exception if there are problems sending the messages or creating the document
     */
    Future<Outcome<UUID>> sendMessages(final InteractionNode origin, String message, MessagingService.Callback callback, ClientAttachmentProvider<Patient> attachmentProvider, ClientMessageHistoryProvider<Patient> historyProvider, Patient... patients) throws Exception;

    /**
     * Create an Attachment provider giving all attachment content from the documents provided
     *
     * @param documents the documents to provide for each message
     * @param <T>       the generic type
     *
     * @return an attachment provider
     */
    <T> ClientAttachmentProvider<T> createAttachmentProviderForDocuments(JasperDocument... documents);

    /**
     * Create a new {@link SendSimpleMessageWorker} based on the specified details
     *
     * @param origin             the origin party
     * @param message            the message to copy to all parties
     * @param callback           the callback for each send event
     * @param attachmentProvider the repository providing the document for each party
     * @param contact            the contact information to use to create the message
     * @param historyProvider    the provider of history behind each message to be sent
     */
    SendSimpleMessageWorker<Account> createSendMessageWorker(final InteractionNode origin, String message, ClientAttachmentProvider<Account> attachmentProvider, Account contact, MessagingService.Callback callback, MessageEventHistoryProvider<InteractionNode> historyProvider);

    /**
     * Create a new {@link SendSimpleMessageWorker} based on the specified details
     *
     * @param origin             the origin party
     * @param message            the message to copy to all parties
     * @param callback           the callback for each send event
     * @param attachmentProvider the repository providing the document for each party
     * @param contact            the contact information to use to create the message
     */
    SendSimpleMessageWorker<Account> createSendMessageWorker(final InteractionNode origin, String message, ClientAttachmentProvider<Account> attachmentProvider, Account contact, MessagingService.Callback callback);

    /**
     * Create a new {@link SendSimpleMessageWorker} based on the specified details
     *
     * @param origin             the origin party
     * @param message            the message to copy to all parties
     * @param callback           the callback for each send event
     * @param attachmentProvider the repository providing the document for each party
     * @param contact            the contact information to use to create the message
     */
    SendSimpleMessageWorker<Patient> createSendMessageWorker(final InteractionNode origin, String message, ClientAttachmentProvider<Patient> attachmentProvider, Patient contact, MessagingService.Callback callback);

    /**
     * A provider of attachments for each of the specified contacts
     */
    interface ClientAttachmentProvider<T> extends AttachmentProvider<InteractionNode, T> {
    }

    /**
     * Binds the origin type of ContactProvider to InteractionNode, in the same way
     * ClientAttachmentProvider does above. Client code can then name a contact provider by
     * recipient type alone, for example ClientContactProvider<Patient>.
     */
    interface ClientContactProvider<T> extends ContactProvider<InteractionNode, T>{

    }
}
