package za.co.galdafen.messaging;

import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.services.messaging.MessageEventHistoryProvider;

/**
 * A specific {@link MessageEventHistoryProvider} for Client based Messaging Events
 */
public interface ClientMessageHistoryProvider<T> extends MessageEventHistoryProvider<InteractionNode> {

    /**
     * Get the amount or value associated with the object for which the message links to
     *
     * @param origin the origin of this message
     * @param to     the object the message was sent to
     * @return the amount associated with this message
     */
    Double getAmount(InteractionNode origin, T to);

    /**
     * Get any additional notes or information which can be associated with this message
     *
     * @param origin the origin of this message
     * @param to     the object the message was sent to
     * @return notes associated with this message
     */
    String getNotes(InteractionNode origin, T to);
}
