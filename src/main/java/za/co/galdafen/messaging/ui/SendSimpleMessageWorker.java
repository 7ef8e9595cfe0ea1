/*
 * Sends one message to a single recipient on a background thread. It first asks the helper's
 * template provider for the template for the event type, and that provider's callback fills in the
 * recipient's contact. It then collects optional attachments, builds the message under a temporary
 * "_message" child of the interaction node, passes it through the helper's processMessages and
 * sendMessages, and waits for the result. A per-message callback forwards each call to the
 * optional caller callback and shows any error. done() logs interruption or cancellation,
 * including a messaging CancellationException wrapped in an ExecutionException, and shows every
 * other failure.
 */
package za.co.galdafen.messaging.ui;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeBodyPart;
import javax.swing.SwingWorker;

import za.co.galdafen.messaging.ClientMessagingServiceHelper;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.CancellationException;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.services.messaging.MessageEventHistoryProvider;
import za.co.galdafen.services.messaging.MessageTemplateProvider;
import za.co.galdafen.services.messaging.MessagingException;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.utils.Utils;

public class SendSimpleMessageWorker<T> extends SwingWorker<Outcome<UUID>, Outcome<UUID>> {

	private static final Logger LOG = Logger.getLogger(SendSimpleMessageWorker.class.getName());

	private ClientMessagingServiceHelper helper;
	private InteractionNode node;
	private String eventType;
	private ClientMessagingServiceHelper.ClientContactProvider<T> contactProvider;
	private T recipient;
	private ClientMessagingServiceHelper.ClientAttachmentProvider<T> attachmentProvider;	// OPTIONAL
	private MessagingService.Callback callback;	// OPTIONAL
	private MessageEventHistoryProvider<InteractionNode> historyProvider;	// OPTIONAL

    
    
    /**
     * Both shorter constructors chain to the full one, passing null for the callback and the
     * history provider. This one also passes a null attachment provider.
     */
    public SendSimpleMessageWorker(ClientMessagingServiceHelper helper, InteractionNode node, String eventType,
    		ClientMessagingServiceHelper.ClientContactProvider<T> contactProvider, T recipient) {
    	this(helper, node, eventType, (ClientMessagingServiceHelper.ClientAttachmentProvider<T>) null, contactProvider, recipient, null, null);
    }

    
    
    public SendSimpleMessageWorker(ClientMessagingServiceHelper helper, InteractionNode node, String eventType,
            ClientMessagingServiceHelper.ClientAttachmentProvider<T> attachmentProvider, ClientMessagingServiceHelper.ClientContactProvider<T> contactProvider, T recipient) {
    	this(helper, node, eventType, attachmentProvider, contactProvider, recipient, null, null);
    }
    
    
    
    public SendSimpleMessageWorker(ClientMessagingServiceHelper helper, InteractionNode node, String eventType,
    		ClientMessagingServiceHelper.ClientAttachmentProvider<T> attachmentProvider, ClientMessagingServiceHelper.ClientContactProvider<T> contactProvider, T recipient,
    		MessagingService.Callback callback, MessageEventHistoryProvider<InteractionNode> historyProvider) {
	    this.node = node;
	    this.helper = helper;
	    this.attachmentProvider = attachmentProvider;
	    this.eventType = eventType;
	    this.contactProvider = contactProvider;
	    this.recipient = recipient;
	    this.callback = callback;
	    this.historyProvider = historyProvider;
    }

    @Override
    protected Outcome<UUID> doInBackground() throws Exception {
        // The caller's callback runs before the error dialog, so it sees the outcome even when the
        // outcome carries a cause.
        MessagingService.Callback messagingCallback = new MessagingService.Callback() {
			@Override
			public void call(Message message, Contact contact, Outcome<UUID> outcome, Throwable cause) {
				if (SendSimpleMessageWorker.this.callback != null) {
					SendSimpleMessageWorker.this.callback.call(message, contact, outcome, cause);
				}
				if (cause != null) {
					Application.showThrowable(null, outcome.getText(), cause);
				}
			}
		};
		// Java evaluates arguments left to right, so the template is fetched first. If the
		// template step is cancelled, the attachment provider is never asked.
		Message message = buildMessage(getTemplate(), getAttachments());
	    // The message is wrapped in a one-element array for processMessages. The same callback is
	    // passed both there and, through getLocalCallback, to sendMessages. get() blocks until
	    // sending finishes.
	    return helper.sendMessages(node, eventType, historyProvider, helper.getLocalCallback(node, messagingCallback), helper.processMessages(node, messagingCallback, new Message[] { message })).get();
    }




    private Message buildMessage(Message template, MimeBodyPart[] attachments) throws MessagingException {
    	// A "practiceId" entry is added only when the node lacks one. It takes the id of the
    	// practice that Utils.coallesce returns from the node's "practice" entry and
    	// Practice.getInstance().
    	if (node.get("practiceId") == null) {
    		Practice practice = Utils.coallesce((Practice) node.get("practice"), Practice.getInstance());
    		node.put("practiceId", Long.valueOf(practice.getId()));
    	}
    	InteractionNode viewNode = node.getNode("_message");
    	// The finally block removes the "_message" child even when building the message throws.
    	try {
	    	// The contact provider's view key is stored under "viewNode" only when it is not null.
	    	if (contactProvider.getViewKey() != null) {
		    	viewNode.put("viewNode", contactProvider.getViewKey());
	    	}
	    	return helper.buildMessage(viewNode, null, attachments, template);
    	}
    	finally {
    		node.remove(viewNode);	// Remove any partial results we only use for keeping track during message building.
    	}
    }

	/**
	 * Returns null when no attachment provider was given, and that null is passed on to
	 * buildMessage unchanged.
	 */
	private MimeBodyPart[] getAttachments() throws MessagingException {
		MimeBodyPart[] attachments = null;
		if (attachmentProvider != null) {
			attachments = attachmentProvider.getAttachments(node, recipient);
		}
		return attachments;
	}


	/**
	 * The template is looked up with the current practice's id as the source id, the contact
	 * provider's view key, and the event type as the template key. The callback sets exactly one
	 * contact, the recipient's.
	 */
	private Message getTemplate() throws CancellationException, MessagingException {
		MessageTemplateProvider.Callback templateCallback = new MessageTemplateProvider.Callback() {
			@Override
			public void call(Long sourceId, String templateKey, MessageBuilder builder) {
				builder.setContacts(new Contact[] { contactProvider.getContact(node, recipient) });
			}
		};
	    return helper.getTemplateProvider().getTemplate(Long.valueOf(Practice.getInstance().getId()), contactProvider.getViewKey(), eventType, templateCallback);
	}

	@Override
	public void done() {
		try {
			get();
		}
		catch (InterruptedException e) {
			if (LOG.isLoggable(Level.INFO)) {
				LOG.info("Send message was interrupted");
			}
		}
		catch (ExecutionException e) {
			// A messaging CancellationException thrown inside doInBackground arrives here wrapped.
			// It is logged, not shown.
			if (e.getCause() instanceof CancellationException) {
				if (LOG.isLoggable(Level.INFO)) {
					LOG.info("Send message was cancelled");
				}
			}
			else {
    			Application.showThrowable(null, "Failed to send messages", e.getCause());
			}
		}
		catch (java.util.concurrent.CancellationException e) {
			if (LOG.isLoggable(Level.INFO)) {
				LOG.info("Send message was cancelled");
			}
		}
	}

}
