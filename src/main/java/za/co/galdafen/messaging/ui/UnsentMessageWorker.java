/*
 * Sends a batch of mailbox entries off the Swing event thread. Entries are split by service id
 * into email, SMS and unhandled lists, and each email or SMS entry's message is filed under every
 * distinct event type its stored message events map to. Each event type's messages then go out
 * through one helper call whose result is awaited. Per-message results from the helper callback
 * are published and forwarded to the caller's callback, and entries with no service match or no
 * event type are reported to that callback as failures. The collected outcomes are wrapped in one
 * outcome for done(), which shows an error dialog for a failed result or for an exception raised
 * in the background.
 */
package za.co.galdafen.messaging.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.messaging.EmailServiceHelper;
import za.co.galdafen.messaging.SmsServiceHelper;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.AbstractMessagingHelper;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.MailboxEntry;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageEvent;
import za.co.galdafen.services.messaging.MessageEventRepository;
import za.co.galdafen.services.messaging.MessagingException;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * The result and the published chunks are both Outcome<UUID>: the result is the summary built in
 * doInBackground, and the chunks are the per-message outcomes passed to publish from the send
 * callbacks.
 */
public class UnsentMessageWorker<T> extends SwingWorker<Outcome<UUID>, Outcome<UUID>> {

    private static final Logger LOG = Logger.getLogger(UnsentMessageWorker.class.getName());

    /**
     * Interaction state that is read for "practice" and "practiceId" and passed to every helper
     * send; doInBackground may write "practiceId" into it.
     */
    private InteractionNode node;

    /**
     * Caller's callback, which may be null; in that case per-message outcomes are only published.
     */
    private MessagingService.Callback callback;

    /**
     * Entries to send, held as given; null or an empty array produces a single failure outcome
     * instead of any send.
     */
    private MailboxEntry[] mailboxEntries;

    public UnsentMessageWorker(InteractionNode node, MessagingService.Callback callback, MailboxEntry... entries) {
        this.node = node;
        this.callback = callback;
        this.mailboxEntries = entries;
    }

    @Override
    protected final Outcome<UUID> doInBackground() throws Exception {
        // The cast means a non-Practice value under "practice" throws, and done() then receives
        // that exception wrapped in an ExecutionException.
        Practice practice = (Practice) node.get("practice");

        // Copies the practice id into the node only when it is missing, so the helpers can find it
        // there; an id that is already present is left unchanged.
        if (node.get("practiceId") == null && practice != null) {
            node.put("practiceId", practice.getId());
        }

        // Gathers one outcome per event-type send call, with all email groups first and then all
        // SMS groups.
        ArrayList<Outcome<UUID>> outcomes = new ArrayList<Outcome<UUID>>();

        // Process event to notification mapping and send notification(s)
        if (mailboxEntries != null && mailboxEntries.length >= 1) {
            // The container supplies what each per-group messaging helper is constructed from.
            Application application = Application.getInstance();
            IObjectContainer container = application.getManager(IObjectContainer.class);

            // Split mailboxEntries by service type
            ArrayList<MailboxEntry> emailEntries = new ArrayList<MailboxEntry>();
            ArrayList<MailboxEntry> smsEntries = new ArrayList<MailboxEntry>();
            ArrayList<MailboxEntry> unhandleableEntries = new ArrayList<MailboxEntry>();
            splitIntoServiceTypes(emailEntries, smsEntries, unhandleableEntries);

            // Group messages by event type and send them
            HashMap<String, ArrayList<Message>> emailEventTypesMap = new HashMap<String, ArrayList<Message>>();
            addIntoEmailEventTypesMap(emailEntries, emailEventTypesMap, unhandleableEntries);
            // All emails are sent before SMS grouping starts, so an exception from an email send
            // propagates and skips the SMS step entirely.
            sendEmails(outcomes, container, emailEventTypesMap);

            HashMap<String, ArrayList<Message>> smsTypesMap = new HashMap<String, ArrayList<Message>>();
            addIntoSMSEventTypeMap(smsEntries, smsTypesMap, unhandleableEntries);
            sendSms(outcomes, container, smsTypesMap);

            // This runs last because both grouping steps may add entries whose messages map to no
            // event type.
            processUnhandledMessages(unhandleableEntries);
        } else {
            // Add a failure outcome if there is nothing to send
            outcomes.add(new Outcome<UUID>(Outcome.Type.FAILURE, "", null, "", "No mailbox entries found to send"));
        }

        // The id comes from the practice when the node carries one, else from its "practiceId".
        return new Outcome<UUID>("unsent_messages", null, (practice != null ? practice.getId() : node.get("practiceId")) + "", outcomes);
    }

    /**
     * Each unhandled entry goes to the callback with a null recipient and a generic failure
     * outcome; these outcomes are neither published nor added to the result.
     */
    private void processUnhandledMessages(ArrayList<MailboxEntry> unhandleableEntries) {
        // Notify UI of unhandled messages
        for (MailboxEntry entry : unhandleableEntries) {
            if (callback != null) {
                callback.call(entry.getMessage(), null, new Outcome<UUID>(Outcome.Type.FAILURE,
                        "", null, "", "Cannot send this message"), null);
            }
        }
    }

    @SuppressWarnings( {"unchecked", "unchecked"})
    private void sendSms(ArrayList<Outcome<UUID>> outcomes, IObjectContainer container, HashMap<String, ArrayList<Message>> smsTypesMap)
            throws MessagingException, InterruptedException, ExecutionException {

        // One send per event type; HashMap iteration means the groups go out in no fixed order.
        for (Map.Entry<String, ArrayList<Message>> entry : smsTypesMap.entrySet()) {
            String eventId = entry.getKey();
            ArrayList<Message> messages = entry.getValue();
            // The helper takes an array, so the list is copied into one of exactly the right size.
            Message[] msgs = new Message[messages.size()];
            messages.toArray(msgs);

            // A new helper is built for each group from the shared container.
            SmsServiceHelper helper = new SmsServiceHelper(container);

            // Waits on the send's result with get(), so groups are sent one after another and a
            // failed send surfaces here as an ExecutionException that ends doInBackground.
            outcomes.add((Outcome<UUID>) ((AbstractMessagingHelper) helper).sendMessages(node, eventId, new MessagingService.Callback() {
                @Override
                public void call(Message message, Contact recipient, Outcome<UUID> outcome, Throwable ex) {
                    // Each per-message outcome is handed to SwingWorker's chunk delivery before
                    // the caller's callback sees it.
                    publish(outcome);
                    if (callback != null) {
                        callback.call(message, recipient, outcome, ex);
                    }
                }
            }, msgs).get());
        }
    }

    /**
     * Groups SMS messages by event type; an entry with several distinct types adds its message to
     * each group, so the message is sent once per type, and an entry with none goes to
     * unhandledEntries. Example: entry A with types x and y plus entry B with type x give {x: [A,
     * B], y: [A]}.
     */
    private static void addIntoSMSEventTypeMap(ArrayList<MailboxEntry> smsEntries,
            HashMap<String, ArrayList<Message>> smsTypesMap, ArrayList<MailboxEntry> unhandledEntries) {
        ArrayList<String> eventIds = new ArrayList<String>();

        for (MailboxEntry entry : smsEntries) {
            String[] eventTypes = getEventType(entry);

            if (eventTypes.length < 1) {
                // Pass over when not appropriate SMS
                unhandledEntries.add(entry);
                continue;
            }

            for (String type : eventTypes) {
                ArrayList<Message> messages = null;

                // Reuses the group's list or starts a new one; the put afterwards is needed only
                // for a new list and leaves an existing key unchanged.
                if (smsTypesMap.containsKey(type)) {
                    messages = smsTypesMap.get(type);
                } else {
                    messages = new ArrayList<Message>();
                }

                messages.add(entry.getMessage());

                smsTypesMap.put(type, messages);
            }
        }
    }

    /**
     * Works the same way as sendSms, but builds an EmailServiceHelper for each event-type group.
     */
    @SuppressWarnings( {"unchecked", "unchecked"})
    private void sendEmails(ArrayList<Outcome<UUID>> outcomes, IObjectContainer container, HashMap<String, ArrayList<Message>> emailEventMap)
            throws MessagingException, InterruptedException, ExecutionException {
        for (Map.Entry<String, ArrayList<Message>> entry : emailEventMap.entrySet()) {
            String eventId = entry.getKey();
            ArrayList<Message> messages = entry.getValue();
            Message[] msgs = new Message[messages.size()];
            messages.toArray(msgs);

            EmailServiceHelper helper = new EmailServiceHelper(container);

            outcomes.add((Outcome<UUID>) ((AbstractMessagingHelper) helper).sendMessages(node, eventId, new MessagingService.Callback() {
                @Override
                public void call(Message message, Contact recipient, Outcome<UUID> outcome, Throwable ex) {
                    publish(outcome);
                    if (callback != null) {
                        callback.call(message, recipient, outcome, ex);
                    }
                }
            }, msgs).get());
        }
    }

    /**
     * Uses the same grouping rule as addIntoSMSEventTypeMap, applied to the email entries.
     */
    private static void addIntoEmailEventTypesMap(ArrayList<MailboxEntry> emailEntries,
            HashMap<String, ArrayList<Message>> emailEventTypesMap,
            ArrayList<MailboxEntry> unhandledEntries) {
        // Do individual event types map -- a message may belong to multiple events so we may 
        // have to send the message repeatedly to different recipients
        ArrayList<String> eventIds = new ArrayList<String>();

        for (MailboxEntry entry : emailEntries) {
            String[] eventTypes = getEventType(entry);

            if (eventTypes.length < 1) {
                // Pass over when not appropriate email
                unhandledEntries.add(entry);
                continue;
            }

            for (String type : eventTypes) {
                ArrayList<Message> messages = null;

                if (emailEventTypesMap.containsKey(type)) {
                    messages = emailEventTypesMap.get(type);
                } else {
                    messages = new ArrayList<Message>();
                }

                messages.add(entry.getMessage());

                emailEventTypesMap.put(type, messages);
            }
        }
    }

    /**
     * Routes each entry by an exact, case-sensitive match of its service id against "email" or
     * "sms"; any other id, including null, is unhandled.
     */
    private void splitIntoServiceTypes(ArrayList<MailboxEntry> emailEntries,
            ArrayList<MailboxEntry> smsEntries, ArrayList<MailboxEntry> unhandledEntries) {
        for (MailboxEntry entry : mailboxEntries) {
            if ("email".equals(entry.getServiceId())) {
                emailEntries.add(entry);
            } else if ("sms".equals(entry.getServiceId())) {
                smsEntries.add(entry);
            } else {
                unhandledEntries.add(entry);
            }
        }
    }

    /**
     * Looks up the stored message events by the entry's message id and maps each event id through
     * ClientEventHistory.getEventType. It returns the distinct types in first-seen order, and no
     * events give an empty array. If the lookup throws, the exception is logged and null is
     * returned.
     */
    private static String[] getEventType(MailboxEntry entry) {
        Application application = Application.getInstance();
        IObjectContainer container = application.getManager(IObjectContainer.class);
        String[] eventIds = null;

        try {
            MessageEventRepository messageEventRepo = container.resolve(MessageEventRepository.class);
            MessageEvent[] events = messageEventRepo.findByMessageId(entry.getMessageId());
            ArrayList<String> ids = new ArrayList<String>();

            if (events != null) {
                for (MessageEvent event : events) {
                    String id = ClientEventHistory.getEventType(event.getEventId());

                    // Several events of the same type yield that type once, so a message is never
                    // added twice to one group.
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }

            eventIds = new String[ids.size()];
            ids.toArray(eventIds);
        } catch (Exception e) {
            LogUtils.logException(e);
        }

        return eventIds;
    }

    /**
     * Runs on the event thread after doInBackground ends. For a FAILURE result it shows the first
     * item from the outcome's iterator that has text, prefixed with "Failed ". For example, the
     * empty-batch outcome shows "Failed No mailbox entries found to send"; if no item has text, it
     * shows just "Failed".
     */
    @Override
    protected void done() {
        try {
            // show Outcome.Type.FAILURE
            Outcome<UUID> outcome = get();
            if (outcome.getType() == Outcome.Type.FAILURE) {
                String s = null;
                // The loop stops at the first item with text because s is no longer null.
                for (Iterator iterator = outcome.iterator(); iterator.hasNext() && s == null;){
                    Outcome<UUID> message = (Outcome<UUID>) iterator.next();
                    if(message != null && message.getText() != null){
                        s = "Failed " + message.getText();
                    }
                }
                if(s == null){
                    s = "Failed";
                }
                Application.showError(null, s,  "Sending Failed");
            }
        } catch (InterruptedException ex) {
            // Interruption and cancellation are only logged at INFO level, and no dialog is shown.
            if (LOG.isLoggable(Level.INFO)) {
                LOG.info("Send message was interrupted");
            }
        } catch (ExecutionException ex) {
            // ExecutionException wraps whatever doInBackground threw, for example a failed
            // send, so the cause is what gets shown.
            Application.showThrowable(null, "Failed to send messages", ex.getCause());
        } catch (CancellationException ex) {
            if (LOG.isLoggable(Level.INFO)) {
                LOG.info("Send message was cancelled");
            }
        }
    }
}
