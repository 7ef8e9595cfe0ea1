/*
 * Shared base for contact providers: createContact assembles a Contact from an id, type, name and
 * contact details, and getContacts maps a recipient array through the subclass's getContact.
 */
package za.co.galdafen.messaging;

import za.co.galdafen.common.ContactDetails;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.ContactBuilder;

abstract class AbstractContactProvider<T> implements ClientMessagingServiceHelper.ClientContactProvider<T> {

	protected Contact createContact(long id, String type, String name, ContactDetails contactDetails) {
		final ContactDetailsMarshaller contactDetailsMarshaller = new ContactDetailsMarshaller();
		final ContactBuilder contactBuilder = new ContactBuilder();
		contactBuilder.setId(id);
		contactBuilder.setType(type);
		contactBuilder.setName(name);
		// The marshaller copies the contact details into the builder after the id, type and name
		// are set, before the contact is built.
		contactDetailsMarshaller.fillContactDetails(contactDetails, contactBuilder);
		return contactBuilder.toContact();
	}

	@Override
	public Contact[] getContacts(InteractionNode context, T[] recipients) {
		// The result has the same length and order as the recipients; a recipient without a
		// contact yields a null entry.
		final Contact[] contacts = new Contact[recipients.length];
		for (int i = 0; i < recipients.length; i++)
			contacts[i] = getContact(context, recipients[i]);
		return contacts;
	}
}
