/*
 * Messaging helper registered under "sms"/"SMS" that shows a recipient's cell number, taken from
 * contact details or from the contact's "cell" value.
 */
package za.co.galdafen.messaging;

import za.co.galdafen.common.ContactDetails;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.ioc.Inject;
import za.co.galdafen.services.messaging.Contact;

public class SmsServiceHelper extends AbstractClientMessagingHelper {

	@Inject
	public SmsServiceHelper(IObjectContainer container) {
		super(container, "sms", "SMS");
	}

	@Override
	public String getDisplayAddress(ContactDetails details) {
		return details.getCellNumber();
	}

	@Override
	public String getDisplayAddress(Contact contact) {
		return (String) contact.getValue("cell");
	}

}
