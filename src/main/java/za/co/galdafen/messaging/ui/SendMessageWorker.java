/*
 * Sends messages to an array of recipients on a SwingWorker background thread. It calls
 * ClientMessagingServiceHelper.sendMessages and blocks on the future that call returns. Every
 * per-message callback publishes that message's Outcome, which reaches process() on the event
 * thread, and then forwards the call to the caller's callback, or to a default callback that shows
 * any error. When a prototype message is given the prototype overload of sendMessages is used;
 * otherwise the plain overload is used. done() reports execution failures and logs interruption or
 * cancellation.
 */
package za.co.galdafen.messaging.ui;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import za.co.galdafen.messaging.ClientMessageHistoryProvider;
import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.CancellationException;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessagingService;

/**
 * A SwingWorker to send one or more messages. Each Outcome reported for a
 * sent message is published by this worker.
 * @param <T>	The type representing one recipient.
 */
public class SendMessageWorker<T> extends SwingWorker<Outcome<UUID>, Outcome<UUID>> {

	private static final Logger LOG = Logger.getLogger(SendMessageWorker.class.getName());

	private final ClientMessagingServiceHelper serviceHelper;
	private InteractionNode node;
	private T[] recipients;
	private String eventType;
	private ClientMessagingServiceHelper.ClientContactProvider<T> contactProvider;
	private ClientMessagingServiceHelper.ClientAttachmentProvider<T> attachmentProvider;
	private Message prototype;
	/**
	 * If this is null, doInBackground replaces it with a default callback before any message is
	 * sent.
	 */
	private MessagingService.Callback callback;
	private ClientMessageHistoryProvider<T> historyProvider;

	/**
	 * Chains through the attachment-provider constructor and then the prototype constructor to the
	 * full one, with prototype, attachments, history provider and callback all null.
	 */
	public SendMessageWorker(ClientMessagingServiceHelper serviceHelper, InteractionNode node, String eventType,
			ClientMessagingServiceHelper.ClientContactProvider<T> contactProvider, T... recipients) {
		this(serviceHelper, node, eventType, contactProvider, null, recipients);
	}

	public SendMessageWorker(ClientMessagingServiceHelper serviceHelper, InteractionNode node, String eventType,
			ClientMessagingServiceHelper.ClientContactProvider<T> contactProvider,
			ClientMessagingServiceHelper.ClientAttachmentProvider<T> attachmentProvider, T... recipients) {
		this(serviceHelper, node, eventType, null, contactProvider, attachmentProvider, recipients);
	}

	public SendMessageWorker(ClientMessagingServiceHelper serviceHelper, InteractionNode node, String eventType,
	        ClientMessagingServiceHelper.ClientContactProvider<T> contactProvider,
	        ClientMessagingServiceHelper.ClientAttachmentProvider<T> attachmentProvider, ClientMessageHistoryProvider<T> historyProvider, T... recipients) {
		this(serviceHelper, node, eventType, null, contactProvider, attachmentProvider, historyProvider, null, recipients);
	}

	public SendMessageWorker(ClientMessagingServiceHelper serviceHelper, InteractionNode node, String eventType,
	        Message prototype, ClientMessagingServiceHelper.ClientContactProvider<T> contactProvider, T... recipients) {
		this(serviceHelper, node, eventType, prototype, contactProvider, null, null, null, recipients);
	}

	public SendMessageWorker(ClientMessagingServiceHelper serviceHelper, InteractionNode node, String eventType,
	        Message prototype, ClientMessagingServiceHelper.ClientContactProvider<T> contactProvider,
	        ClientMessagingServiceHelper.ClientAttachmentProvider<T> attachmentProvider, T... recipients) {
		this(serviceHelper, node, eventType, prototype, contactProvider, attachmentProvider, null, null, recipients);
	}

	public SendMessageWorker(ClientMessagingServiceHelper serviceHelper, InteractionNode node, String eventType,
	        Message prototype, ClientMessagingServiceHelper.ClientContactProvider<T> contactProvider,
	        ClientMessagingServiceHelper.ClientAttachmentProvider<T> attachmentProvider, ClientMessageHistoryProvider<T> historyProvider,
	        MessagingService.Callback callback, T... recipients) {
		this.serviceHelper = serviceHelper;
		this.contactProvider = contactProvider;
		this.attachmentProvider = attachmentProvider;
		this.historyProvider = historyProvider;
	    this.eventType = eventType;
		this.node = node;
		this.recipients = recipients;
		this.prototype = prototype;
		this.callback = callback;
	}

	@Override
	protected final Outcome<UUID> doInBackground() throws Exception {

		// The default callback shows the outcome's text together with the cause, and only when a
		// cause is reported.
		if (callback == null) {
			callback = new MessagingService.Callback() {
				@Override
				public void call(Message message, Contact contact, Outcome<UUID> outcome, Throwable cause) {
					if (cause != null) {
						Application.showThrowable(null, outcome.getText(), cause);
					}
				}
			};
		}

		// On this path a messaging CancellationException is not caught, so it leaves
		// doInBackground and done() shows it as a failure. The get() call blocks this background
		// thread until every message has been handled.
		if (prototype != null) {
			return serviceHelper.sendMessages(node, contactProvider, attachmentProvider, historyProvider, eventType, prototype, new MessagingService.Callback() {
				@Override
				public void call(Message message, Contact contact, Outcome<UUID> outcome, Throwable cause) {
					publish(outcome);
					if (callback != null) {
						callback.call(message, contact, outcome, cause);
					}
				}
			}, recipients).get();
		}

		// Here a messaging CancellationException becomes a FAILURE outcome, so the worker
		// completes normally and done() shows nothing.
		try {
			return serviceHelper.sendMessages(node, contactProvider, attachmentProvider, historyProvider, eventType, new MessagingService.Callback() {
				@Override
				public void call(Message message, Contact contact, Outcome<UUID> outcome, Throwable cause) {
					publish(outcome);
					if (callback != null) {
						callback.call(message, contact, outcome, cause);
					}
				}
			}, recipients).get();
		}
		catch (CancellationException cause) {
			return new Outcome<UUID>(Outcome.Type.FAILURE, null, null, "The sending of messages was cancelled");
		}
	}

	@Override
	protected void done() {
		try {
			get();
		}
		catch (InterruptedException e) {
			if (LOG.isLoggable(Level.INFO)) {
				LOG.info("Send message was interrupted");
			}
		}
		catch (ExecutionException e) {
			Application.showThrowable(null, "Failed to send messages", e.getCause());
		}
		catch (java.util.concurrent.CancellationException e) {
			if (LOG.isLoggable(Level.INFO)) {
				LOG.info("Send message was cancelled");
			}
		}
	}
}
