/*
 * Builds one message per recipient, either from a stored message that a repository key names or
 * from a template Message, and tracks each message in a mailbox entry while it is sent. The many
 * sendMessages overloads fill in missing pieces, such as a history provider looked up from the
 * repository key or a null attachment provider. They then funnel into the subclass's send variant
 * that takes a history provider, a callback and prepared messages. Before that call,
 * processMessages claims each message's outbox entry by marking it sending. A wrapping callback
 * from getLocalCallback later moves the entry to "sent" on success and clears the sending flag on
 * any outcome.
 */
package za.co.galdafen.services.messaging;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

import javax.mail.internet.MimeBodyPart;

import za.co.galdafen.modelling.model.Model;
import za.co.galdafen.modelling.model.Repository;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.variables.VariableManager;
import za.co.galdafen.utils.logging.LogUtils;

public abstract class AbstractMessagingHelper<T extends Dictionary<? extends Object, Object>> implements
        MessagingServiceHelper<T> {

    /**
     * Returned as the messaging service id. It is added as a required service to every built
     * message, stored as the service id of new mailbox entries and passed to createSubContext.
     */
    protected String serviceId;
    protected String displayName;

    protected AbstractMessagingHelper(String serviceId, String displayName) {
        this.serviceId = serviceId;
        this.displayName = displayName;
    }

    @Override
    public String getMessagingServiceId() {
        return serviceId;
    }

    @Override
    public String getServiceDisplayName() {
        return displayName;
    }

    /**
     * Convenience overload that uses the history provider registered for the repository key.
     */
    @Override
    public <TT> Future<Outcome<UUID>> sendMessages(T context,
            ContactProvider<T, TT> contactProvider, String repositoryKey, MessagingService.Callback callback,
            TT... recipients) throws CancellationException, MessagingException {
        return sendMessages(context, contactProvider, repositoryKey,
                getHistoryProvider(repositoryKey), callback, recipients);
    }

    @Override
    public <TT> Future<Outcome<UUID>> sendMessages(T context,
            ContactProvider<T, TT> contactProvider, String repositoryKey,
            MessageEventHistoryProvider<T> messageEventHistoryProvider, MessagingService.Callback callback,
            TT... recipients) throws CancellationException, MessagingException {
        // Passes null as the attachment provider, so the messages are built without attachments.
        return sendMessages(context, contactProvider, null, messageEventHistoryProvider,
                repositoryKey, callback, recipients);
    }

    @Override
    public <TT> Future<Outcome<UUID>> sendMessages(T context,
            ContactProvider<T, TT> contactProvider, AttachmentProvider<T, TT> attachmentProvider,
            String repositoryKey, MessagingService.Callback callback, TT... recipients)
            throws CancellationException, MessagingException {
        // Looks up the history provider from the repository key, then continues on the full
        // repository-key route.
        return sendMessages(context, contactProvider, attachmentProvider,
                getHistoryProvider(repositoryKey), repositoryKey, callback, recipients);
    }

    @Override
    public <TT> Future<Outcome<UUID>> sendMessages(T context,
            ContactProvider<T, TT> contactProvider, AttachmentProvider<T, TT> attachmentProvider,
            MessageEventHistoryProvider<T> messageEventHistoryProvider, String repositoryKey,
            MessagingService.Callback callback, TT... recipients) throws CancellationException, MessagingException {
        // The repository key is passed as the messageId argument of the abstract builder, so the
        // subclass resolves the stored message from it.
        Message[] messages = buildMessages(context, contactProvider, attachmentProvider,
                repositoryKey, recipients);

        // Java evaluates arguments left to right, so the wrapping callback is created before
        // processMessages runs. processMessages receives the caller's raw callback, so "busy"
        // reports reach the caller directly without touching any mailbox entry.
        return sendMessages(context, repositoryKey, messageEventHistoryProvider,
                getLocalCallback(context, callback),
                processMessages(context, callback, messages));
    }

    @Override
    public <TT> Future<Outcome<UUID>> sendMessages(T context,
            ContactProvider<T, TT> contactProvider, String repositoryKey, Message message,
            MessagingService.Callback callback, TT... recipients) throws MessagingException {
        // Template route that uses the history provider found for the repository key.
        return sendMessages(context, contactProvider, repositoryKey,
                getHistoryProvider(repositoryKey), message, callback, recipients);
    }

    @Override
    public <TT> Future<Outcome<UUID>> sendMessages(T context,
            ContactProvider<T, TT> contactProvider, String repositoryKey,
            MessageEventHistoryProvider<T> messageEventHistoryProvider, Message message,
            MessagingService.Callback callback, TT... recipients) throws MessagingException {
        // Template route without attachments. The template Message supplies the summary, content
        // and any preset contacts.
        return sendMessages(context, contactProvider, null, messageEventHistoryProvider,
                repositoryKey, message, callback, recipients);
    }

    @Override
    public <TT> Future<Outcome<UUID>> sendMessages(T context,
            ContactProvider<T, TT> contactProvider, AttachmentProvider<T, TT> attachmentProvider,
            String repositoryKey, Message message, MessagingService.Callback callback, TT... recipients)
            throws MessagingException {

        // Each recipient gets its own copy of the template with variables resolved for that
        // recipient.
        Message[] messages = buildMessages(context, contactProvider, attachmentProvider, message,
                recipients);
        // Delegates to the prepared-messages overload, which supplies the default history provider
        // for the repository key.
        return sendMessages(context, repositoryKey, callback, messages);
    }

    @Override
    public <TT> Future<Outcome<UUID>> sendMessages(T context,
            ContactProvider<T, TT> contactProvider, AttachmentProvider<T, TT> attachmentProvider,
            MessageEventHistoryProvider<T> messageEventHistoryProvider, String repositoryKey,
            Message message, MessagingService.Callback callback, TT... recipients) throws MessagingException {
        Message[] messages = buildMessages(context, contactProvider, attachmentProvider, message,
                recipients);

        return sendMessages(context, repositoryKey, messageEventHistoryProvider,
                getLocalCallback(context, callback),
                processMessages(context, callback, messages));
    }

    @Override
    public <TT> Message[] buildMessages(T context, ContactProvider<T, TT> contactProvider,
            String repositoryKey, TT... recipients) throws MessagingException, CancellationException {

        // No attachment provider, so the subclass builds from the repository key without
        // attachments.
        return buildMessages(context, contactProvider, null, repositoryKey, recipients);

    }

    @Override
    public abstract <TT> Message[] buildMessages(T context, ContactProvider<T, TT> contactProvider,
            AttachmentProvider<T, TT> attachmentProvider, String messageId, TT... recipients)
            throws MessagingException, CancellationException;

    @Override
    public <TT> Message[] buildMessages(T context, ContactProvider<T, TT> contactProvider,
            Message message, TT... recipients) throws MessagingException {

        // No attachment provider, so every built message carries only the template's content.
        return buildMessages(context, contactProvider, null, message, recipients);

    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <TT> Message[] buildMessages(T context, ContactProvider<T, TT> contactProvider,
            AttachmentProvider<T, TT> attachmentProvider, Message message, TT... recipients)
            throws MessagingException {
        // An empty recipient array yields an empty message array.
        List<Message> messageList = new ArrayList<Message>(recipients.length);

        // One sub-context is shared by all recipients. Each pass overwrites the value under the
        // recipient type key, so variables resolve against the current recipient only.
        T subcontext = createSubContext(context, getMessagingServiceId());

        ((Dictionary) subcontext).put("viewNode", contactProvider.getViewKey());

        // The finally block removes the entry keyed by the sub-context from the parent dictionary,
        // whether every recipient is built or one of them fails.
        try {
            for (TT recipient : recipients) {
                ((Dictionary) subcontext).put(contactProvider.getRecipientType(), recipient);
                // A template already addressed to the recipient's type (the e-mail dialog's To of a
                // single recipient) stands for that recipient, so it is not addressed again.
                Contact contact = message.getContacts(contactProvider.getRecipientType()).isEmpty()
                        ? contactProvider.getContact(subcontext, recipient) : null;
                // Attachments are requested with the parent context, not the sub-context, so
                // recipient-specific values set on the sub-context are not visible to the
                // attachment provider.
                MimeBodyPart[] attachments = attachmentProvider == null ? null :
                    attachmentProvider.getAttachments(context, recipient);
                Message msg = buildMessage(subcontext, contact, attachments, message);
                messageList.add(msg);
            }
        } finally {
            context.remove(subcontext);
        }

        Message[] messages = new Message[messageList.size()];
        messageList.toArray(messages);
        return messages;
    }

    protected abstract T createSubContext(T parent, String messagingServiceId);

    @Override
    public Message buildMessage(T context, Contact contact, MimeBodyPart[] attachments, Message message)
            throws MessagingException {

        try {
            // Starts from a builder seeded with the template and adds this helper's service id as
            // a required service.
            MessageBuilder builder = MessageBuilder.create(message);
            builder.addRequiredServices(getMessagingServiceId());
            if (contact != null) {
                builder.addContacts(contact);
            }

            String summary = message.getSummary();

            VariableManager<T> variableManager = getVariableManager();
            // With no variable manager the summary is copied unchanged. Otherwise its variables
            // are resolved against the given context.
            builder.setSummary(variableManager == null ? summary : variableManager.formatMessage(
                    summary, context));

            // If its text then parse it
            MimeBodyPart content = message.getContent();
            // Content that is null, not of a text/ type, or present when there is no variable
            // manager is not re-set here.
            if (variableManager != null && content != null) {
                if (content.getContentType().startsWith("text/")) {
                    // The reader decodes with the platform default charset, not with the charset
                    // parameter of the part.
                    InputStreamReader reader = new InputStreamReader(content.getInputStream());

                    StringBuilder builder2 = new StringBuilder();
                    try {
                        // getSize returns -1 when the size is unknown, and Math.max then keeps the
                        // buffer at 512 chars. A part of 2000 bytes gets a 2000-char buffer.
                        char[] buffer = new char[Math.max(512, content.getSize())];
                        int read;
                        // read returns -1 at end of stream, which ends the loop. A read of 0 chars
                        // simply loops again.
                        while ((read = reader.read(buffer)) >= 0) {
                            builder2.append(buffer, 0, read);
                        }

                    } finally {
                        reader.close();
                    }

                    builder.setContent(content.getContentType(),
                            variableManager.formatMessage(builder2.toString(), context));
                }
            }

            if (attachments != null) {
                for (MimeBodyPart attachment : attachments) {
                    builder.addAttachment(attachment);
                }
            }

            return builder.toMessage();
        } catch (Exception e) {
            // Any failure, including errors from the variable manager or from reading the content,
            // reaches the caller as this package's MessagingException.
            throw new MessagingException(e);
        }
    }

    protected abstract VariableManager<T> getVariableManager() throws MessagingException;



    @Override
    public Future<Outcome<UUID>> sendMessages(T context, final String repositoryKey,
            MessagingService.Callback callback, Message... messages) throws MessagingException {
        // Claims outbox entries and wraps the callback before handing the remaining messages to
        // the subclass's send.
        return sendMessages(context, repositoryKey, getHistoryProvider(repositoryKey),
                getLocalCallback(context, callback),
                processMessages(context, callback, messages));
    }

    protected abstract <M extends Model, TT, R extends Repository<M, TT>> R getRepository(
            Class<R> clazz) throws Exception;

    /**
     * Marks the mailbox entry of each message that is still waiting in the outbox as 'sending'.
     * Messages that are already being sent or have left the outbox are reported to the callback
     * as already processed and are left out.
     *
     * @return the optionally processed messages ready to be sent
     * @throws MessagingException
     */
    @Override
    public Message[] processMessages(T context, MessagingService.Callback callback, Message... messages)
            throws MessagingException {

        // Keeps the input order and holds only the messages whose entries were claimed, so it may
        // come back empty.
        List<Message> processed = new ArrayList<Message>();
        for (Message message : messages) {
            processMessage(context, message, processed, callback);
        }
        return processed.toArray(new Message[processed.size()]);
    }

    protected void addMessageEvent(Long eventId, Message message) throws Exception {
        // Links an event id to a message id and stores the link through the MessageEvent
        // repository. Repository failures propagate to the caller.
        MessageEvent event = new MessageEvent();
        event.setEventId(eventId);
        event.setMessageId(message.getId());
        getRepository(MessageEventRepository.class).create(null, event);
    }

    private void processMessage(T context, Message message, List<Message> processed,
            MessagingService.Callback callback) throws MessagingException {

        // A message with no stored entry gets a new one in "outbox" with sending false, so it is
        // always claimed.
        MailboxEntry entry = getMailboxEntry(context, message);
        // For example, an entry already in "sent" is reported with a SUCCESS outcome carrying code
        // "busy.processing" and the message id, and is not sent again.
        if (entry.isSending() || !entry.getFolderId().equals("outbox")) {
            if (callback != null) {
                callback.call(
                        message,
                        null,
                        new Outcome<UUID>(Outcome.Type.SUCCESS, "busy.processing", message.getId(), null,
                                "Message has already been processed"), null);
            }
        } else {
            // The flag is set and the message is queued before the update. If the update fails it
            // is only logged, so the message is still sent although the stored entry may not show
            // it as sending.
            entry.setSending(true);
            processed.add(message);
            try {
                getRepository(MailboxEntryRepository.class).update(entry);
            } catch (Exception ex) {
                LogUtils.logException(ex);
            }
        }
    }

    MailboxEntry getMailboxEntry(T context, Message message) throws MessagingException {
        MailboxEntry entry = null;
        if (message != null) {
            try {
                // A lookup failure is logged and treated as not found, which leads to a new entry
                // being created for the message.
                entry = getRepository(MailboxEntrySQLRepository.class).findByMessageId(message.getId());
            } catch (Exception ex) {
                LogUtils.logException(ex);
            }
        }
        return entry == null ? createNewMailboxEntry(context, message) : entry;
    }

    private MailboxEntry createNewMailboxEntry(T context, Message message)
            throws MessagingException {

        // The context value under "practiceId" becomes the entry's source id. It must be a Long or
        // absent, or the cast throws.
        Long sourceId = (Long) context.get("practiceId");
        MailboxEntry entry = new MailboxEntry();
        entry.setCreatedDate(new Date());
        entry.setFolderId("outbox");
        entry.setSending(false);
        entry.setMessage(message);
        entry.setMessageId(message.getId());
        entry.setServiceId(getMessagingServiceId());
        entry.setSourceId(sourceId);
        entry.setSubject(message.getSummary());
        try {
            // A failure to store the entry is only logged, and the contact rows are still created
            // afterwards.
            getRepository(MailboxEntryRepository.class).create(null, entry);
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }

        // Create new contact entries for the mailbox
        createMesageContactEntries(entry);

        return entry;
    }

    /**
     * Writes one MessageContact row per contact on the message, with the address taken from
     * getDisplayAddress. A null or empty contact list writes nothing and returns null.
     */
    private MessageContact[] createMesageContactEntries(MailboxEntry entry)
            throws MessagingException {
        MessageContact[] messageContacts = null;
        @SuppressWarnings("unchecked")
        List<Contact> contacts = entry.getMessage().getContacts();
        if (contacts != null) {
            if (contacts.size() > 0) {
                List<MessageContact> contactList = new ArrayList<MessageContact>();
                for (Contact contact : contacts) {
                    String contactAddress = getDisplayAddress(contact);
                    MessageContact msgContact = new MessageContact();
                    msgContact.setContactAddress(contactAddress);
                    msgContact.setContactId(contact.getKey());
                    msgContact.setContactName(contact.getName());
                    msgContact.setContactType(contact.getType());
                    msgContact.setMessageId(entry.getMessageId());
                    contactList.add(msgContact);
                }

                messageContacts = new MessageContact[contactList.size()];
                contactList.toArray(messageContacts);
                for (MessageContact messageContact : messageContacts) {
                    try {
                        // Unlike the entry itself, a failure here propagates as
                        // MessagingException, stopping at the first failing contact while earlier
                        // rows remain stored.
                        getRepository(MessageContactRepository.class).create(null, messageContact);
                    } catch (Exception e) {
                        throw new MessagingException("Failed to create contacts for Message", e);
                    }
                }
            }
        }
        return messageContacts;
    }

    @Override
    public MessagingService.Callback getLocalCallback(final T context, final MessagingService.Callback callback) {
        // The wrapper updates the mailbox before forwarding, so the caller's callback runs after
        // the entry has been moved or released. Mailbox errors are logged and never stop the
        // forwarding.
        return new MessagingService.Callback() {

            @Override
            public void call(Message message, Contact contact, Outcome<UUID> outcome,
                    Throwable throwable) {
                try {
                    if (message != null) {
                        // If no entry is found, getMailboxEntry creates one, which is then updated
                        // below.
                        MailboxEntry mailboxEntry = getMailboxEntry(context, message);
                        if (outcome.getType() == Outcome.Type.SUCCESS) {
                            mailboxEntry.setFolderId("sent");
                            mailboxEntry.setSentDate(new Date());
                        }
                        // Cleared on every outcome, so a message that failed stays in "outbox" and
                        // can be claimed again by a later processMessages.
                        mailboxEntry.setSending(false);
                        getRepository(MailboxEntryRepository.class).update(mailboxEntry);
                    }
                } catch (Exception ex) {
                    LogUtils.logException(ex);
                }

                if (callback != null) {
                    callback.call(message, contact, outcome, throwable);
                }
            }
        };
    }
}
