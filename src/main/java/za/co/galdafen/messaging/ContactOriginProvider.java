package za.co.galdafen.messaging;

import za.co.galdafen.services.messaging.Contact;

/**
 * Provider of origin information from {@link Contact} information
 */
public interface ContactOriginProvider<T> {

    /**
     * Maps a contact back to the entity it was built for. It may throw when the contact is of
     * another type.
     */
    T getOrigin(Contact contact) throws Exception;
}
