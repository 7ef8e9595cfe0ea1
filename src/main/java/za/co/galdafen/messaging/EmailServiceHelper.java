/*
 * Email variant of the client messaging helper. It gives the email address as the display address,
 * whether it starts from ContactDetails or from a built Contact.
 */
package za.co.galdafen.messaging;

import za.co.galdafen.common.ContactDetails;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.ioc.Inject;
import za.co.galdafen.services.messaging.Contact;

/**
 * The {@link ClientMessagingServiceHelper} for email transactions
 */
public class EmailServiceHelper extends AbstractClientMessagingHelper {

    @Inject
    public EmailServiceHelper(IObjectContainer container) {
        super(container, "email", "Email");
    }

    @Override
    public String getDisplayAddress(ContactDetails contactDetails) {
        return contactDetails.getEmail();
    }

    @Override
    public String getDisplayAddress(Contact contactDetails) {
        // Uses the same email key that ContactDetailsMarshaller writes.
        return (String)contactDetails.getValue("email");
    }

}
