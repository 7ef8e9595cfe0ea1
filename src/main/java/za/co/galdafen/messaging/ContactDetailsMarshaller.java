/*
 * Copies five contact fields from ContactDetails into a ContactBuilder under the keys cell, email,
 * fax, tel1 and tel2.
 */
package za.co.galdafen.messaging;

import za.co.galdafen.common.ContactDetails;
import za.co.galdafen.services.messaging.ContactBuilder;
import za.co.galdafen.services.messaging.ContactMarshaller;

/**
 * A {@link ContactMarshaller} for the {@link ContactDetails} class
 */
public class ContactDetailsMarshaller implements ContactMarshaller<ContactDetails>{

    @Override
    public void fillContactDetails(ContactDetails type, ContactBuilder builder) {
        builder.addValue("cell", type.getCellNumber());
        // EmailServiceHelper reads the address back from a Contact by this same email key, so the
        // two keys must stay in step.
        builder.addValue("email", type.getEmail());
        builder.addValue("fax", type.getFaxNumber());
        builder.addValue("tel1", type.getTel1());
        builder.addValue("tel2", type.getTel2());
    }
}
