/*
 * Sends SMS messages by forwarding them through CustomMessageProcessor. send serialises the
 * credentials and messages into a binary payload and wraps it in a CustomMessage of type
 * messaging.sendsms. It also registers a listener that turns the reply into an Outcome and replays
 * per-message callbacks. The container must be set, by the injecting constructor or setContainer,
 * before send is called, because the processor is resolved from it.
 */
package za.co.galdafen.messaging;

import com.cedarsoftware.util.io.JsonReader;
import com.jgoodies.validation.message.SimpleValidationMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.comms.client.custom.CustomMessage;
import za.co.galdafen.comms.client.custom.CustomMessageEvent;
import za.co.galdafen.comms.client.custom.CustomMessageListener;
import za.co.galdafen.comms.client.custom.CustomMessageProcessor;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.ioc.Inject;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.services.messaging.SmsSenderService;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * A client intensive implementation of an SMS SenderService whereby all messages sent are
 * sent via response messaging technology using the {@link CustomMessageProcessor} and
 * the resultant callback is mirrored into this implementation
 */
public class ClientSmsSenderService implements SmsSenderService{
    private static final Logger LOG = Logger.getLogger(ClientSmsSenderService.class.getName());
    /**
     * Null after the no-argument constructor until setContainer is called.
     */
    private IObjectContainer container;

    public ClientSmsSenderService(){

    }

    /**
     * Create a new SmsSenderService with the specified container
     *
     * @param container the container to use to obtain the {@link CustomMessageProcessor}
     */
    @Inject
    public ClientSmsSenderService(IObjectContainer container){
        this.container = container;
    }

    @Override
    public int getAvailableCredits(String username, char[] password) throws IOException {
        return 0;
    }

    @Override
    public Outcome<UUID> send(String username, char[] password, final MessagingService.Callback callback, Message... messages) throws IOException {
        // Registered before the reply is parsed, so that SimpleValidationMessage values inside the
        // returned outcome can be rebuilt from JSON.
        JsonReader.addReader(SimpleValidationMessage.class, new SimpleValidationMessageReader());
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        // The payload is a flag that is true when there is no username, then the UTF username only
        // when present, the password length and its chars, the message count, and each message as
        // a serialised object. For example, user bob, a three-char password and two messages give
        // false, bob, 3, three chars, 2, two objects.
        oos.writeBoolean(username == null);
        if (username != null)
            oos.writeUTF(username);
        // A null password is written as length zero, the same as an empty one.
        int len = password == null ? 0 : password.length;
        oos.writeInt(len);
        for(int i = 0; i < len; i++)
            oos.writeChar(password[i]);

        oos.writeInt(messages.length);
        for(Message message : messages)
            oos.writeObject(message);

        oos.close();
        baos.close();

        CustomMessage customMessage = new CustomMessage();
        customMessage.setRequestType("messaging.sendsms");
        customMessage.setLen(baos.size());
        customMessage.setData(baos.toByteArray());


        // The one-element array lets the anonymous listener store its result where send can read
        // it.
        final Object outcome[] = new Object[1];
        try {
            CustomMessageProcessor processor = container.resolve(CustomMessageProcessor.class);
            processor.addMessageListener(new CustomMessageListener() {
                @Override
                public void messageUpdated(CustomMessageEvent event) {
                    // Code 1 means success; any other code becomes a failure carrying the message
                    // text.
                    if(event.getCode() == 1)
                        processSuccess(event.getMessageText());
                    else
                        processFailure(event.getMessageText());
                }

                private void processFailure(String msg) {
                    outcome[0] = new Outcome<UUID>(Outcome.Type.FAILURE, "sms.clientservce", null, null, msg);
                }

                private void processSuccess(String msg) {
                    if(LOG.isLoggable(Level.INFO))
                        LOG.info(msg);
                    JsonReader jsonReader = new JsonReader(new ByteArrayInputStream(msg.getBytes()));
                    try {
                        // The reply text holds two JSON values in order: first the outcome, then a
                        // list of maps with message, contact, outcome and throwable entries, one
                        // per callback. A parse error is only logged, so the outcome may stay
                        // unset.
                        outcome[0] = jsonReader.readObject();

                        List<Map> callbacks = (List<Map>)jsonReader.readObject();
                        if(callback != null) {
                            for (Map cb : callbacks)
                                callback.call((Message)cb.get("message"),
                                        (Contact)cb.get("contact"),
                                        (Outcome)cb.get("outcome"),
                                        (Throwable) cb.get("throwable"));

                        }
                    } catch (IOException e) {
                        LogUtils.logException(LOG, e);
                    } finally {
                        try {
                            jsonReader.close();
                        } catch (Exception e) {
                            LogUtils.logException(LOG, e);
                        }
                    }
                }
            });
            processor.sendMessage(customMessage);
            // The result is read straight after sendMessage, so it is only found if the listener
            // has already run by then. Otherwise, or after a parse error, send fails.
            if(!(outcome[0] instanceof  Outcome))
                throw new IOException("Faild to send messages");
            return (Outcome<UUID>) outcome[0];
        } catch (Exception e) {
            // Every failure, including the one thrown just above, leaves send as an IOException
            // wrapping the cause.
            throw new IOException(e);
        }
    }

    private static Outcome.Type responseCodeToOutcomeType(byte responseCode) {
        return responseCode == 1 ? Outcome.Type.SUCCESS : Outcome.Type.FAILURE;
    }

    public void setContainer(IObjectContainer container){
        this.container = container;
    }
}
