package za.co.galdafen.services.messaging;

/**
 * Fills a contact builder with the contact details of an object.
 */
public interface ContactMarshaller<T> {

    /**
     * The caller supplies the builder and decides when to build the contact.
     */
    void fillContactDetails(T object, ContactBuilder builder);
}
