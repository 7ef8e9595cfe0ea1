/*
 * Builds and sends template-based messages to accounts or patients within an InteractionNode
 * context. Its template provider, messaging service and message history providers are resolved
 * from an object container, keyed by the messaging service id or the event type. Account and
 * Patient overloads fill in null attachment and history providers, pick the matching contact
 * provider and then delegate to generic build or send methods. Before building or sending, a
 * missing "practiceId" in the node is filled from its "practice" entry, so the node is changed.
 * Sending wraps the caller's callback in MessageSenderCallback, which records an event history
 * entry for each successful delivery.
 */
package za.co.galdafen.messaging;

import java.util.UUID;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.mail.internet.MimeBodyPart;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.ui.SendSimpleMessageWorker;
import za.co.galdafen.modelling.model.Model;
import za.co.galdafen.modelling.model.Repository;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.oaf.variables.VariablesManager;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.services.messaging.AbstractMessagingHelper;
import za.co.galdafen.services.messaging.AttachmentHelper;
import za.co.galdafen.services.messaging.CancellationException;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.services.messaging.MessageEventHistoryProvider;
import za.co.galdafen.services.messaging.MessageTemplateProvider;
import za.co.galdafen.services.messaging.MessagingException;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.services.messaging.MessagingServiceHelper;
import za.co.galdafen.services.variables.VariableManager;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public abstract class AbstractClientMessagingHelper extends AbstractMessagingHelper<InteractionNode>
		implements ClientMessagingServiceHelper {

	/**
	 * Source of the template provider, messaging service, variable manager, history providers and
	 * repositories.
	 */
	protected IObjectContainer container;

	/**
	 * Invoked by the template provider while a template is built; it adds one contact per
	 * recipient to the message builder, and does nothing if either the recipients or the contact
	 * provider are null.
	 */
	public static final class DefaultTemplateProviderCallback<TT> implements MessageTemplateProvider.Callback {

		private final TT[] recipients;
		private final MessagingServiceHelper.ContactProvider<InteractionNode, TT> contactProvider;
		private final InteractionNode node;

		public DefaultTemplateProviderCallback(TT[] recipients,
				MessagingServiceHelper.ContactProvider<InteractionNode, TT> contactProvider, InteractionNode node) {
			this.recipients = recipients;
			this.contactProvider = contactProvider;
			this.node = node;
		}

		@Override
		public void call(Long templateId, String templateViewKey, MessageBuilder messageBuilder) {
			if (contactProvider != null && recipients != null) {
				final Contact[] contacts = new Contact[recipients.length];
				int index = 0;
				for (final TT recipient : recipients) {
					// The array is sized to the recipients, so contacts keep the recipients'
					// order; a null from the contact provider leaves a null slot.
					contacts[index++] = contactProvider.getContact(node, recipient);
				}
				messageBuilder.addContacts(contacts);
			}
		}
	}

	/**
	 * Wraps the caller's callback so that each delivery without an error is also written to the
	 * event history and linked to the message.
	 */
	private final class MessageSenderCallback implements MessagingService.Callback {

		private final InteractionNode node;
		private final MessagingService.Callback callback;
		private final String eventType;
		private final Long practiceId;
		/**
		 * Not final: when none was supplied, it is looked up on the first successful delivery and
		 * reused for later ones.
		 */
		private MessageEventHistoryProvider<InteractionNode> historyProvider;

		private MessageSenderCallback(InteractionNode node,
				MessageEventHistoryProvider<InteractionNode> historyProvider, MessagingService.Callback callback,
				String eventType, Long practiceId) {
			this.node = node;
			this.callback = callback;
			this.eventType = eventType;
			this.practiceId = practiceId;
			this.historyProvider = historyProvider;
		}

		@Override
		public void call(Message message, Contact destination, Outcome<UUID> outcome, Throwable error) {
			// The caller's callback runs first and for every outcome, including failures, so it
			// sees the result before any history is written; it must not be null.
			callback.call(message, destination, outcome, error);

			if (destination != null && error == null) {
				// A failed lookup leaves the provider null, in which case amount and notes are
				// recorded as null.
				if (historyProvider == null) {
					try {
						historyProvider = getHistoryProvider(eventType);
					} catch (Exception e) {
						LogUtils.logThrowable(Level.WARNING, e);
					}
				}

				final EventHistory eventHistory = new ClientEventHistory();
				final String recipientType = destination.getType();
				final Long recipientId = destination.getKey();
				final String displayAddress = getDisplayAddress(destination);
				final Double amount = historyProvider == null ? null : historyProvider.getAmount(node,
						destination);
				final String notes = historyProvider == null ? null : historyProvider.getNotes(node,
						destination);

				// Without a displayable address, no history row is written; the caller's callback
				// has already run.
				if (ValidationUtils.isBlank(displayAddress))
					return;

				// The row carries the messaging service id, event type, recipient type and key,
				// practice id and the current user's id.
				eventHistory.addEventHistory(CacheManager.getConnection(), getMessagingServiceId(), eventType,
						recipientType, recipientId, displayAddress, amount, null, practiceId,
						User.getCurrentUser().getId(), notes);

				try {
					// The history row already exists at this point, so a failure to link the
					// message is only logged as a warning.
					addMessageEvent(eventHistory.getEventNumber(), message);
				} catch (Exception e) {
					LogUtils.logThrowable(Level.WARNING, e);
				}
			}
		}
	}

	protected AbstractClientMessagingHelper(IObjectContainer container, String messagingServiceId,
			String serviceDisplayName) {
		super(messagingServiceId, serviceDisplayName);
		this.container = container;
	}

	/**
	 * Attachments are named after the document plus this extension; a blank name for the third
	 * document (index 2) becomes "document2.pdf".
	 */
	protected static final String FILE_NAME_EXT = ".pdf";
	protected static final String DEFAULT_DOCUMENT_NAME = "document";

	@Override
	public MessageTemplateProvider getTemplateProvider() throws MessagingException {
		try {
			// Resolved by type and messaging service id; any resolution failure is rethrown as a
			// MessagingException.
			return container.resolve(MessageTemplateProvider.class, getMessagingServiceId());
		} catch (final Exception e) {
			throw new MessagingException(e);
		}
	}

	public MessagingService getMessagingService() throws MessagingException {
		try {
			return container.resolve(MessagingService.class, getMessagingServiceId());
		} catch (final Exception e) {
			throw new MessagingException(e);
		}
	}

	@Override
	public Future<Outcome<UUID>> sendMessages(InteractionNode node, String eventType, MessagingService.Callback callback,
			Account... recipients) throws Exception {
		// Chain for accounts: this fills a null attachment provider, the next fills a null history
		// provider, and the third delegates with an AccountContactProvider.
		return sendMessages(node, eventType, callback, null, recipients);
	}

	@Override
	public Future<Outcome<UUID>> sendMessages(InteractionNode node, String eventType, MessagingService.Callback callback,
			ClientAttachmentProvider<Account> attachmentProvider, Account... recipients) throws Exception {
		return sendMessages(node, eventType, callback, attachmentProvider, null, recipients);
	}

	@Override
	public Future<Outcome<UUID>> sendMessages(InteractionNode node, String eventType, MessagingService.Callback callback,
			ClientAttachmentProvider<Account> attachmentProvider,
			ClientMessageHistoryProvider<Account> historyProvider, Account... recipients) throws Exception {
		return sendMessages(node, new AccountContactProvider(), attachmentProvider, historyProvider,
				eventType, callback, recipients);
	}

	@Override
	public Future<Outcome<UUID>> sendMessages(InteractionNode node, String eventType, MessagingService.Callback callback,
			Patient... recipients) throws Exception {
		// Same chain as for accounts, ending with a PatientContactProvider.
		return sendMessages(node, eventType, callback, null, recipients);
	}

	@Override
	public Future<Outcome<UUID>> sendMessages(InteractionNode node, String eventType, MessagingService.Callback callback,
			ClientAttachmentProvider<Patient> attachmentProvider, Patient... recipients) throws Exception {
		return sendMessages(node, eventType, callback, attachmentProvider, null, recipients);
	}

	@Override
	public Future<Outcome<UUID>> sendMessages(InteractionNode node, String eventType, MessagingService.Callback callback,
			ClientAttachmentProvider<Patient> attachmentProvider,
			ClientMessageHistoryProvider<Patient> historyProvider, Patient... recipients) throws Exception {
		return sendMessages(node, new PatientContactProvider(), attachmentProvider, historyProvider,
				eventType, callback, recipients);
	}

	@Override
	public Future<Outcome<UUID>> sendMessages(InteractionNode node, String eventType,
			MessageEventHistoryProvider<InteractionNode> historyProvider, MessagingService.Callback callback,
			Message... messages) throws MessagingException {
		// The "practice" entry must be a Practice and "practiceId" a Long, or the casts throw. An
		// existing id is kept, so an explicit "practiceId" wins over the practice: a node whose
		// practice has id 7 and no "practiceId" is sent with 7.
		final Practice pp = (Practice) node.get("practice");
		if (node.get("practiceId") == null && pp != null) {
			node.put("practiceId", pp.getId());
		}
		final Long practiceId = (Long) node.get("practiceId");

		final MessagingService messagingService = getMessagingService();
		if (messagingService == null)
			throw new MessagingException(
					"Cannot find a messaging service for " + getMessagingServiceId());

		// The history provider may still be null here; the wrapping callback looks it up by event
		// type on the first successful delivery.
		return messagingService.send(practiceId,
				new MessageSenderCallback(node, historyProvider, callback, eventType, practiceId),
				messages);
	}

	@Override
	public <TT> Message[] buildMessages(InteractionNode context,
			MessagingServiceHelper.ContactProvider<InteractionNode, TT> contactProvider,
			String eventType, TT... recipients)
			throws MessagingException, CancellationException {
		return buildMessages(context, contactProvider, null, eventType, recipients);
	}

	@Override
	public <TT> Message[] buildMessages(InteractionNode context,
			MessagingServiceHelper.ContactProvider<InteractionNode, TT> contactProvider,
			MessagingServiceHelper.AttachmentProvider<InteractionNode, TT> attachmentProvider,
			String eventType, TT... recipients)
			throws MessagingException, CancellationException {
		// Fails before the node is touched if no template provider is resolved for this service.
		final MessageTemplateProvider templateProvider = getTemplateProvider();
		if (templateProvider == null) {
			throw new MessagingException(String.format(
					"No %s template provider registered. Cannot build message.", getServiceDisplayName()));
		}
		final Practice pp = (Practice) context.get("practice");
		if (context.get("practiceId") == null && pp != null) {
			context.put("practiceId", pp.getId());
		}
		// The template is chosen by practice, the contact provider's view key and the event type;
		// the callback adds the recipients' contacts to the builder.
		final Message template = templateProvider.getTemplate((Long) context.get("practiceId"),
				contactProvider.getViewKey(), eventType,
				new DefaultTemplateProviderCallback<TT>(recipients, contactProvider, context));
		if (template == null) {
			throw new MessagingException(String.format(
					"No %s template provided for %s. Cannot build message.", eventType,
					getServiceDisplayName()));
		}

		// Builds one set of messages from the resolved template, attaching whatever the attachment
		// provider supplies, which may be null.
		return buildMessages(context, contactProvider, attachmentProvider, template, recipients);
	}

	@Override
	protected InteractionNode createSubContext(InteractionNode context, String subContextIdentifier) {
		// A sub-context is the child node stored under the given identifier.
		return context.getNode(subContextIdentifier);
	}

	@Override
	public Message[] buildMessages(InteractionNode node, String eventType, Account... recipients)
			throws Exception {
		// Build overloads mirror the send chain: a null attachment provider is filled in, then the
		// account or patient contact provider is chosen, for an event type or a ready-made
		// message.
		return buildMessages(node, eventType, null, recipients);
	}

	@Override
	public Message[] buildMessages(InteractionNode node, String eventType,
			ClientAttachmentProvider<Account> attachmentProvider, Account... recipients) throws Exception {
		return buildMessages(node, new AccountContactProvider(), attachmentProvider, eventType, recipients);
	}

	@Override
	public Message[] buildMessages(InteractionNode node, Message message, Account... recipients)
			throws Exception {
		return buildMessages(node, message, null, recipients);
	}

	@Override
	public Message[] buildMessages(InteractionNode node, Message message,
			ClientAttachmentProvider<Account> attachmentProvider, Account... recipients) throws Exception {
		return buildMessages(node, new AccountContactProvider(), attachmentProvider, message, recipients);
	}

	@Override
	public Message[] buildMessages(InteractionNode node, String eventType, Patient... recipients)
			throws Exception {
		return buildMessages(node, eventType, null, recipients);
	}

	@Override
	public Message[] buildMessages(InteractionNode node, String eventType,
			ClientAttachmentProvider<Patient> attachmentProvider, Patient... recipients) throws Exception {
		return buildMessages(node, new PatientContactProvider(), attachmentProvider, eventType, recipients);
	}

	@Override
	public Message[] buildMessages(InteractionNode node, Message message, Patient... recipients)
			throws Exception {
		return buildMessages(node, message, null, recipients);
	}

	@Override
	public Message[] buildMessages(InteractionNode node, Message message,
			ClientAttachmentProvider<Patient> attachmentProvider, Patient... recipients) throws Exception {
		return buildMessages(node, new PatientContactProvider(), attachmentProvider, message, recipients);
	}

	protected VariableManager<InteractionNode> getVariableManager() throws MessagingException {
		try {
			// Resolved as VariablesManager and cast unchecked to the generic VariableManager for
			// interaction nodes.
			return (VariableManager<InteractionNode>) container.resolve(VariablesManager.class);
		} catch (final Exception e) {
			throw new MessagingException(e);
		}
	}

	public MessageEventHistoryProvider<InteractionNode> getHistoryProvider(String eventType) {
		try {
			// Keyed by event type; any failure is logged and null returned, which callers treat as
			// having no amount or notes.
			return (MessageEventHistoryProvider<InteractionNode>) container.resolve(ClientMessageHistoryProvider.class,
					eventType);
		} catch (final Exception e) {
			LogUtils.logThrowable(Level.WARNING, e);
			return null;
		}
	}

	protected <M extends Model, TT, R extends Repository<M, TT>> R getRepository(Class<R> type)
			throws Exception {
		// Unlike the other lookups, resolution failures propagate unchanged.
		return container.resolve(type);
	}

	@Override
	public <T> ClientAttachmentProvider<T> createAttachmentProviderForDocuments(JasperDocument... documents) {
		// The provider ignores the context and key, so every recipient gets the same documents,
		// and each call renders a new set of PDF parts, one per document in the given order.
		return new ClientAttachmentProvider<T>() {

			@Override
			public MimeBodyPart[] getAttachments(InteractionNode context, T key) throws MessagingException {
				final MimeBodyPart[] attachments = new MimeBodyPart[documents.length];
				final AttachmentHelper attachmentHelper = new AttachmentHelper();
				for (int i = 0; i < documents.length; i++) {
					final JasperDocument document = documents[i];
					final String documentName = ValidationUtils.isBlank(document.getDocumentName())
							? DEFAULT_DOCUMENT_NAME + i
							: document.getDocumentName();

					attachments[i] = attachmentHelper.createPdfAttachment(documentName + FILE_NAME_EXT,
							document);
				}

				return attachments;
			}
		};
	}

	@Override
	public SendSimpleMessageWorker<Account> createSendMessageWorker(InteractionNode node, String eventType,
			ClientAttachmentProvider<Account> attachmentProvider, Account recipient,
			MessagingService.Callback callback) {
		// Without a history provider, the worker passes null, leaving the lookup by event type to
		// the send callback.
		return createSendMessageWorker(node, eventType, attachmentProvider, recipient, callback, null);
	}

	@Override
	public SendSimpleMessageWorker<Account> createSendMessageWorker(InteractionNode node, String eventType,
			ClientAttachmentProvider<Account> attachmentProvider, Account recipient,
			MessagingService.Callback callback, MessageEventHistoryProvider<InteractionNode> historyProvider) {
		final AccountContactProvider contactProvider = new AccountContactProvider();
		return new SendSimpleMessageWorker<>(this, node, eventType, attachmentProvider, contactProvider,
				recipient, callback, historyProvider);
	}

	@Override
	public SendSimpleMessageWorker<Patient> createSendMessageWorker(InteractionNode node, String eventType,
			ClientAttachmentProvider<Patient> attachmentProvider, Patient recipient,
			MessagingService.Callback callback) {
		final PatientContactProvider contactProvider = new PatientContactProvider();
		// The patient worker is always created without a history provider.
		return new SendSimpleMessageWorker<>(this, node, eventType, attachmentProvider, contactProvider,
				recipient, callback, null);
	}
}
